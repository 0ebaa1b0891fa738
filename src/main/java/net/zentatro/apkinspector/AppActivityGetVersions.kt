package net.zentatro.apkinspector

import android.content.pm.PackageInfo
import android.os.Build
import net.zentatro.apkinspector.details.BasicDetail
import java.util.Locale

private fun getVersions(packageInfo: PackageInfo, activity: AppActivity): ArrayList<BasicDetail> {
    val list = ArrayList<BasicDetail>()
    // longVersionCode exists only from API 28; older releases widen the int versionCode.
    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    list.add(BasicDetail("Version Code", version.toString()))
    list.add(BasicDetail("Version Name", packageInfo.versionName.toString()))
    val targetSdk = packageInfo.applicationInfo.targetSdkVersion
    // The suffix appears only when codes has this level: entry "abc" for 33 shows "33 (ABC)". ROOT
    // keeps uppercasing independent of device locale.
    val targetCode = if (activity.codes.containsKey(targetSdk)) " (" + (activity.codes[targetSdk] as String).toUpperCase(Locale.ROOT) + ")" else ""
    list.add(BasicDetail("Target SDK", targetSdk.toString() + targetCode))
    // minSdkVersion is readable only from API 24, so older devices omit this row.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val minSdk = packageInfo.applicationInfo.minSdkVersion
        val minCode = if (activity.codes.containsKey(minSdk)) " (" + (activity.codes[minSdk] as String).toUpperCase(Locale.ROOT) + ")" else ""
        list.add(BasicDetail("Min SDK", minSdk.toString() + minCode))
    }

    return list
}
