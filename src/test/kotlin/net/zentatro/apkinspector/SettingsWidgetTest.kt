/*
 * Robolectric tests of the Settings tab's switches and of the home-screen widget from
 * WidgetProvider. Activities run through ActivityController, so a test can pause one, deliver a
 * new intent and resume it. The widget is created and resized through the shadow AppWidgetManager,
 * and helpers read its counts, its layout and the intent that a click on one of its parts starts.
 * AppCompat's list of live activity delegates, the default night mode and MainActivity.darkMode
 * are shared across tests, and they are reset around each test so a night-mode change acts only on
 * the current activity.
 */
package net.zentatro.apkinspector

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
import android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import net.zentatro.apkinspector.fragments.AppsFragment
import net.zentatro.apkinspector.fragments.PermissionsFragment
import net.zentatro.apkinspector.fragments.SettingsFragment
import net.zentatro.apkinspector.widgets.WidgetProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsWidgetTest {
    private val p = "android.permission."
    /**
     * These are getters, so each use fetches the preferences and the widget shadow anew rather
     * than keeping ones taken at construction.
     */
    private val prefs get() = Device.context.getSharedPreferences("SavedData", Context.MODE_PRIVATE)
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(Device.context))

    /** Two launcher apps and one without; with the app's own three, 5 distinct permissions. */
    private fun seed() {
        Device.install("Camera", "com.example.camera", listOf(p + "CAMERA", p + "INTERNET"))
        Device.install("Notes", "com.example.notes", listOf(p + "INTERNET"))
        Device.install("Service", "com.example.service", listOf(p + "READ_CONTACTS"), launcher = false)
    }

    /**
     * Earlier tests leave their activities alive, and a night-mode change would make AppCompat
     * recreate them too, on a device that no longer has their packages.
     */
    @Before
    fun forgetEarlierActivities() {
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    @After
    fun resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // darkMode is a static flag on MainActivity, so it would otherwise carry into the next
        // test.
        MainActivity.darkMode = false
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause it, hand it a new
     * intent and resume it.
     */
    private fun start(intent: Intent = Device.context.packageManager.getLaunchIntentForPackage(Device.context.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun shown(c: ActivityController<MainActivity>) = c.get().supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun switch(c: ActivityController<MainActivity>, id: Int) = c.get().findViewById<SwitchCompat>(id)

    /** Selects a tab once the bottom bar is enabled (not while a list loads); gives its filled info bar. */
    private fun tab(c: ActivityController<MainActivity>, item: Int, info: Int): String {
        Device.idleUntil { c.get().bottomBar.menu.findItem(item).isEnabled }
        c.get().bottomBar.selectedItemId = item
        // The == true comparison also covers the view being absent before the fragment is
        // attached.
        Device.idleUntil { c.get().findViewById<TextView>(info)?.text?.isNotEmpty() == true }
        return c.get().findViewById<TextView>(info).text.toString()
    }

    /** "apps permissions" as the widget shows them. */
    private fun widget(id: Int): String {
        // The counts are filled in after the widget is created, so this waits for the apps count
        // before reading both.
        Device.idleUntil { widgets.getViewFor(id).findViewById<TextView>(R.id.apps_count).text.isNotEmpty() }
        return listOf(R.id.apps_count, R.id.permission_count).joinToString(" ") { widgets.getViewFor(id).findViewById<TextView>(it).text }
    }

    /** Which of the four layouts the widget shows. */
    private fun layout(id: Int): String {
        val view = widgets.getViewFor(id) as LinearLayout
        // Dark is recognised only by the root background being exactly the darkMode_2 colour; the
        // casts expect a LinearLayout root with a ColorDrawable background.
        val dark = (view.background as ColorDrawable).color == Device.context.getColor(R.color.darkMode_2)
        return (if (view.orientation == LinearLayout.VERTICAL) "vertical" else "horizontal") + (if (dark) " dark" else "")
    }

    private fun click(id: Int, part: Int): Intent {
        widgets.getViewFor(id).findViewById<View>(part).performClick()
        // The click's started activity is read from the application's shadow, not from an
        // activity's.
        return shadowOf(Device.context as Application).nextStartedActivity
    }

    @Test
    fun settingsTabSwitchesShowStoredValuesAndTakeEffect() {
        seed()
        // apply() updates the in-memory preferences at once, so the activity sees the value when
        // it starts.
        prefs.edit().putBoolean("WidgetDarkMode", true).apply()
        val c = start()
        tab(c, R.id.action_apps, R.id.numOfApps)
        c.get().bottomBar.selectedItemId = R.id.action_settings
        Device.idleUntil { shown(c) is SettingsFragment }
        val switches = listOf(R.id.darkModeSwitch, R.id.includeSystemSwitch, R.id.widgetDarkModeSwitch)
        // Dark mode and include-system read false, and widget dark mode reads true, as stored.
        assertEquals(listOf(false, false, true), switches.map { switch(c, it).isChecked })

        switch(c, R.id.darkModeSwitch).performClick()
        // A night-mode change makes AppCompat recreate the activity, so the test waits for the
        // Settings fragment to be shown again.
        Device.idleUntil { shown(c) is SettingsFragment }
        assertEquals(Configuration.UI_MODE_NIGHT_YES, c.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertTrue(MainActivity.darkMode && prefs.getBoolean("DarkMode", false))

        switch(c, R.id.includeSystemSwitch).performClick()
        // This click turns widget dark mode off, so the widget created afterwards is light.
        switch(c, R.id.widgetDarkModeSwitch).performClick()
        // With system apps included, Service counts: 4 apps, and READ_CONTACTS makes 6
        // permissions.
        assertEquals("4 apps", tab(c, R.id.action_apps, R.id.numOfApps))
        assertEquals("6 permissions", tab(c, R.id.action_permissions, R.id.numOfPermissions))
        assertEquals("horizontal", layout(widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout_horizontal)))
    }

    @Test
    fun widgetCountsAppsAndPermissionsAndItsPartsOpenTheirTabs() {
        seed()
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout_horizontal)
        // The 3 apps are Camera, Notes and the app itself; the 5 permissions are CAMERA, INTERNET
        // and the app's own three.
        assertEquals("3 5", widget(id))

        Device.install("Maps", "com.example.maps", listOf(p + "INTERNET", p + "ACCESS_FINE_LOCATION"))
        val c = start(click(id, R.id.permissions_layout))
        // Maps adds one app and ACCESS_FINE_LOCATION, hence 4 6; the wait also needs the
        // Permissions tab shown and the bar's first item enabled again.
        Device.idleUntil { widget(id) == "4 6" && shown(c) is PermissionsFragment && c.get().bottomBar.menu.getItem(0).isEnabled }

        // The same activity instance gets the apps part's intent through pause, newIntent and
        // resume, and it switches to the Apps tab.
        c.pause().newIntent(click(id, R.id.apps_layout)).resume()
        Device.idleUntil { shown(c) is AppsFragment }
        assertEquals(R.id.action_apps, c.get().bottomBar.selectedItemId)
    }

    @Test
    fun widgetTallerThanWideIsVerticalElseHorizontalDarkWhenWidgetDarkMode() {
        seed()
        val manager = AppWidgetManager.getInstance(Device.context)
        val id = widgets.createWidget(WidgetProvider::class.java, R.layout.widget_layout_horizontal)
        // A minimum width of 110 against a maximum height of 200 is taller than wide, so the
        // vertical layout is used.
        manager.updateAppWidgetOptions(id, bundleOf(OPTION_APPWIDGET_MIN_WIDTH to 110, OPTION_APPWIDGET_MAX_HEIGHT to 200))
        Device.idleUntil { layout(id) == "vertical" }
        assertEquals("3 5", widget(id))

        // Set before the next options change, so the update that change triggers draws dark.
        prefs.edit().putBoolean("WidgetDarkMode", true).apply()
        // 250 wide against 110 high is wider than tall, so the layout is horizontal.
        manager.updateAppWidgetOptions(id, bundleOf(OPTION_APPWIDGET_MIN_WIDTH to 250, OPTION_APPWIDGET_MAX_HEIGHT to 110))
        Device.idleUntil { layout(id) == "horizontal dark" }
        manager.updateAppWidgetOptions(id, bundleOf(OPTION_APPWIDGET_MIN_WIDTH to 110, OPTION_APPWIDGET_MAX_HEIGHT to 200))
        Device.idleUntil { layout(id) == "vertical dark" }
    }
}
