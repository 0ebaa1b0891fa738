/*
 * Pairs an optional app entry with an optional, reassignable native ad.
 */
package net.zentatro.apkinspector.details

import com.google.android.gms.ads.nativead.NativeAd

data class AdAppDetail(
        val appDetail: AppDetail? = null,
        var adInfo: NativeAd? = null)
