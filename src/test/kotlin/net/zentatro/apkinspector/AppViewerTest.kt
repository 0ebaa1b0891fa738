/*
 * Robolectric tests for AppViewer that install a fake package through Device.install, start the
 * screen with the intent built in start, wait for its lists to fill, then check rows, dialogs,
 * clipboard text, toasts and started intents. Each test calls install before start, because start
 * waits for list adapters that the screen's load for that package fills. Tests share state through
 * the companion byUid map, MainActivity.darkMode and FileProvider's root cache, and reset clears
 * all three after every test. The storage test feeds stats through the UidStorageStatsManager
 * shadow, and the intents test builds and signs its own APK with aapt and jarsigner.
 */
package net.zentatro.apkinspector

import android.app.AppOpsManager
import android.app.usage.*
import android.content.*
import android.content.pm.PermissionInfo
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.mikephil.charting.charts.LineChart
import net.zentatro.apkinspector.details.PermissionDetail
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowUsageStatsManager.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Answers queryStatsForUid, which Robolectric does not shadow, with the stats a test put in [byUid]. */
@Implements(StorageStatsManager::class)
class UidStorageStatsManager : ShadowStorageStatsManager() {
    /**
     * getValue throws for a uid no test has put in, so a call for an unseeded uid fails the test
     * instead of returning empty stats.
     */
    @Implementation
    fun queryStatsForUid(uuid: UUID, uid: Int) = byUid.getValue(uid)

    companion object {
        // Lives in the companion, so it outlives each test instance; reset clears it.
        val byUid = mutableMapOf<Int, StorageStats>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UidStorageStatsManager::class])
class AppViewerTest {
    private val pkg = "com.example.demo"
    private val pm get() = Device.context.packageManager
    /**
     * Kotlin's toString on a null text gives the string "null", so an empty clipboard compares as
     * "null", not as a crash.
     */
    private val clip get() = Device.context.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.toString()
    /**
     * Each read pops the next started intent from the shadow's queue, so two reads return two
     * different intents; backAndUpGoToMainActivity relies on this.
     */
    private val next get() = shadowOf(a).nextStartedActivity
    /**
     * Order matters only in that cards() and the collapse tests map over this same list.
     */
    private val titles = listOf(R.id.iconTitle, R.id.usageTitle, R.id.eventsTitle, R.id.storageTitle, R.id.versionTitle, R.id.timingsTitle,
        R.id.signatureTitle, R.id.permissionsTitle, R.id.intentsTitle)
    /**
     * Set by start and replaced on each call, so a test that calls start twice checks the second
     * screen.
     */
    private lateinit var a: AppViewer

    @After
    fun reset() {
        MainActivity.darkMode = false
        UidStorageStatsManager.byUid.clear()
        Device.forgetFileProviderRoots()
    }

    private fun install(permissions: List<String> = emptyList(), apk: File = Device.signedApk, launcher: Boolean = true, system: Boolean = false, name: String = pkg) =
        Device.install("Demo App", name, permissions, launcher = launcher, system = system, apk = apk)

