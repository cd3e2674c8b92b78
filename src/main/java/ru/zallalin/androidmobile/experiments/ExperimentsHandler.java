/*
 * Keeps the experiment configuration and decides which screen variants are shown. setConfig parses
 * a JSON array into experiments keyed by initialization tag and a shared map of group tags, then
 * initExperiments marks experiments and group tags active from server tags. When a screen named as
 * an experiment's initialization screen opens, activateExperimentByScreen picks a group, records
 * it in activeGroupTagList and reports it to the server. Failed reports are queued for
 * activateExperimentFromFuture, and getScreenNameByScreenType and getTagNameByScreenType read the
 * active groups.
 */
package ru.zallalin.androidmobile.experiments;

import android.util.Pair;

import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zallalin.androidmobile.App;
import ru.zallalin.androidmobile.data.SharedPrefCustom;
import ru.zallalin.androidmobile.data.samples.ScreenInfo;

public class ExperimentsHandler {
    private SharedPrefCustom sp;

    private HashMap<String, Experiment> experiments = new HashMap<>();
    private HashMap<String, ExperimentGroupTag> groupTags = new HashMap<>();
    /**
     * Copy-on-write lists let these be iterated while elements are added or removed, since each
     * loop walks a snapshot.
     */
    private CopyOnWriteArrayList<ExperimentGroupTag> activeGroupTagList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Experiment> activeExperimentList = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Pair<String, ExperimentGroupTag>> activeExperimentListForFuture = new CopyOnWriteArrayList<>();

    public ExperimentsHandler(SharedPrefCustom sp) {
        this.sp = sp;
        // Restores the last saved configuration at construction, so the saved experiments are
        // available at once.
        setConfig(sp.getAuthenticationTagsConfig());
    }

