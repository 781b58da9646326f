// Stand-in for Google Mobile Ads' MobileAds (an ad service, not rebuilt): initializing completes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back immediately; nothing is initialized first.
        listener.onInitializationComplete();
    }
}
