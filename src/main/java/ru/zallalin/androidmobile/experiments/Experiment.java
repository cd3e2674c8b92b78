/*
 * Parses one A/B experiment definition and assigns a user to one of its group variants. The
 * constructor fills both a name-keyed map and an ordered list of groups. activate then checks
 * canActivate, hashes the account name joined with the experiment name, and picks a group from the
 * list, so list order decides which variant each hash maps to.
 */
package ru.zallalin.androidmobile.experiments;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class Experiment {
    private String _id;
    private String name; //имя эксперимента
    ExperimentAppVersion app_version;
    String initialization_screen;
    String initialization_tag;
    HashMap<String, ExperimentGroupTag> group_tags = new HashMap<>();
    ArrayList<ExperimentGroupTag> group_tags_list = new ArrayList<>();
    private boolean isActive;

    public String getName() {return (name == null ? "" : name);}

    public Experiment(JSONObject obj) {
        try {
            _id = obj.has("_id") ? obj.getString("_id") : "";
            name = obj.has("experiment_name") ? obj.getString("experiment_name") : "";
            app_version = new ExperimentAppVersion(obj.has("android_app_version") ? obj.getString("android_app_version") : "");
            initialization_screen = obj.has("initialization_screen") ? obj.getString("initialization_screen") : "";
            initialization_tag = obj.has("initialization_tag") ? obj.getString("initialization_tag") : "";

            JSONArray jsonGroupTags = obj.has("group_tags") ? obj.getJSONArray("group_tags") : new JSONArray();
            for (int i = 0; i < jsonGroupTags.length(); i++) {
                ExperimentGroupTag newGroupTag = new ExperimentGroupTag(jsonGroupTags.getJSONObject(i));
                group_tags.put(newGroupTag.name, newGroupTag);
                group_tags_list.add(newGroupTag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            group_tags.clear(); // с неполным списком групп эксперимент не запускается
            group_tags_list.clear();
        }
    }

    /**
     * Returns false when the experiment's required app version is above 1.0.6, when it has no
     * groups, or after this object has already been activated once.
     */
    public boolean canActivate() {
        if (app_version.compare("1.0.6") > 0) return false;
        if (group_tags_list.size() == 0) return false;

        return !isActive;
    }

    public ExperimentGroupTag activate(String accountName) {
        if (!canActivate()) return null;

        isActive = true;
        String sum = UtilWithoutContext.MD5(accountName.concat(this.getName()));
        int index = 0;
        if (sum != null) {
            // The last two hex characters give 0–255, reduced modulo the group count. For example,
            // a sum ending in "1f" gives 31, and with three groups 31 % 3 = 1 selects the second
            // group. A null sum falls back to the first group.
            index = Integer.parseInt(sum.substring(sum.length() - 2), 16) % group_tags_list.size();
        }

        return group_tags_list.get(index);
    }
}
