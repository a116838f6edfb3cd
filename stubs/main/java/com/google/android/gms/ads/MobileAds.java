// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): initialization
// completes on the main thread with no mediation adapters.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    /** How often the SDK was started. */
    public static int initializeCount = 0;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCount++;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }
}