    /** Starts AppViewer with the intent its class comment names and waits for the background load. */
    private fun start(usageAccess: Boolean = false, name: String = pkg, installed: Boolean = true) {
        // The mode is set for this app's own uid and package. MODE_IGNORED rather than allowed is
        // what leads to the Usage Access dialog in
        // noUsageDataAsksForAccessAndCancelHidesTheGraphs.
        shadowOf(Device.context.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
            Device.context.packageName, if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        // A 48 by 48 bitmap, the width the icon-share test reads back from the written file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(Device.context, AppViewer::class.java).putExtra("ORIGIN", "MainActivity")
            .putExtra("AppName", "Demo App").putExtra("AppPackageName", name).putExtra("AppIcon", png.toByteArray())
        // setup drives the activity through create, start and resume before the wait below.
        a = Robolectric.buildActivity(AppViewer::class.java, intent).setup().get()
        // The wait is skipped for a package that was never installed; the caller then reads the
        // intent the screen started.
        if (installed) Device.idleUntil { listOf(R.id.versionList, R.id.storageList, R.id.signatureList, R.id.intentsList).all { a.findViewById<ListView>(it).adapter != null } }
    }

    private fun v(id: Int) = a.findViewById<View>(id)

    /** Whether the card under each title shows: its body is the title's sibling. */
    private fun cards() = titles.map { (v(it).parent as ViewGroup).getChildAt(1).visibility }

    /**
     * Builds every row through adapter.getView with no recycled view and reads one TextView from
     * it; the default id suits the lists that use the permission row layout.
     */
    private fun rows(list: Int, text: Int = R.id.item_app_permission) =
        a.findViewById<ListView>(list).let { l -> (0 until l.adapter.count).map { l.adapter.getView(it, null, l).findViewById<TextView>(text).text.toString() } }

    /**
     * Pairs each intent name with its count, e.g. "android.intent.action.MAIN" and "1" become
     * "android.intent.action.MAIN 1".
     */
    private fun intents() = rows(R.id.intentsList, R.id.item_app_intent).zip(rows(R.id.intentsList, R.id.item_app_number)) { name, n -> "$name $n" }

    /** The rows joined by '|' match [regex], in which '|' stands for itself. */
    private fun assertRows(list: Int, regex: String) = rows(list).joinToString("|").let { assertTrue(it, it.matches(Regex(regex.replace("|", "\\|")))) }

    /**
     * Calls the listener directly with a null view, so the screen's handler must work from the
     * position alone.
     */
    private fun longPress(list: Int, position: Int) = a.findViewById<ListView>(list).let { it.onItemLongClickListener.onItemLongClick(it, null, position, 0) }

    /**
     * 60 steps of 20 ms advance the main looper by 1.2 s in all, enough for the collapse
     * animations to finish.
     */
    private fun animate() = repeat(60) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** A real APK (aapt, Device's test key) with one activity for each of [filters], a list of actions. */
    private fun apk(vararg filters: String): File {
        // For example, apk("VIEW SEND") yields activity .A0 with one filter holding the VIEW and
        // SEND actions.
        val activities = filters.withIndex().joinToString("") { (i, actions) -> "<activity android:name=\".A$i\"><intent-filter>" +
            actions.split(" ").joinToString("") { "<action android:name=\"android.intent.action.$it\" />" } + "</intent-filter></activity>" }
        // Uses the same directory as signedApk, so the test.jks keystore that signedApk creates is
        // there for the jarsigner step.
        val dir = Device.signedApk.parentFile
        val xml = File(dir, "AndroidManifest.xml")
        // The manifest's package is pkg, so the APK stands for the package that install registers.
        xml.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\"><application>$activities</application></manifest>")
        val apk = File(dir, "intents.apk")
        // The environment variable overrides the default path to the framework resources that aapt
        // links against.
        val framework = System.getenv("ANDROID_FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"
        // aapt runs first to package the manifest, then jarsigner signs the result in place with
        // the test alias. A non-zero exit fails through check with the merged output.
        for (command in listOf(listOf("aapt", "package", "-f", "-M", "$xml", "-I", framework, "-F", "$apk"),
                listOf(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", "$dir/test.jks", "-storepass", "android", "$apk", "test"))) {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        }
        return apk
    }

    @Test
    fun iconTapOpensTheDialogWhoseShareWritesThePng() {
        install()
        start()
        a.findViewById<ListView>(R.id.iconList).performItemClick(null, 0, 0)
        dialog().findViewById<View>(R.id.shareButton)!!.performClick()

        // The file name is the lowercased app name plus " Icon.png", and the decoded width must
        // match the 48-pixel PNG that start sent.
        assertEquals(48, BitmapFactory.decodeFile(File(a.cacheDir, "images/demo app Icon.png").path).width)
        val send = next.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png" to "demo app Icon.png", send.type to send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
    }

    /** Also the SDK-name rule: 21 is in the codes map (LOLLIPOP), 33 is not and gets no suffix. */
    @Test
    fun cardsShowTheRowsOfThePackageAndItsRealApk() {
        install(listOf("android.permission.INTERNET", "android.permission.CAMERA"))
        start()

        assertEquals(listOf("Version Code: 12", "Version Name: 1.2", "Target SDK: 33", "Min SDK: 21 (LOLLIPOP)"), rows(R.id.versionList))
        assertRows(R.id.timingsList, "First Install: September 1[34] 2020, \\d+:\\d\\d.[AP]M|Last Update: November 1[45] 2023, .*")
        assertRows(R.id.storageList, "App Size: 1(\\.\\d+)? MB|Source Dir: ${Device.signedApk.path}|Data Dir: /data/data/$pkg") // the APK file's size
        assertRows(R.id.signatureList, "Status: Signed|Sign Algorithm: SHA256WITHRSA|Valid From: .+|Valid Until: .+")
        assertEquals(listOf("android.permission.CAMERA", "android.permission.INTERNET"), rows(R.id.permissionsList))
        // These come from the manifest of the real APK in signedApk, one filter per action.
        assertEquals(listOf("android.appwidget.action.APPWIDGET_UPDATE 1", "android.intent.action.MAIN 1"), intents())
    }

    @Test
    fun longPressCopiesARowOrShowsThePermissionsInfoWithCopy() {
        shadowOf(pm).addPermissionInfo(PermissionInfo().apply { name = "com.example.READ"; packageName = pkg; nonLocalizedLabel = "read your notes" })
        install(listOf("com.example.READ", "com.example.UNKNOWN"))
        start()
        // Each long press copies only the value part of a row, e.g. "Version Name: 1.2" puts "1.2"
        // on the clipboard.
        val copied = listOf(R.id.versionList to 1, R.id.storageList to 2, R.id.signatureList to 0, R.id.intentsList to 1).map { longPress(it.first, it.second); clip }
        assertEquals(listOf("1.2", "/data/data/$pkg", "Signed", "android.intent.action.MAIN"), copied)
        longPress(R.id.timingsList, 1)
        // Only the prefix is checked because the day depends on the time zone.
        assertTrue(clip, clip.startsWith("November 1"))
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast())

        longPress(R.id.permissionsList, 0)
        assertEquals("Permission Info", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The label "read your notes" appears with its first letter capitalized.
        assertEquals("Read your notes", dialog().message())
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work the button click posted before the clipboard is read.
        ShadowLooper.idleMainLooper()
        assertEquals("com.example.READ" to "Copied to Clipboard", clip to ShadowToast.getTextOfLatestToast())

        longPress(R.id.permissionsList, 1)
        // com.example.UNKNOWN has no PermissionInfo, so the dialog falls back to "No Description".
        assertEquals("No Description", dialog().message())
    }

    @Test
    fun permissionTapListsTheAppsRequestingIt() {
        install(listOf("android.permission.CAMERA", "com.example.READ"))
        Device.install("Other", "com.example.other", listOf("com.example.READ"))
        start()
        // The rows are sorted, so position 1 is com.example.READ, after android.permission.CAMERA.
        a.findViewById<ListView>(R.id.permissionsList).performItemClick(null, 1, 1)

        val intent = next
        assertEquals("com.example.READ", intent.getParcelableExtra("Permission", PermissionDetail::class.java)!!.permission)
        val screen = Robolectric.buildActivity(PermissionAppsActivity::class.java, intent).setup().get()
        val names = Device.appRows(screen.findViewById(R.id.appList)).map { it.appName.text.toString() }
        // Both packages requesting com.example.READ are listed, the viewed app included.
        assertEquals(listOf("Demo App", "Other"), names)
    }

    @Test
    fun usageAndOpensGraphsDrawTheSeededWeek() {
        val usage = shadowOf(Device.context.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // One daily bucket with one hour in the foreground.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
            .setFirstTimeStamp(now - 1000).setLastTimeStamp(now - 500).setTotalTimeInForeground(3_600_000).build())
        // Two foreground events for pkg and one for another package; only pkg's two should count.
        for (name in listOf(pkg, pkg, "com.example.other")) {
            usage.addEvent(EventBuilder.buildEvent().setPackage(name).setTimeStamp(now - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
        }
        install()
        start()

        val (time, opens) = listOf(R.id.usageGraph, R.id.eventsGraph).map { a.findViewById<LineChart>(it).data.dataSets }
        // Seven daily points, and only today's holds the hour.
        assertEquals(List(6) { 0f } + 3_600_000f, time[0].entries.map { it.y })
        // The average is 3_600_000 ms over 7 days, about 514_286 ms, which is 8m 34s.
        assertEquals("Average Usage - 8m 34s", time[1].label)
        // Two opens today; the other package's event is not counted.
        assertEquals(List(6) { 0f } + 2f, opens[0].entries.map { it.y })
        assertEquals(View.VISIBLE to View.VISIBLE, v(R.id.usageBox).visibility to v(R.id.eventsBox).visibility)
    }

    @Test
    fun noUsageDataAsksForAccessAndCancelHidesTheGraphs() {
        install()
        start()
        assertEquals("Apk Inspector requires Usage Access to display the full range of stats", dialog().message())

        // Cancel is the negative button of the access dialog.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE to View.GONE, v(R.id.usageBox).visibility to v(R.id.eventsBox).visibility)
    }

    @Test
    fun eachCardTitleCollapsesAndExpandsItsCard() {
        install()
        start()
        // The first pass collapses every card and the second pass expands them again.
        for (expected in listOf(View.GONE, View.VISIBLE)) {
            titles.forEach { v(it).performClick() }
            animate()
            assertEquals(titles.map { expected }, cards())
        }
    }

    @Test
    fun menuCollapsesAllOpensSettingsAndSharesTheApk() {
        install()
        start()
        shadowOf(a).clickMenuItem(R.id.action_collapse)
        animate()
        assertEquals(titles.map { View.GONE }, cards())

        shadowOf(a).clickMenuItem(R.id.action_settings)
        // The settings item opens the system detail page for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:$pkg", next.let { it.action to it.dataString })

        shadowOf(a).clickMenuItem(R.id.action_share)
        // The APK copy runs in the background, so the test waits until an activity has been
        // started.
        Device.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", next.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // The shared file is a full copy of the source APK, named after the app label.
        assertEquals(Device.signedApk.length(), File(a.cacheDir, "apks/Demo App.apk").length())
    }

    @Test
    fun buttonsFollowTheirRulesAndStartTheirIntents() {
        val buttons = listOf(R.id.openBtn, R.id.uninstallBtn, R.id.googlePlayBtn)
        install()
        // With this installer the Google Play button is enabled.
        pm.setInstallerPackageName(pkg, "com.android.vending")
        start()
        assertEquals(listOf(true, true, true), buttons.map { v(it).isEnabled })
        v(R.id.openBtn).performClick()
        assertEquals("$pkg.MainActivity", next.component!!.className)
        v(R.id.uninstallBtn).performClick()
        val uninstall = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE to "package:$pkg", uninstall.action to uninstall.dataString)
        v(R.id.googlePlayBtn).performClick()
        assertEquals("market://details?id=$pkg", next.dataString)

        // A second package with no launcher entry, the system flag and another installer, for
        // which all three buttons are expected disabled.
        install(launcher = false, system = true, name = "com.example.system")
        pm.setInstallerPackageName("com.example.system", "com.example.sideloader")
        start(name = "com.example.system")
        assertEquals(listOf(false, false, false), buttons.map { v(it).isEnabled })
    }

    @Test
    fun backAndUpGoToMainActivity() {
        install()
        start()
        a.onBackPressed()
        shadowOf(a).clickMenuItem(android.R.id.home)
        // A package that is gone by the time the screen shows sends it back the same way.
        start(name = "com.example.removed", installed = false)
        // The three intents come from back, up, and the screen for the removed package, in that
        // order.
        for (intent in listOf(next, next, next)) {
            assertEquals(MainActivity::class.java.name to true, intent.component!!.className to intent.getBooleanExtra("SLIDEOUT", false))
        }
    }

    @Test
    fun lightAndDarkBothDraw() {
        install()
        for ((dark, color) in listOf(false to R.color.Azure, true to R.color.darkMode_1)) {
            MainActivity.darkMode = dark
            start()
            // Draws the whole window so that drawing errors in either theme fail the test.
            a.window.decorView.draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)))
            assertEquals(a.getColor(color), (v(R.id.nested_scroll_view).background as ColorDrawable).color)
        }
    }

    @Test
    fun intentsAreCountedAndOrderedByCountThenName() {
        // VIEW appears in three activities, SEND in two, BOOT_COMPLETED twice in one filter and is
        // counted twice, and MAIN once. The tie between BOOT_COMPLETED and SEND is broken by name.
        install(apk = apk("VIEW SEND", "VIEW", "MAIN VIEW SEND", "BOOT_COMPLETED BOOT_COMPLETED"))
        start()

        assertEquals(listOf("VIEW 3", "BOOT_COMPLETED 2", "SEND 2", "MAIN 1").map { "android.intent.action.$it" }, intents())
    }

    @Test
    fun storageWithUsageAccessHasSixRowsInUnitsOf1000() {
        val uid = install().applicationInfo!!.uid
        // These values sit on the 1000 boundaries. 999_500_000 bytes expects 999.5 MB, 600_999
        // bytes expects 600 kB, 999 bytes stays in B, and the sum 1_000_101_998 crosses into 1 GB.
        UidStorageStatsManager.byUid[uid] = StorageStats().apply { codeBytes = 999_500_000; dataBytes = 600_999; cacheBytes = 999 }
        start(usageAccess = true)

        assertEquals(listOf("App Size: 999.5 MB", "User Data: 600 kB", "Cache: 999 B", "Total Storage Used: 1 GB",
            "Source Dir: ${Device.signedApk.path}", "Data Dir: /data/data/$pkg"), rows(R.id.storageList))
    }
}
