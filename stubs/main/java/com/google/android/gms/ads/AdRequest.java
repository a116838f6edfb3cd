// Stand-in for the Google Mobile Ads SDK's ad request: it keeps the extras handed to an adapter.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    /** The adapter that the extras are for, and the extras; null for a plain request. */
    public Class<?> extrasAdapter;
    public Bundle networkExtras;

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            request.extrasAdapter = adapterClass;
            request.networkExtras = extras;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
