package net.zentatro.apkinspector

import android.content.pm.PackageInfo
import com.jaredrummler.apkparser.ApkParser
import com.jaredrummler.apkparser.exception.ParserException
import net.zentatro.apkinspector.details.ActivityDetail

/**
 * A null parser throws here; that is not a ParserException, so the result is an empty list.
 */
private fun getActivities(apkParser: ApkParser?, packageInfo: PackageInfo): List<ActivityDetail> {
    val list = ArrayList<ActivityDetail>()
    try {
        for (activity in apkParser!!.androidManifest.activities) {
            val actions = ArrayList<String>()
            // Actions from every intent filter go into one list, and duplicates are kept.
            for (intentFilter in activity.intentFilters)
                actions.addAll(intentFilter.actions)

            list.add(ActivityDetail(activity.name, actions))
        }
    } catch (e: Throwable) {
        // Manifest could not be parsed: fall back to the installed package's activities
        if (e is ParserException && packageInfo.activities != null) {
            for (activity in packageInfo.activities) {
                list.add(ActivityDetail(activity.name, null))
            }
        }
    }

    // Rows are ordered by name, ignoring case, and equal names fall back to packageName.
    list.sortWith { p1, p2 ->
        if (p1.name.compareTo(p2.name, true) == 0) {
            p1.packageName.compareTo(p2.packageName, true)
        } else {
            p1.name.compareTo(p2.name, true)
        }
    }
    return list
}
