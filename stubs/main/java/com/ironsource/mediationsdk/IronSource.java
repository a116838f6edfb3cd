// Stand-in for the IronSource SDK (an ad service, not rebuilt here): it keeps what it was told.
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class IronSource {

    public static boolean resumed = false;
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
