/*
 * Robolectric tests of MainActivity's Apps tab, back handling and update check. Each test starts
 * the activity through the package's launch intent on a device seeded with Device.install. The
 * private helpers turn the screen into strings: rows() reads each bound list holder, infoBar() the
 * count line, and prefs() the SavedData preferences the activity reads at start and writes on a
 * sort choice. Assertions wait for loading, through Device.idleUntil or by stepping the main
 * looper, so they run once the list, a dialog or a count has settled. RemoteConfigServer.values is
 * the one shared state, and it is cleared after each test.
 */
package net.zentatro.apkinspector

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.RemoteConfigServer
import net.zentatro.apkinspector.adapters.AppsListAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A value put here in one test, such as the newest_version set by the update check, would
     * otherwise still be present for later tests, since the map is reached through the type rather
     * than an instance.
     */
    @After
    fun noServerValues() = RemoteConfigServer.values.clear()

    /** Starts the app the way the launcher does: the package's launch intent. */
    private fun launch(): MainActivity {
        // getLaunchIntentForPackage gives null when the package has no launcher activity, so !!
        // fails the test there at once.
        val intent = Device.context.packageManager.getLaunchIntentForPackage(Device.context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // setup() runs create, start and resume, and the wait for the list's adapter follows it,
        // so a caller can read rows or the info bar straight after launch().
        Device.idleUntil { activity.findViewById<RecyclerView>(R.id.appList)?.adapter != null }
        return activity
    }

    private fun adapter(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.appList).adapter as AppsListAdapter

    /** Each row as the adapter binds it: "name package", "ad: headline body" or "placeholder". */
    private fun rows(activity: MainActivity): List<String> {
        // The app-item check comes first, so a holder showing both parts would be read as an app;
        // a holder with neither visible is reported as placeholder.
        return Device.appRows(activity.findViewById(R.id.appList)).map { holder ->
            when {
                holder.appItem.visibility == android.view.View.VISIBLE -> "${holder.appName.text} ${holder.packageName.text}"
                holder.adItem.visibility == android.view.View.VISIBLE -> "ad: ${holder.adHeader.text} ${holder.adBody.text}"
                else -> "placeholder"
            }
        }
    }

    private fun infoBar(activity: MainActivity) = activity.findViewById<TextView>(R.id.numOfApps).text.toString()

    /**
     * Same file name and mode as the activity's saved settings, so a test seeds and reads exactly
     * what the activity stores.
     */
    private fun prefs() = Device.context.getSharedPreferences("SavedData", Context.MODE_PRIVATE)

    @Test
    fun launcherListsSeededLauncherAppsSortedByName() {
        Device.install("Zeta Notes", "com.example.zeta")
        Device.install("alpha Camera", "com.example.alpha")
        Device.install("Mango Maps", "com.example.mango")
        // Without a launcher entry this app stays off the list; the app itself has one, which is
        // why four rows appear for three visible installs.
        Device.install("Hidden Service", "com.example.hidden", launcher = false)

        val activity = launch()

        // Names are compared without regard to case; a case-sensitive order would give Apk
        // Inspector, Mango Maps, Zeta Notes, alpha Camera, because lowercase letters sort after
        // all capitals.
        assertEquals(listOf("alpha Camera com.example.alpha", "Apk Inspector net.zentatro.apkinspector",
            "Mango Maps com.example.mango", "Zeta Notes com.example.zeta"), rows(activity))
        assertEquals("4 apps", infoBar(activity))
    }

    @Test
    fun includeSystemListsAppsWithoutLauncherEntry() {
        Device.install("Hidden Service", "com.example.hidden", launcher = false)
        // commit() writes synchronously, so IncludeSystem is already true when launch() starts the
        // activity that reads it.
        prefs().edit().putBoolean("IncludeSystem", true).commit()

        val activity = launch()

        assertTrue(rows(activity).contains("Hidden Service com.example.hidden"))
    }

    @Test
    fun sortDialogResortsByPackageAndKeepsTheChoice() {
        Device.install("Beta", "com.example.zz")
        Device.install("Alpha", "org.example.yy")
        val activity = launch()

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sort))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sort Apps", dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Item 1 is the package sort; clicking it only selects it, and the list is resorted once
        // the positive button confirms.
        assertEquals("By PACKAGE", dialog.listView.adapter.getItem(1).toString())
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // By package, com.example.zz comes before net.zentatro.apkinspector and org.example.yy,
        // the reverse of the name order Alpha, Apk Inspector, Beta; the wait ends once Beta leads.
        Device.idleUntil { rows(activity).first() == "Beta com.example.zz" }

        assertEquals(listOf("Beta com.example.zz", "Apk Inspector net.zentatro.apkinspector", "Alpha org.example.yy"), rows(activity))
        // The stored value is the chosen dialog index; the default 0 differs from the expected 1,
        // so a choice that was not saved fails here.
        assertEquals(1, prefs().getInt("AppSortFunction", 0))
    }

    @Test
    fun searchFiltersByNameOrPackageHighlightsAndCounts() {
        Device.install("Camera", "com.example.camera")
        Device.install("Maps", "org.cam.maps")
        Device.install("Notes", "com.example.notes")
        val activity = launch()
        val searchItem = activity.findViewById<Toolbar>(R.id.apps_toolbar).menu.findItem(R.id.action_search)
        assertTrue(searchItem.expandActionView())
        val searchView = searchItem.actionView as SearchView

        val list = activity.findViewById<RecyclerView>(R.id.appList)
        // This holder is taken before the query, so the click below hits a row still bound to the
        // unfiltered list.
        Device.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        val shownRow = list.findViewHolderForAdapterPosition(0)!!
        // CAM matches Camera by name and org.cam.maps by package regardless of case, which leaves
        // Notes and the app itself out, so two rows remain.
        searchView.setQuery("CAM", false)
        // Main-looper tasks one at a time, up to the published results and not the layout after them.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // Each pass runs one queued main-looper task, or sleeps 10 ms when nothing is queued so
        // work from other threads can post; the loop stops once the adapter reports two items, or
        // after 10 s.
        while (adapter(activity).itemCount != 2 && System.currentTimeMillis() < end) if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10) else looper.runOneTask()
        // A tap on a row after the results are published and before the next layout is dropped.
        shownRow.itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("Camera com.example.camera", "Maps org.cam.maps"), rows(activity))
        assertEquals("2 apps", infoBar(activity))
        val holder = Device.appRows(activity.findViewById(R.id.appList))[0]
        // Range 0 to 6 covers all of Camera; exactly one TextAppearanceSpan, starting at 0, marks
        // the match at the start of the name.
        val highlight = (holder.appName.text as Spanned).getSpans(0, 6, TextAppearanceSpan::class.java)
        assertEquals(1, highlight.size)
        assertEquals(0, (holder.appName.text as Spanned).getSpanStart(highlight[0]))

        searchView.setQuery("", false)
        // An empty query brings back all four rows: the three installs and the app itself.
        Device.idleUntil { adapter(activity).itemCount == 4 }
        assertEquals("4 apps", infoBar(activity))
    }

    @Test
    fun pullingDownReloadsFromThePackageManager() {
        val activity = launch()
        // With nothing installed, only the app itself is listed, and the count is worded in the
        // singular.
        assertEquals("1 app", infoBar(activity))
        // Installed after launch, so it can appear only if the refresh queries the package manager
        // again.
        Device.install("Newcomer", "com.example.newcomer")

        // What a completed pull-down gesture calls: the layout's refresh listener.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // mListener is a private field of the library's SwipeRefreshLayout; if it is renamed,
        // getDeclaredField throws NoSuchFieldException.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        Device.idleUntil { infoBar(activity) == "2 apps" }
        assertTrue(rows(activity).contains("Newcomer com.example.newcomer"))
    }

    @Test
    fun adsFromTheLoaderAreBoundBetweenTheApps() {
        for (i in 1..9) Device.install("App $i", "com.example.app$i")
        val activity = launch()

        Device.idleUntil { rows(activity).count { it.startsWith("ad: ") } == 2 }
        val rows = rows(activity)
        // Nine installs and the app itself make ten app rows; the two extra rows are ads, which
        // the info bar does not count.
        assertEquals(12, rows.size)
        // Each ad row holds a numbered headline and a body in the loader's format, and once the
        // ads are bound no row is left as a placeholder.
        assertTrue(rows.filter { it.startsWith("ad: ") }.all { it.matches(Regex("ad: Ad \\d+ Stand-in ad for .+")) })
        assertTrue(rows.none { it == "placeholder" })
        assertEquals("10 apps", infoBar(activity))

        // Two of the loaded ads are gone, as when loads fail: a request for four loads the shortfall.
        val loadedAds = MainActivity::class.java.getDeclaredField("loadedAds").apply { isAccessible = true }.get(activity) as ArrayList<*>
        // subList is a view of the activity's own list, so clearing it leaves the activity with
        // only its first two loaded ads.
        loadedAds.subList(2, loadedAds.size).clear()
        var handed: List<Any>? = null
        activity.requestAds(4) { handed = it }
        // handed is set only by the callback, so the test waits for it rather than reading it
        // right after requestAds.
        Device.idleUntil { handed != null }
        assertEquals(4, handed!!.size)
    }

    @Test
    fun backOnAppsTabNeedsTwoPressesWithinASecond() {
        val activity = launch()

        activity.onBackPressed()
        assertNull(shadowOf(activity).nextStartedActivity)
        // The first press only arms the exit; idling 1.1 s lets that one-second window lapse, so
        // the next press arms it again instead of leaving, and the press right after that starts
        // the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        activity.onBackPressed()
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun backOnAnotherTabSelectsApps() {
        val activity = launch()
        activity.bottomBar.selectedItemId = R.id.action_settings
        // Setting selectedItemId runs the bar's listener, and idling lets the switch to Settings
        // finish before back is pressed.
        shadowOf(Looper.getMainLooper()).idle()

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        // Back from Settings reselects Apps rather than leaving, so no activity is started.
        assertEquals(R.id.action_apps, activity.bottomBar.selectedItemId)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateNoticeOnlyWhenTheFetchedVersionIsNewer() {
        launch()
        assertNull(ShadowDialog.getLatestDialog())
        // With no server value, newest_version reads 26 and no dialog is shown; once the server
        // gives 27, the next launch shows the update notice.
        assertEquals(26L, FirebaseRemoteConfig.getInstance().getLong("newest_version"))

        RemoteConfigServer.values["newest_version"] = "27"
        launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("New Update Available", dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
    }
}
