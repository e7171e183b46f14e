// Stand-in for Firebase Remote Config (a server, not served here). Defaults come from the app's XML
// resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>); fetch() reads the "server"
// values from the properties file named by the system property remoteconfig.file, and fails as if
// offline when it is unset or unreadable; activate() makes the fetched values current.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * getString prefers activated values, then XML defaults, then an empty string; every task here is
 * already complete when returned, unlike Firebase.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Application app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final Properties fetched = new Properties();

    private FirebaseRemoteConfig(Application app) {
        this.app = app;
    }

    /** One instance per application, as Firebase keeps one per app process. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    /**
     * The settings are ignored here, unlike Firebase, which applies them.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = app.getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) tag = parser.getName();
                else if (event == XmlPullParser.END_TAG) tag = null;
                else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText();
                else if (event == XmlPullParser.TEXT && "value".equals(tag)) defaults.put(key, parser.getText());
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Void> fetch() {
        String file = System.getProperty("remoteconfig.file");
        if (file == null) return Tasks.forException(new IOException("remote config server unreachable"));
        try (Reader reader = new FileReader(file)) {
            fetched.clear();
            fetched.load(reader);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = !fetched.isEmpty();
        for (String key : fetched.stringPropertyNames()) active.put(key, fetched.getProperty(key));
        fetched.clear();
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
