/*
 * Robolectric tests of the Permissions tab, of the per-permission app list it opens and of the
 * PermissionsViewModel that feeds it. seed() installs apps whose permissions overlap, and
 * permissionsTab() opens MainActivity and switches tab once the bottom bar allows it. rows(),
 * names() and info() turn the list and its count into strings. openRow() clicks a row and builds
 * PermissionAppsActivity from the intent that the click recorded, because Robolectric records
 * started activities rather than running them. The last test drives the view model with no
 * activity and reads each value it posts.
 */
package net.zentatro.apkinspector

import android.app.Activity
import android.app.Dialog
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PermissionInfo
import android.os.Process
import android.os.storage.StorageManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import net.zentatro.apkinspector.adapters.PermissionsListAdapter
import net.zentatro.apkinspector.details.PermissionCountDetail
import net.zentatro.apkinspector.enums.PermissionSortMethod
import net.zentatro.apkinspector.enums.PermissionSortMethod.COUNT
import net.zentatro.apkinspector.enums.PermissionSortMethod.NAME
import net.zentatro.apkinspector.fragments.PermissionsFragment
import net.zentatro.apkinspector.models.PermissionsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val p = "android.permission."
    private val internetApps = listOf("com.example.camera", "com.example.maps", "com.example.notes")

    /** Three launcher apps and one without; the app itself requests three more permissions. */
    private fun seed() {
        Device.install("Camera", "com.example.camera", listOf(p + "CAMERA", p + "INTERNET"))
        Device.install("Maps", "com.example.maps", listOf(p + "INTERNET", p + "ACCESS_FINE_LOCATION"), apk = Device.signedApk)
        Device.install("Notes", "com.example.notes", listOf(p + "INTERNET"))
        // Service has no launcher entry, so its READ_CONTACTS and its INTERNET go uncounted unless
        // system apps are included.
        Device.install("Service", "com.example.service", listOf(p + "READ_CONTACTS", p + "INTERNET"), launcher = false)
    }

    /** Starts MainActivity as the launcher does; once Apps has loaded, selects Permissions. */
    private fun permissionsTab(): MainActivity {
        val intent = Device.context.packageManager.getLaunchIntentForPackage(Device.context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The bar's items are disabled while a list loads, so the tab is selected only once
        // Permissions is enabled again.
        Device.idleUntil { activity.bottomBar.menu.findItem(R.id.action_permissions).isEnabled }
        activity.bottomBar.selectedItemId = R.id.action_permissions
        Device.idleUntil { activity.findViewById<ListView>(R.id.permissionList)?.adapter != null }
        return activity
    }

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.permissionList)
        // getView(position, null, list) inflates a fresh row for each position, so rows off screen
        // are read too; each row gives name, subtitle and count, as in INTERNET android.permission
        // 3.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.map { row ->
            listOf(R.id.item_name, R.id.item_subtitle, R.id.item_count).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    private fun names(activity: MainActivity) = rows(activity).map { it.substringBefore(' ') }
    private fun info(activity: MainActivity) = activity.findViewById<TextView>(R.id.numOfPermissions).text.toString()
    private fun menu(activity: Activity, toolbar: Int) = activity.findViewById<Toolbar>(toolbar).menu

    private fun appRows(activity: PermissionAppsActivity) =
        Device.appRows(activity.findViewById(R.id.appList)).map { it.packageName.text.toString() }

    private fun infoDialog(activity: PermissionAppsActivity): String {
        menu(activity, R.id.apps_toolbar).performIdentifierAction(R.id.action_info, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Title and message are joined by a bar, and each line break becomes a bar too, so the
        // blank line between fields reads as ||.
        return listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).joinToString("|") { dialog.findViewById<TextView>(it)!!.text.replace("\n".toRegex(), "|") }
    }

    private fun openRow(main: MainActivity, position: Int): PermissionAppsActivity {
        val list = main.findViewById<ListView>(R.id.permissionList)
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        // The click only records the intent; building PermissionAppsActivity from it is what runs
        // the screen.
        return Robolectric.buildActivity(PermissionAppsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun permissionsTabShowsOneRowPerPermissionWithItsCount() {
        seed()
        val activity = permissionsTab()
        // INTERNET counts 3, not 4, because Service lacks a launcher entry; the ties at 1 follow
        // name order, so ACCESS_FINE_LOCATION comes before CAMERA.
        assertEquals(listOf("INTERNET android.permission 3", "ACCESS_FINE_LOCATION android.permission 1", "CAMERA android.permission 1"), rows(activity).take(3))
        // Six distinct permissions: CAMERA, INTERNET, ACCESS_FINE_LOCATION and the app's own
        // three; READ_CONTACTS from Service is left out.
        assertEquals("6 permissions", info(activity))
    }

    @Test
    fun sortDialogSortsByNameWithSectionsAndSearchFiltersByName() {
        seed()
        val activity = permissionsTab()
        menu(activity, R.id.permissions_toolbar).performIdentifierAction(R.id.action_sort, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 0 of the dialog is the count sort and index 1 the name sort.
        assertEquals("By COUNT, By NAME", (0 until 2).joinToString { dialog.listView.adapter.getItem(it).toString() })
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        Device.idleUntil { names(activity) == listOf("ACCESS_FINE_LOCATION", "CAMERA", "INTERNET", "PACKAGE_USAGE_STATS", "QUERY_ALL_PACKAGES", "REQUEST_DELETE_PACKAGES") }
        // The default of -1 makes a missing save fail here rather than match ordinal 0.
        assertEquals(NAME.ordinal, activity.getSharedPreferences("SavedData", Context.MODE_PRIVATE).getInt("PermissionSortFunction", -1))
        // One section per distinct first letter of the six sorted names: A, C, I, P, Q, R.
        assertEquals("ACIPQR", (activity.findViewById<ListView>(R.id.permissionList).adapter as PermissionsListAdapter).sections.joinToString(""))

        val search = menu(activity, R.id.permissions_toolbar).findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("iN", false)
        // iN matches regardless of case: ACCESS_FINE_LOCATION through FINE, and INTERNET; none of
        // the other four names contain it.
        Device.idleUntil { info(activity) == "2 permissions" && names(activity) == listOf("ACCESS_FINE_LOCATION", "INTERNET") }
    }

    @Test
    fun permissionRowOpensItsAppsWhoseBackAndUpReturnToTheTab() {
        seed()
        // Only INTERNET gets a description from the package manager, and the info dialog below
        // shows it.
        shadowOf(Device.context.packageManager).addPermissionInfo(PermissionInfo().apply { name = p + "INTERNET"; nonLocalizedDescription = "Full network access" })
        // AppActivity reads the storage stats of the app it shows.
        shadowOf(Device.context.getSystemService(StorageStatsManager::class.java))
            .addStorageStats(StorageManager.UUID_DEFAULT, "com.example.maps", Process.myUserHandle(), StorageStats())
        // Row 0 is INTERNET, which has the highest count.
        val permissionApps = openRow(permissionsTab(), 0)
        // Service also requests INTERNET but has no launcher entry, so three apps are listed.
        assertEquals(internetApps, appRows(permissionApps))
        assertEquals("INTERNET", permissionApps.supportActionBar!!.title)
        assertTrue(permissionApps.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals("Permission Info|Full Name:|android.permission.INTERNET||Description:|Full network access", infoDialog(permissionApps))

        // Position 1 is com.example.maps, the app whose storage stats were seeded above.
        permissionApps.findViewById<RecyclerView>(R.id.appList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val app = shadowOf(permissionApps).nextStartedActivity
        assertEquals(AppActivity::class.java.name, app.component!!.className)
        val appActivity = Robolectric.buildActivity(AppActivity::class.java, app).setup().get()
        appActivity.onBackPressed()
        // The intent AppActivity starts on back carries enough to rebuild the same permission's
        // list, which the next assertion checks.
        val again = Robolectric.buildActivity(PermissionAppsActivity::class.java, shadowOf(appActivity).nextStartedActivity).setup().get()
        assertEquals(internetApps, appRows(again))

        again.onBackPressed()
        val back = shadowOf(again).nextStartedActivity
        shadowOf(again).clickMenuItem(android.R.id.home)
        // Back and up start intents with the same URI, so both lead to the same screen.
        assertEquals(back.toUri(0), shadowOf(again).nextStartedActivity.toUri(0))
        val tab = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        // The rebuilt MainActivity must show PermissionsFragment with a filled count before the
        // tab and the third row are checked.
        Device.idleUntil { tab.supportFragmentManager.findFragmentById(R.id.fragment_container) is PermissionsFragment && info(tab).isNotEmpty() }
        assertEquals(R.id.action_permissions, tab.bottomBar.selectedItemId)
        // CAMERA (third row) is not known to the package manager.
        assertEquals("Permission Info|Full Name:|android.permission.CAMERA||Description:|No Description", infoDialog(openRow(tab, 2)))
    }

    @Test
    fun countsSortsAndReloadsOnlyWhenForcedOrIncludeSystemChanged() {
        Device.install("A", "a.app", listOf("x.B", "x.alpha", "x.C", "x.Zed"))
        Device.install("B", "b.app", listOf("x.B", "x.C"))
        Device.install("C", "c.app", listOf("x.B"))
        Device.install("D", "d.app", listOf("x.C", "x.delta"), launcher = false)
        // observeForever records each post, including a list that is posted again unchanged, which
        // the identity check below relies on.
        val model = PermissionsViewModel()
        val posts = ArrayList<List<PermissionCountDetail>>().also { posts -> model.permissions.observeForever { posts.add(it) } }
        /** The view model's next post, its "x." permissions as "name=count". */
        fun load(sort: PermissionSortMethod, includeSystem: Boolean = false, force: Boolean = false): List<String> {
            // load() returns only after the model has posted once more than before the call.
            val before = posts.size
            model.loadPermissions(Device.context.packageManager, sort, includeSystem, force)
            Device.idleUntil { posts.size > before }
            return posts.last().filter { it.permission.startsWith("x.") }.map { "${it.permissionName}=${it.count}" }
        }
        // COUNT sorts by count, then by name ignoring case: B is requested by A, B and C (3), C by
        // A and B (2), and alpha comes before Zed at 1; D has no launcher entry, so its C and
        // delta go uncounted.
        assertEquals(listOf("B=3", "C=2", "alpha=1", "Zed=1"), load(COUNT))
        Device.install("E", "e.app", listOf("x.Zed"))
        val loaded = posts.last()
        // E is installed after the first load, yet Zed stays at 1: without force, the cached
        // result is posted again as the same list object.
        assertEquals(listOf("B=3", "C=2", "alpha=1", "Zed=1"), load(COUNT))
        assertSame(loaded, posts.last())
        // NAME reorders the cached counts ignoring case; a case-sensitive order would put alpha
        // after Zed.
        assertEquals(listOf("alpha=1", "B=3", "C=2", "Zed=1"), load(NAME))
        // force reloads from the package manager, so E's Zed is now counted.
        assertEquals(listOf("alpha=1", "B=3", "C=2", "Zed=2"), load(NAME, force = true))
        // Changing includeSystem also reloads and counts D: C rises to 3 and delta appears, and B
        // and C tie at 3 in name order.
        assertEquals(listOf("B=3", "C=3", "Zed=2", "alpha=1", "delta=1"), load(COUNT, includeSystem = true))
    }
}
