/*
 * Robolectric tests that drive AppActivity with the same intents its callers send. Each test
 * installs fake packages through Device, builds the activity with open(), then reads cards back
 * through their adapters with rows() and charts with graph(). Usage events come from the shadow
 * UsageStatsManager, storage sizes from the shadow StorageStatsManager and usage access from the
 * shadow AppOpsManager. Network bytes need the proxy service from publishNetworkStats. Outgoing
 * intents are checked in the order they sit on the shadow activity's started-activity queue.
 */
package net.zentatro.apkinspector

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStatsHistory
import android.net.Uri
import android.os.IInterface
import android.os.Process
import android.os.storage.StorageManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.github.mikephil.charting.charts.LineChart
import net.zentatro.apkinspector.details.BasicDetail
import net.zentatro.apkinspector.details.PermissionDetail
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.lang.reflect.Proxy
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {

    @After
    fun forgetRoots() = Device.forgetFileProviderRoots()

    private val camera = "android.permission.CAMERA"
    private val internet = "android.permission.INTERNET"

    /**
     * INTERNET and CAMERA are requested, but only CAMERA is granted, so only the CAMERA permission
     * row should show the granted mark.
     */
    private fun installSigned(system: Boolean = false) =
        Device.install("Signed App", "com.example.signed", listOf(internet, camera), granted = listOf(camera), system = system, apk = Device.signedApk)

    /** Starts AppActivity with the extras AppsFragment sends from the apps list. */
    private fun open(extras: Intent.() -> Unit = { putExtra("AppName", "Signed App"); putExtra("PackageName", "com.example.signed") }): AppActivity {
        val intent = Intent(Device.context, AppActivity::class.java).apply(extras)
        // With MainActivity as the caller, onCreate takes the slide-in branch rather than the
        // slide-out one kept for returns from PermissionAppsActivity.
        intent.putExtra("CallingActivity", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(AppActivity::class.java, intent).setup().get()
        // Cards are asserted only after the storage card has an adapter, so a test never reads a
        // card before loading has bound it.
        Device.idleUntil { activity.findViewById<ListView>(R.id.storageList).adapter != null }
        return activity
    }

    /** The rows of a card as its adapter binds them. */
    private fun rows(activity: AppActivity, id: Int): List<String> {
        val list = activity.findViewById<ListView>(id)
        return (0 until list.adapter.count).map { position ->
            val row = list.adapter.getView(position, null, list)
            // Hidden views are skipped, so a row with a single visible text yields just that text,
            // without a " | " separator.
            listOf(R.id.item_value, R.id.item_name, R.id.item_subtitle).mapNotNull { row.findViewById<TextView>(it) }
                .filter { it.visibility == android.view.View.VISIBLE }.joinToString(" | ") { it.text.toString() }
        }
    }

    /**
     * Index 0 is six days ago and index 6 is today, the same order loadGraph plots.
     */
    private fun graph(activity: AppActivity, id: Int) =
        activity.findViewById<LineChart>(id).data.getDataSetByIndex(0).entries.map { it.y }

    /**
     * Robolectric publishes no network-stats service: this one answers every uid's history with
     * [rxBytes] received and [txBytes] sent at [time], on each network type asked for.
     */
    private fun publishNetworkStats(time: Long, rxBytes: Long, txBytes: Long) {
        // One entry of one hour (3_600_000 ms) starting at time, holding rxBytes and txBytes.
        val history = NetworkStatsHistory.Builder(3_600_000, 1).addEntry(NetworkStatsHistory.Entry(time, 0, rxBytes, 1, txBytes, 1, 0)).build()
        // A proxy that returns null from a method with a primitive return type throws, so
        // unanswered calls get 0, 0L or false instead.
        fun <T> fake(type: Class<T>, answer: (String) -> Any?): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            answer(method.name) ?: when (method.returnType) { java.lang.Long.TYPE -> 0L; Integer.TYPE -> 0; java.lang.Boolean.TYPE -> false; else -> null }
        })
        val session = fake(INetworkStatsSession::class.java) { if (it == "getHistoryIntervalForUid") history else null }
        val service = fake(INetworkStatsService::class.java) { if (it == "openSessionForUsageStats") session else null }
        // Registered under "netstats", the name NetworkStatsManager's service is looked up by.
        // Both TYPE_WIFI and TYPE_MOBILE queries then get the same history.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, service as IInterface)
    }

    /**
     * getStorageStats picks its branch on usage access, so this switches between StorageStats
     * sizes and the APK file's length.
     */
    private fun setUsageAccess(mode: Int) = shadowOf(Device.context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Device.context.packageName, mode)

    @Test
    fun everyCardIsFilledFromThePackage() {
        installSigned()
        // Yesterday at 10 h, so the one-hour test window and the 30-minute session both stay
        // inside index 5 of the seven-day arrays.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1); set(Calendar.HOUR_OF_DAY, 10) }.timeInMillis
        val usage = shadowOf(Device.context.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("com.example.signed", yesterday - 86_400_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // Sorted by time, the earlier foreground has no background of its own. It is replaced as
        // the start, so it adds no time, only one open on day 4.
        usage.addEvent("com.example.signed", yesterday, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usage.addEvent("com.example.signed", yesterday + 1_800_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
        // The other package's event is dropped by getAppUsage's package filter, so it changes
        // neither graph.
        usage.addEvent("com.example.other", yesterday, UsageEvents.Event.MOVE_TO_FOREGROUND)
        publishNetworkStats(yesterday, 1000, 500)

        val activity = open()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Signed App", toolbar.title)
        assertEquals("com.example.signed", toolbar.subtitle)
        // Only the first two rows are compared, since the UID row depends on the uid the install
        // was given.
        assertEquals(listOf("App Name: Signed App", "Package Name: com.example.signed"), rows(activity, R.id.infoList).take(2))
        assertEquals(1, activity.findViewById<ListView>(R.id.iconList).adapter.count)
        // Target 33 maps to "Tiramisu" and min 21 to "Lollipop", both upper-cased with
        // Locale.ROOT.
        assertEquals(listOf("Version Code: 12", "Version Name: 1.2", "Target SDK: 33 (TIRAMISU)", "Min SDK: 21 (LOLLIPOP)"), rows(activity, R.id.versionList))
        // Times and validity dates depend on when the test runs, so only the labels are checked.
        assertEquals(listOf("First Install", "Last Update"), rows(activity, R.id.timingsList).map { it.substringBefore(":") })
        val signature = rows(activity, R.id.signatureList)
        assertEquals(listOf("Status: Signed", "Sign Algorithm: SHA256WITHRSA"), signature.take(2))
        assertEquals(listOf("Valid From", "Valid Until"), signature.drop(2).map { it.substringBefore(":") })
        // The order is getActivities' case-insensitive name sort.
        assertEquals(listOf("AppActivity | 0 intent filters", "AppViewer | 0 intent filters",
            "MainActivity | 1 intent filter", "PermissionAppsActivity | 0 intent filters"), rows(activity, R.id.activityList))
        assertEquals(listOf("CAMERA | android.permission", "INTERNET | android.permission"), rows(activity, R.id.permissionList))
        val permissionRow = activity.findViewById<ListView>(R.id.permissionList).let { it.adapter.getView(0, null, it) }
        // Row 0 is CAMERA after sorting by name, the one permission installSigned grants.
        assertEquals(android.view.View.VISIBLE, permissionRow.findViewById<android.view.View>(R.id.item_granted).visibility)
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 1_800_000f, 0f), graph(activity, R.id.usageGraph))
        assertEquals(listOf(0f, 0f, 0f, 0f, 1f, 1f, 0f), graph(activity, R.id.opensGraph))
        // Each network type returns the same 1000 + 500 bytes on day 5, so the sum is 2 × 1500 =
        // 3000.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 3000f, 0f), graph(activity, R.id.networkGraph)) // Wi-Fi and mobile

        val uninstall = activity.findViewById<Button>(R.id.uninstallBtn)
        assertTrue(uninstall.isEnabled)
        uninstall.performClick()
        val uninstallIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstallIntent.action)
        assertEquals(Uri.parse("package:com.example.signed"), uninstallIntent.data)
        activity.findViewById<Button>(R.id.googlePlayBtn).performClick()
        // The market URI is expected, so the web-page fallback in the click handler must not run
        // here.
        assertEquals(Uri.parse("market://details?id=com.example.signed"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun systemAppsCannotBeUninstalledOrOpenedInTheStore() {
        // system = true sets FLAG_SYSTEM on the installed package, and both buttons must then be
        // disabled.
        installSigned(system = true)
        val activity = open()
        assertFalse(activity.findViewById<Button>(R.id.uninstallBtn).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.googlePlayBtn).isEnabled)
    }

    @Test
    fun versionsNameOnlyKnownReleases() {
        installSigned()
        val activity = open()
        // A hand-built PackageInfo, so drop(2) skips the version code and name rows that this test
        // does not check.
        val info = PackageInfo().apply { versionName = "2"; applicationInfo = Device.context.applicationInfo }
        // 99 has no entry in codes, so it gets no suffix; 14 maps to "Ice Cream Sandwich". The Min
        // SDK row exists only from API 24, so this expects the test runtime to be at least that.
        info.applicationInfo.targetSdkVersion = 99
        info.applicationInfo.minSdkVersion = 14
        assertEquals(listOf(BasicDetail("Target SDK", "99"), BasicDetail("Min SDK", "14 (ICE CREAM SANDWICH)")), activity.getVersions(info).drop(2))
    }

    @Test
    fun activitiesFallBackToTheInstalledOnesWhenTheManifestCannotBeParsed() {
        // Text instead of a zip, so the parser fails on the manifest and getActivities takes its
        // ParserException branch.
        val broken = File(Device.context.cacheDir, "broken.apk").apply { writeText("not an apk") }
        val info = Device.install("Broken", "com.example.broken", apk = broken)
        Device.install("Signed App", "com.example.signed")
        val activity = open()
        val installed = activity.getPackageInfo("com.example.broken")!!

        val fallback = activity.getActivities(installed, com.jaredrummler.apkparser.ApkParser.create(info))
        // The fallback lists the installed package's activities by name only, with null actions.
        assertEquals(listOf("MainActivity"), fallback.map { it.name })
        assertEquals(null, fallback[0].intents)
        // A null parser fails on !! with an exception that is not a ParserException, so nothing is
        // listed.
        assertTrue(activity.getActivities(installed, null).isEmpty())
        // verifyApk throws on this file, and the catch clears the list.
        assertTrue(activity.getSignatures(installed, com.jaredrummler.apkparser.ApkParser.create(info)).isEmpty())
    }

    @Test
    fun storageComesFromStorageStatsWithUsageAccessElseFromTheApkFile() {
        installSigned()
        val stats = StorageStats()
        stats.codeBytes = 2_000_000
        stats.dataBytes = 500_000
        stats.cacheBytes = 100_000
        shadowOf(Device.context.getSystemService(android.app.usage.StorageStatsManager::class.java))
            .addStorageStats(StorageManager.UUID_DEFAULT, "com.example.signed", Process.myUserHandle(), stats)

        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        // The sizes trace as follows: App Size is the code bytes, 2_000_000. User Data is 500_000
        // − 100_000 = 400_000. Total is 2_000_000 + 500_000 = 2_500_000.
        assertEquals(listOf("App Size: 2.00 MB", "User Data: 400 kB", "Cache: 100 kB", "Total Storage Used: 2.50 MB",
            "Source Dir: ${Device.signedApk.path}", "Data Dir: /data/data/com.example.signed"), rows(open(), R.id.storageList))

        // Without usage access only one size row is shown, the APK file's length, before the two
        // dir rows.
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        val size = android.text.format.Formatter.formatFileSize(Device.context, Device.signedApk.length())
        assertEquals("App Size: $size", rows(open(), R.id.storageList)[0])
    }

    @Test
    fun shareCopiesTheApkAndOffersItThroughTheFileProvider() {
        installSigned()
        val activity = open()

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share))
        Device.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val copy = File(activity.cacheDir, "apks/Signed App.apk")
        assertArrayEquals(Device.signedApk.readBytes(), copy.readBytes())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The space in the app name is percent-encoded in the content URI.
        assertEquals(Uri.parse("content://net.zentatro.apkinspector.fileprovider/apks/Signed%20App.apk"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aPermissionRowOpensTheAppsRequestingItAndBackReturnsToThisApp() {
        installSigned()
        Device.install("Photo Booth", "com.example.photo", listOf(camera))
        Device.install("Browser", "com.example.browser", listOf(internet))
        val activity = open()

        val permissions = activity.findViewById<ListView>(R.id.permissionList)
        // Position 0 is CAMERA, so the next screen lists the apps requesting CAMERA, which leaves
        // out Browser.
        permissions.performItemClick(permissions.adapter.getView(0, null, permissions), 0, 0)
        val toPermission = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionAppsActivity::class.java.name, toPermission.component!!.className)

        val permissionApps = Robolectric.buildActivity(PermissionAppsActivity::class.java, toPermission).setup().get()
        val names = Device.appRows(permissionApps.findViewById(R.id.appList)).map { it.appName.text.toString() }
        assertEquals(listOf("Photo Booth", "Signed App"), names)
        assertEquals("CAMERA", permissionApps.supportActionBar!!.title)

        // Back from PermissionAppsActivity must reopen this app with the AppName and PackageName
        // extras.
        permissionApps.onBackPressed()
        val back = shadowOf(permissionApps).nextStartedActivity
        assertEquals(AppActivity::class.java.name, back.component!!.className)
        assertEquals("Signed App", back.getStringExtra("AppName"))
        assertEquals("com.example.signed", back.getStringExtra("PackageName"))
    }

    @Test
    fun backReturnsWhereItWasOpenedFrom() {
        installSigned()
        val fromList = open()
        fromList.onBackPressed()
        val main = shadowOf(fromList).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(AppActivity::class.java.name, main.getStringExtra("CallingActivity"))

        // Without "AppName" and "PackageName", onCreate falls back to the Source extras for the
        // title and package.
        val fromPermission = open {
            putExtra("SourcePermission", PermissionDetail(camera, false))
            putExtra("SourceAppName", "Signed App")
            putExtra("SourcePackageName", "com.example.signed")
        }
        assertEquals("Signed App", fromPermission.findViewById<Toolbar>(R.id.toolbar).title)
        // Up goes through onBackPressed, which with SourcePermission set returns to
        // PermissionAppsActivity instead of MainActivity.
        assertTrue(shadowOf(fromPermission).clickMenuItem(android.R.id.home))
        val permission = shadowOf(fromPermission).nextStartedActivity
        assertEquals(PermissionAppsActivity::class.java.name, permission.component!!.className)
        assertEquals(camera, permission.getParcelableExtra<PermissionDetail>("SourcePermission")!!.permission)
    }
}
