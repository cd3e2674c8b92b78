/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry serves.
 * Only the members the app calls. Defaults come from an XML resource (<defaultsMap><entry><key/><value/>);
 * fetchAndActivate reads the values from GET /remote_config of the server the system property
 * startfilm.api.url names (the stub server); without it the fetch fails and the defaults stay.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Application app;
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig(Application app) {
        this.app = app;
    }

    /** One per application, as Firebase keeps one per app. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app)
            instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    /**
     * This stub ignores the settings and completes at once, whereas Firebase applies the fetch
     * timeout and minimum fetch interval they carry.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser xml = app.getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlResourceParser.START_TAG)
                    tag = xml.getName();
                else if (event == XmlResourceParser.TEXT && "key".equals(tag))
                    key = xml.getText();
                else if (event == XmlResourceParser.TEXT && "value".equals(tag))
                    defaults.put(key, xml.getText());
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        new Thread(() -> {
            try (InputStreamReader in = new InputStreamReader(
                    new URL(System.getProperty("startfilm.api.url") + "/remote_config").openStream(), StandardCharsets.UTF_8)) {
                JsonObject fetched = JsonParser.parseReader(in).getAsJsonObject();
                values.clear();
                fetched.entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
                // Every successful fetch reports true here; Firebase reports false when the
                // fetched values were already active.
                result.setResult(true);
            } catch (Exception e) {
                result.setException(e);
            }
        }).start();
        return result.getTask();
    }

    public String getString(String key) {
        String value = values.containsKey(key) ? values.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }
}
