/*
 * Represents one variant of an experiment: a name plus a map from original screen names to the
 * windows that replace them, built from the variant's JSON list of replacement names.
 */
package ru.zallalin.androidmobile.experiments;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

//группа тегов/экранов эксперимента - 1 вариант
public class ExperimentGroupTag {
    String name;
    //HashMap экранов: ключ - имя экрана с сервера, значение - соответствующий экран выбранного тега
    HashMap<String, ExperimentWindow> screens = new HashMap<>();

    public ExperimentGroupTag(JSONObject obj) {
        try {
            name = obj.has("name") ? obj.getString("name") : "";
            JSONArray jsonScreens = obj.has("screens") ? obj.getJSONArray("screens") : new JSONArray();
            for (int j = 0; j < jsonScreens.length(); j++) {
                // Each JSON entry is a replacement name. Unknown names are dropped, and two
                // windows with the same origin name leave only the later one.
                ExperimentWindow currentScreen = ExperimentWindow.findExperimentWindow(jsonScreens.getString(j));
                if (currentScreen != null) {
                    screens.put(currentScreen.originName, currentScreen);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when this variant does not replace the given screen.
     */
    public String getScreenReplaceName(String originScreenName) {
        String result = null;
        if (screens.containsKey(originScreenName)) {
            result = screens.get(originScreenName).replaceName;
        }
        return result;
    }
}
