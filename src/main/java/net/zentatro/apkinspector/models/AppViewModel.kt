/*
 * Fills a package detail screen and shares that package's APK, with every view and package query
 * going through the held activity. loadData looks up the package once, sets the two buttons and
 * then fills each list and graph in a fixed order on viewModelScope's main-thread coroutines.
 * sendApk copies the installed APK into the cache on the IO dispatcher, wraps it in a content URI
 * and opens a share chooser. Both methods return at once and show their results later.
 */
package net.zentatro.apkinspector.models

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaredrummler.apkparser.ApkParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zentatro.apkinspector.AppActivity
import net.zentatro.apkinspector.R

class AppViewModel(private val activity: AppActivity): ViewModel()
{
    fun loadData(pkgName: String)
    {
        viewModelScope.launch {
            // An IllegalStateException from any step stops the remaining loaders but keeps views
            // already filled, while other exceptions are not caught here.
            try
            {
                // A missing package ends the coroutine quietly, leaving every view unfilled and
                // both buttons unchanged.
                val pkgInfo = activity.getPackageInfo(pkgName) ?: return@launch

                // Uninstall and store buttons are enabled only for apps the activity does not
                // report as system apps.
                activity.findViewById<Button>(R.id.uninstallBtn).isEnabled = !activity.isSystemApp(pkgInfo.applicationInfo)
                activity.findViewById<Button>(R.id.googlePlayBtn).isEnabled = !activity.isSystemApp(pkgInfo.applicationInfo)

                // Only the signature and activity loaders use the parser, and the use block below
                // closes it even if either of them throws.
                val apkParser = ApkParser.create(pkgInfo)

                val permissions = activity.getPermissions(pkgInfo)
                activity.loadPermissionListView(activity.sortPermissions(permissions))
                activity.loadInfoListView(activity.getBasicInfo(pkgInfo))
                activity.loadIconListView(activity.getIcons(pkgInfo))
                activity.loadVersionListView(activity.getVersions(pkgInfo))
                activity.loadTimingListView(activity.getTimings(pkgInfo))
                apkParser.use {
                    activity.loadSignatureListView(activity.getSignatures(pkgInfo, apkParser))
                    activity.loadActivityListView(activity.getActivities(pkgInfo, apkParser))
                }
                activity.loadStorageStatsListView(activity.getStorageStats(pkgInfo))

                // Usage data is fetched once and feeds both the usage graph and the opens graph.
                val usageData = activity.getAppUsage(pkgInfo)
                activity.loadUsageGraph(usageData)
                activity.loadOpensGraph(usageData)

                activity.loadNetworkGraph(activity.getNetworkUsage(pkgInfo))
            }
            catch (e: IllegalStateException) { }
        }
    }

    fun sendApk(pkgName: String) {
        // Pretty standard code that allows you to send apk to other apps
        viewModelScope.launch {
            // Only IOException is caught, so a failed copy shows the same toast as a missing
            // package or null URI.
            try
            {
                val pkgInfo = activity.getPackageInfo(pkgName)
                if (pkgInfo != null)
                {

                    // publicSourceDir points at the installed base APK, which is read directly as
                    // the copy source.
                    val sourceFile = File(pkgInfo.applicationInfo.publicSourceDir)
                    val name = activity.packageManager.getApplicationLabel(pkgInfo.applicationInfo).toString()

                    val apksDir = File(activity.cacheDir, "apks")
                    apksDir.mkdirs()

                    // The file is named after the app label, so sharing the same app again reuses
                    // and overwrites one cache file.
                    val destFile = File(apksDir, "$name.apk")

                    // The copy runs off the main thread; the streams are closed on every path.
                    withContext(Dispatchers.IO) {
                        destFile.createNewFile()

                        FileInputStream(sourceFile).use { inStream ->
                            FileOutputStream(destFile).use { outStream ->
                                val inChannel: FileChannel = inStream.channel
                                val outChannel: FileChannel = outStream.channel

                                // The whole source is copied from position 0 through its size into
                                // the freshly opened output channel.
                                inChannel.transferTo(0, inChannel.size(), outChannel)
                            }
                        }
                    }

                    // The content URI lets the receiving app read the cached copy through the
                    // provider rather than by file path.
                    val uri: Uri? = FileProvider.getUriForFile(
                        activity,
                        "net.zentatro.apkinspector.fileprovider",
                        destFile
                    )

                    if (uri != null)
                    {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            // The read grant travels with the intent so the chosen app can open
                            // the stream URI.
                            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            type = "application/vnd.android.package-archive"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, "$name.apk")
                            putExtra(Intent.EXTRA_TEXT, "$name.apk shared using Apk Inspector, a free app on the Google Play Store (https://play.google.com/store/apps/details?id=net.zentatro.apkinspector)")
                        }
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_with)))
                    }
                    else
                        Toast.makeText(activity, "Failed to send app", Toast.LENGTH_SHORT).show()
                }
                else
                    Toast.makeText(activity, "Failed to send app", Toast.LENGTH_SHORT).show()
            }
            catch (e: IOException) { Toast.makeText(activity, "Failed to send app", Toast.LENGTH_SHORT).show() }
        }
    }
}
