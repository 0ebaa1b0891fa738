/*
 * Fills home-screen widgets with two numbers: how many apps were loaded and how many distinct
 * permissions those apps request. Each widget also gets tap targets that open the main activity on
 * the apps or permissions screen. onUpdate creates an AppsViewModel, observes its apps LiveData,
 * then asks it to load. The observer draws every requested widget from the first result and then
 * unsubscribes. Size changes come back through onUpdate for that one widget. The "SavedData"
 * preferences supply the dark-mode and IncludeSystem flags.
 */
package net.zentatro.apkinspector.widgets

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.lifecycle.Observer
import java.util.Locale
import net.zentatro.apkinspector.MainActivity
import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.details.AdAppDetail
import net.zentatro.apkinspector.details.AppDetail
import net.zentatro.apkinspector.models.AppsViewModel

class WidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        // Rebuild the widget so the layout matches its new size
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // If the framework passes any null argument, the update stops and nothing is drawn.
        context ?: return
        appWidgetManager?: return
        appWidgetIds?: return
        // Each call creates its own view model, so loaded lists are not kept between updates.
        val appsViewModel = AppsViewModel()
        val prefs = context.getSharedPreferences("SavedData", Context.MODE_PRIVATE)

        // Held in a variable so the observer can remove itself after the first result
        var observer: Observer<List<AdAppDetail>>? = null
        observer = Observer<List<AdAppDetail>> {
            // Entries whose appDetail is null are dropped, so only the remaining ones count as
            // apps and are scanned for permissions.
            val appDetailsNonAd = ArrayList<AppDetail>()
            for (item in it) {
                if (item.appDetail != null) {
                    appDetailsNonAd.add(item.appDetail)
                }
            }
            for (appWidgetId in appWidgetIds) {
                //Determine which view we should use for widget
                val views: RemoteViews = if (appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) > appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
                    if (prefs.getBoolean("WidgetDarkMode",false)) {
                        RemoteViews(context.packageName, R.layout.widget_layout_vertical_dark)
                    } else RemoteViews(context.packageName, R.layout.widget_layout_vertical)
                }
                else {
                    if (prefs.getBoolean("WidgetDarkMode",false)) {
                        RemoteViews(context.packageName, R.layout.widget_layout_horizontal_dark)
                    } else RemoteViews(context.packageName, R.layout.widget_layout_horizontal)
                }
                // The permission tally is rebuilt inside the per-widget loop, giving the same
                // totals for every widget.
                val pm = context.packageManager
                val permissions = hashMapOf<String, Int>()
                for (app in appDetailsNonAd) {
                    val appPermissions = try {
                        // An uninstalled package or one that requests no permissions is skipped
                        // instead of failing the whole update.
                        pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: continue
                    } catch (e: PackageManager.NameNotFoundException) {
                        continue
                    }
                    for (permission in appPermissions) {
                        // Maps each permission to the number of apps requesting it. Only the count
                        // of distinct keys is shown, so two apps that both request CAMERA add one.
                        permissions[permission] = permissions[permission]?.plus(1) ?: 1
                    }
                }
                val appsString = String.format(Locale.getDefault(), "%d", appDetailsNonAd.size)
                views.setTextViewText(R.id.apps_count, appsString)
                val permString = String.format(Locale.getDefault(), "%d", permissions.keys.size)
                views.setTextViewText(R.id.permission_count, permString)

                // Create an Intent and set the action for the PendingIntent
                val appsIntent = Intent(context, MainActivity::class.java)
                appsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // The two intents have different actions, so their PendingIntents stay separate
                // even though both use request code 0. FLAG_UPDATE_CURRENT replaces the extras of
                // an existing match.
                appsIntent.action = "OPEN_APPS"
                appsIntent.putExtra("Screen","Apps")

                // Open the apps screen when the apps section is clicked
                views.setOnClickPendingIntent(R.id.apps_layout,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getActivity(context, 0, appsIntent, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE) else PendingIntent.getActivity(context, 0, appsIntent, FLAG_UPDATE_CURRENT))

                val permIntent = Intent(context, MainActivity::class.java)
                permIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                permIntent.action = "OPEN_PERMISSIONS"
                permIntent.putExtra("Screen","Permissions")

                // FLAG_IMMUTABLE exists only from API 23, which is why the version check picks the
                // flags.
                views.setOnClickPendingIntent(R.id.permissions_layout,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getActivity(context, 0, permIntent, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE) else PendingIntent.getActivity(context, 0, permIntent, FLAG_UPDATE_CURRENT))

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
            // Unsubscribing after the first emission means later list changes do not redraw these
            // widgets. observeForever has no lifecycle that would remove the observer otherwise.
            appsViewModel.apps.removeObserver(observer!!)
        }
        // Registered before the load starts. If the LiveData already holds a value, that value is
        // delivered right away.
        appsViewModel.apps.observeForever(observer)
        val pm = context.packageManager
        // Passes the saved IncludeSystem flag, which is false when it has never been set.
        appsViewModel.getAppsForWidget(pm, prefs.getBoolean("IncludeSystem", false))
    }
}
