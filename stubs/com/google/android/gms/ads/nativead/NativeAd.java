// Stand-in for Google Mobile Ads (not served by any registry): a native ad with a headline, a
// body and a plain coloured icon.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.List;

public class NativeAd {

    private final String headline;
    private final String body;
    private final Image icon;

    public NativeAd(String headline, String body) {
        this.headline = headline;
        this.body = body;
        final Drawable drawable = new ColorDrawable(0xFF3F51B5);
        this.icon = new Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        };
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public Image getIcon() {
        return icon;
    }

    /** Always empty. */
    public List<Image> getImages() {
        return Collections.emptyList();
    }

    /** Nothing is held that needs releasing. */
    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
