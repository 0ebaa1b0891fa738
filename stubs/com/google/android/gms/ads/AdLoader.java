// Stand-in for Google Mobile Ads (not served by any registry): loads native ads. Each ad of
// loadAds is made here and handed over in its own post on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pending;
    private int adsMade;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    /** True from a loadAds call until its last ad has been handed over. */
    public boolean isLoading() {
        return pending > 0;
    }

    /** Hands back count new ads, each in its own main-looper post. */
    public void loadAds(AdRequest request, int count) {
        for (int i = 0; i < count; i++) {
            pending++;
            handler.post(this::deliverOne);
        }
    }

    private void deliverOne() {
        // Lowered before the callbacks, so the last callback already sees the loader idle.
        pending--;
        adsMade++;
        NativeAd ad = new NativeAd("Ad " + adsMade, "Stand-in ad for " + adUnitId);
        if (nativeAdListener != null) {
            nativeAdListener.onNativeAdLoaded(ad);
        }
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public static class Builder {

        private final Context context;
        private final String adUnitId;
        private NativeAdOptions nativeAdOptions;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
