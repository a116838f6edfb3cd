// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): initialization
// completes on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** How often the SDK was started. */
    public static int initializeCount = 0;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCount++;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