    public void setConfig(String config) {
        try {
            // If the string does not parse as a JSON array, the exception is printed and the
            // previous experiments stay in place, unsaved.
            JSONArray configJSONArray = new JSONArray(config);
            experiments = new HashMap<>();
            groupTags = new HashMap<>();
            activeExperimentList.clear();
            for (int i = 0; i < configJSONArray.length(); i++) {
                JSONObject obj = configJSONArray.getJSONObject(i);
                Experiment currentExperiment = new Experiment(obj);
                // Experiments sharing a tag overwrite each other, including all untagged ones
                // under the empty key, so only the last one survives; group tags with equal names
                // overwrite likewise.
                experiments.put(currentExperiment.initialization_tag, currentExperiment);
                groupTags.putAll(currentExperiment.group_tags);
            }
            initExperiments(null, false);
            // The array is stored only after parsing and initialization succeed, so the
            // constructor reloads it next time.
            sp.setAuthenticationTagsConfig(configJSONArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Добавляет в список активных экспериментов все эксперименты без тега
     */
    private void initEmptyTagExperiments() {
        for (Experiment experiment : experiments.values()) {
            String currentTag = experiment.initialization_tag;
            if (currentTag == null || currentTag.isEmpty()) {
                activeExperimentList.add(experiment);
            }
        }
    }

    /**
     * Активируем все экраны для выбранных эксперименту тегов, в том числе и без тегов
     *
     * @param tags список тегов
     */
    public void initExperiments(JsonArray tags, boolean resetActiveExperimentList) {
        if (tags == null) {
            tags = new JsonArray();
        }

        //для виртуального аккаунта или аккаунта без типа добавляем теги всех экспериментов самостоятельно

        String accountTypeString = App.getSp().getAccountType();
        // For an empty or "virtual" account type, every experiment's tag is appended to the
        // caller's array, which is therefore modified; a null type adds nothing.
        if (accountTypeString != null && (accountTypeString.isEmpty() || accountTypeString.toLowerCase().equals("virtual"))) {
            for (Experiment experiment : experiments.values()) {
                tags.add(experiment.initialization_tag);
            }
        }

        if (resetActiveExperimentList) {
            clearActive();
        }
        // Untagged experiments are added on every call, whatever tags were supplied.
        initEmptyTagExperiments();
        int size = tags.size();
        for (int i = 0; i < size; i++) {
            String tag = tags.get(i).getAsString();
            if (experiments.containsKey(tag) && !activeExperimentList.contains(experiments.get(tag))) {
                activeExperimentList.add(experiments.get(tag));
            }
        }
        // Tags are also matched against group tag names, so a tag can activate a variant directly
        // without any hashing.
        for (int i = 0; i < size; i++) {
            String tag = tags.get(i).getAsString();
            activateTag(tag);
        }
    }

    private void activateGroupTag(ExperimentGroupTag groupTag) {
        if (groupTag != null) {
            if (!activeGroupTagList.contains(groupTag)) {
                activeGroupTagList.add(groupTag);
            }
        }
    }

    /**
     * @param screen активируем экраны в активных экспериментов, связанных со screenName
     */

    public void activateExperimentByScreen(LifecycleOwner lifecycleOwner, ScreenInfo screen) {
        String screenName = screen.getNameForExperiment();
        // Removing inside this loop is allowed because the copy-on-write iterator walks a
        // snapshot. An experiment whose activation returns null stays in the list for a later
        // attempt.
        for (Experiment experiment : activeExperimentList) {
            if (experiment.initialization_screen.equals(screenName)) {
                ExperimentGroupTag activeTag = activateExperiment(lifecycleOwner, experiment);
                if (activeTag == null) {
                    continue;
                }
                activeExperimentList.remove(experiment);
                App.getRepo().postStatExperimentDistributionEvent(screen);
            }
        }
    }

    private ExperimentGroupTag activateExperiment(LifecycleOwner lifecycleOwner, Experiment experiment) {
        String accountName = sp.getAccountId();
        // Tagged experiments hash the account id. Untagged ones, or a missing account id, use the
        // installation id, and with neither no group is chosen.
        if (accountName == null || experiment.initialization_tag == null || experiment.initialization_tag.isEmpty()) {
            accountName = sp.getInstallationId();
        }
        if (accountName == null) {
            return null;
        }
        ExperimentGroupTag groupTag = experiment.activate(accountName);
        activateGroupTag(groupTag);

        // отправляем теги только если появился groupTag
        if (groupTag != null) {
            tryReplaceTagsForExperiment(lifecycleOwner, new Pair<>(experiment.initialization_tag, groupTag));
        }

        return groupTag;
    }

    private void tryReplaceTagsForExperiment(LifecycleOwner lifecycleOwner, Pair<String, ExperimentGroupTag> experiment) {
        // The callback runs within the owner's lifecycle. A false or null result queues the
        // tag/group pair, and android.util.Pair equality keeps the same pair from being queued
        // twice.
        App.getRepo().replaceTagsForExperiments(experiment.first, experiment.second).observe(lifecycleOwner, result -> {
            if (result != null && result) {
                // если отправка прошла успешно удаляем из очереди экспериментов на будущее
                activeExperimentListForFuture.remove(experiment);
            } else {
                // добавляем в очередь для отправки на будущее
                if (!activeExperimentListForFuture.contains(experiment)) {
                    activeExperimentListForFuture.add(experiment);
                }
            }
        });
    }

    /**
     * Resends every queued pair; each success removes itself from the queue in the callback.
     */
    public void activateExperimentFromFuture(LifecycleOwner lifecycleOwner) {
        for (Pair<String, ExperimentGroupTag> exp : activeExperimentListForFuture) {
            tryReplaceTagsForExperiment(lifecycleOwner, exp);
        }
    }

    /**
     * Активируем все экраны выбранного тега сервера
     *
     * @param tagName имя выбранного на сервере тега
     */
    private ExperimentGroupTag activateTag(String tagName) {
        ExperimentGroupTag experimentTag = null;
        if (groupTags.containsKey(tagName)) {
            experimentTag = groupTags.get(tagName);
        }
        activateGroupTag(experimentTag);
        return experimentTag;
    }

    public String getScreenNameByScreenType(String screenName) {
        String newScreenName = screenName;
        // The first active group in activation order that maps the screen wins; with none, the
        // original name is returned unchanged.
        for (ExperimentGroupTag groupTag : activeGroupTagList) {
            String name = groupTag.getScreenReplaceName(screenName);
            if (name != null) {
                newScreenName = name;
                break;
            }
        }
        return newScreenName;
    }

    /**
     * Returns the name of the group that would replace the screen, or null when no active group
     * maps it.
     */
    public String getTagNameByScreenType(String screenName) {
        String tagName = null;
        for (ExperimentGroupTag groupTag : activeGroupTagList) {
            String name = groupTag.getScreenReplaceName(screenName);
            if (name != null) {
                tagName = groupTag.getName();
                break;
            }
        }
        return tagName;
    }

    /**
     * Leaves the retry queue and the parsed configuration untouched.
     */
    public void clearActive() {
        activeGroupTagList.clear();
        activeExperimentList.clear();
    }

    public interface IExperimentableScreen {
        String getNameForExperiment();
    }
}
