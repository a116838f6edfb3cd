// Stand-in for Firebase Remote Config (it needs the product's own Firebase project). Its
// serverValues are the server side, which a run fills: a fetch takes them, activate makes the
// fetched values the ones getString returns. The realtime connection keeps the fetched values in
// step with the server, and a published update reaches the kept update listeners.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public final Map<String, String> serverValues = new HashMap<>();
    public final List<ConfigUpdateListener> updateListeners = new ArrayList<>();
    private final Map<String, String> activeValues = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Returns nothing here, while Firebase returns a registration that can remove the listener.
     */
    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        updateListeners.add(listener);
    }

    public Task<Boolean> fetchAndActivate() {
        return activate();
    }

    public Task<Boolean> activate() {
        boolean changed = !activeValues.equals(serverValues);
        activeValues.clear();
        activeValues.putAll(serverValues);
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        return activeValues.getOrDefault(key, "");
    }
}
