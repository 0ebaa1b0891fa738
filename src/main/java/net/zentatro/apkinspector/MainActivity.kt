/*
 * Hosts three bottom-navigation screens for apps, permissions and settings, swapping one fragment
 * into a single container on each tab change and carrying list scroll positions across pauses in
 * extras on its own intent. onCreate applies the stored night mode before inflating, starts remote
 * config (which may show an update prompt), builds a native-ad loader, wires the tab listener and
 * refreshes home-screen widgets. Callers get ads through requestAds, which serves from a shared
 * pool or queues the request until the loader finishes a batch. onPause writes scroll state into
 * the intent, and onResume re-selects a tab with forceRefresh set so the fragment is rebuilt from
 * those extras.
 */
package net.zentatro.apkinspector

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlin.math.min
import net.zentatro.apkinspector.fragments.AppsFragment
import net.zentatro.apkinspector.fragments.PermissionsFragment
import net.zentatro.apkinspector.fragments.SettingsFragment
import net.zentatro.apkinspector.widgets.WidgetProvider

class MainActivity : AppCompatActivity() {

    /**
     * Pending requestAds retries, run first-in first-out by the ad loader callbacks once a load
     * batch is no longer in progress.
     */
    private val onAdsLoaded = ArrayList<(() -> Unit)>()

    /**
     * Clamps the count to MAX_ADS and starts a batch only when the loader is idle, so overlapping
     * requests never start a second batch.
     */
    private fun loadAds(numOfAds: Int) {
        val numberOfAds = min(numOfAds, MAX_ADS)
        if (adLoader.isLoading.not()) {
            // numOfAds is how many more to load, not a total to compare with the loaded ones.
            if (numberOfAds > 0) {
                adLoader.loadAds(AdRequest.Builder().build(), numberOfAds)
            }
        }
    }

    private fun selectApps() {
        bottomBar.selectedItemId = R.id.action_apps
    }

    private fun selectPermissions() {
        bottomBar.selectedItemId = R.id.action_permissions
    }

    private fun selectSettings() {
        bottomBar.selectedItemId = R.id.action_settings
    }

    /**
     * Prompts only when the remote "newest_version" value is greater than 26, and skips a
     * finishing activity because its window can no longer show a dialog; the button opens the
     * app's store listing through ACTION_VIEW.
     */
    private fun showUpdateDialog() {
        if (firebaseRemote.getLong("newest_version") > 26L) {
            if (isFinishing.not()) {
                val dialog: AlertDialog = AlertDialog.Builder(this)
                    .setTitle("New Update Available")
                    .setMessage("Update app to newest version to get the best features")
                    .setPositiveButton("Update") { _, _ ->
                        startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=net.zentatro.apkinspector")
                        ))
                    }
                    .create()
                dialog.show()
            }
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets, so
     * each one redraws; with no widgets placed the id array is empty.
     */
    private fun updateWidgets() {
        val intent = Intent(this, WidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager
                    .getInstance(application)
                    .getAppWidgetIds(ComponentName(application, WidgetProvider::class.java))
            )
        }
        sendBroadcast(intent)
    }

    /**
     * From Permissions or Settings, back switches to the Apps tab. On Apps, the first press only
     * arms a one-second window, and a second press inside it opens the home screen instead of
     * finishing the activity.
     */
    override fun onBackPressed() {
        if (bottomBar.selectedItemId != R.id.action_permissions && bottomBar.selectedItemId != R.id.action_settings) {
            if (hasBackPress.not()) {
                hasBackPress = true
                // A single tick of 1000 ms: onFinish clears the flag, so a press more than one
                // second after the first one counts as a new first press.
                object : CountDownTimer(1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) { }

                    override fun onFinish() {
                        hasBackPress = false
                    }
                }.start()
            } else {
                with (Intent(Intent.ACTION_MAIN)) {
                    addCategory(Intent.CATEGORY_HOME)
                    startActivity(this)
                }
            }
        } else {
            selectApps()
        }
    }

    /**
     * Set just before a programmatic tab selection so the listener rebuilds the fragment even when
     * that tab is already current; the listener clears it after each selection.
     */
    private var forceRefresh = false

    private lateinit var adLoader: AdLoader
    /**
     * Every ad loaded so far, kept for the life of the activity; requestAds hands out shuffled
     * subsets without removing them, and onDestroy destroys them all.
     */
    private lateinit var loadedAds: ArrayList<NativeAd>

    private var hasBackPress = false

    /**
     * Assigned in onCreate; any access before that throws, which is why onResume and onBackPressed
     * rely on onCreate having run.
     */
    lateinit var bottomBar: BottomNavigationView
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var firebaseRemote: FirebaseRemoteConfig

    /**
     * Example: a request for 3 with 1 ad loaded queues a retry and loads 2 more; when the batch
     * ends, the retry calls requestAds again with the original 3. A request for 6 is treated as 4.
     */
    fun requestAds(numOfAds: Int, cb: ((List<NativeAd>) -> Unit)) {
        val numberOfAds = min(numOfAds, MAX_ADS)
        if (loadedAds.size >= numberOfAds) {
            cb(loadedAds.shuffled().take(numberOfAds))
        } else {
            onAdsLoaded.add({
                requestAds(numOfAds, cb)
            })
            if (adLoader.isLoading.not()) {
                loadAds(numberOfAds - loadedAds.size)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screens returning here with a "CallingActivity" extra get a slide-out-right exit
        // animation instead of the default.
        if (intent.hasExtra("CallingActivity")) {
            if (intent.getStringExtra("CallingActivity") == AppActivity::class.java.name) {
                overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right)
            } else if (intent.getStringExtra("CallingActivity") == PermissionAppsActivity::class.java.name) {
                overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right)
            }
        }

        // Stored in the companion before setContentView, so the layout inflates under the chosen
        // night mode and other screens can read the same flag.
        darkMode = getSharedPreferences("SavedData", Context.MODE_PRIVATE).getBoolean("DarkMode", false)
        AppCompatDelegate.setDefaultNightMode(
            if (darkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )

        delegate.applyDayNight()

        setContentView(R.layout.activity_main)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseRemote = FirebaseRemoteConfig.getInstance()

        MobileAds.initialize(this)

        // With a one-hour minimum fetch interval, fetches inside that hour reuse cached values;
        // the completion listener runs on success and on failure alike, so the update check always
        // runs against whatever values are active.
        firebaseRemote.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build()
        )
        firebaseRemote.setDefaultsAsync(R.xml.remote_config_defaults)
        firebaseRemote.fetchAndActivate().addOnCompleteListener {
            showUpdateDialog()
        }

        // Must exist before the loader is built and loadAds runs, because the ad callbacks add to
        // it.
        loadedAds = ArrayList()

        adLoader = AdLoader
            .Builder(this, "VpzcUG2")
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                    .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE)
                    .setRequestMultipleImages(false)
                    .build()
            )
            .forNativeAd {
                // An ad that arrives after the activity is destroyed is released at once, not
                // pooled, since onDestroy has already run.
                if (isDestroyed) {
                    it.destroy()
                    return@forNativeAd
                }

                loadedAds.add(it)
                // Queued retries run only when the whole batch has finished; a failed batch drains
                // them the same way, so waiting callers are not left queued.
                if (adLoader.isLoading.not()) while (onAdsLoaded.isNotEmpty()) onAdsLoaded.removeFirst().invoke()
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (adLoader.isLoading.not()) while (onAdsLoaded.isNotEmpty()) onAdsLoaded.removeFirst().invoke()
                }
            }).build()

        // Preloads the full pool at startup so later requests are usually served without waiting.
        loadAds(MAX_ADS)

        bottomBar = findViewById<BottomNavigationView>(R.id.bottombar)
        bottomBar.setOnItemSelectedListener { menu ->
            when (menu.itemId) {
                R.id.action_apps -> {
                    // The item id still holds the previous tab here, so this test spots a real
                    // switch; forceRefresh lets a re-selection of the same tab rebuild it.
                    if (bottomBar.selectedItemId != R.id.action_apps || forceRefresh) {
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
                            putString(FirebaseAnalytics.Param.ITEM_ID, "Apps")
                            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Navigation Button")
                        })
                        supportFragmentManager.beginTransaction().apply {
                            replace(
                                R.id.fragment_container,
                                AppsFragment.newInstance(Bundle().apply {
                                    // Passes null when no scroll state was saved, so the fragment
                                    // starts at the top.
                                    putParcelable(
                                        "ListScrollState",
                                        intent.getParcelableExtra("ListScrollState")
                                    )
                                })
                            )
                            addToBackStack(null)
                            commit()
                        }
                        // Both scroll extras are cleared after any rebuild, so a saved position is
                        // restored once and does not leak into a later switch.
                        intent.removeExtra("ListScrollState")
                        intent.removeExtra("PermissionListScrollState")
                    }
                }
                R.id.action_permissions -> {
                    if (bottomBar.selectedItemId != R.id.action_permissions || forceRefresh) {
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
                            putString(FirebaseAnalytics.Param.ITEM_ID, "Permissions")
                            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Navigation Button")
                        })
                        supportFragmentManager.beginTransaction().apply {
                            replace(
                                R.id.fragment_container,
                                PermissionsFragment.newInstance(intent.getParcelableExtra("PermissionListScrollState"))
                            )
                            addToBackStack(null)
                            commit()
                        }
                        intent.removeExtra("ListScrollState")
                        intent.removeExtra("PermissionListScrollState")
                    }
                }
                R.id.action_settings -> {
                    if (bottomBar.selectedItemId != R.id.action_settings || forceRefresh) {
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
                            putString(FirebaseAnalytics.Param.ITEM_ID, "Settings")
                            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Navigation Button")
                        })
                        supportFragmentManager.beginTransaction().apply {
                            replace(R.id.fragment_container, SettingsFragment.newInstance())
                            addToBackStack(null)
                            commit()
                        }
                        intent.removeExtra("ListScrollState")
                        intent.removeExtra("PermissionListScrollState")
                    }
                }
            }
            // Cleared on every selection, including ones that changed nothing, so one forced
            // refresh never outlives the selection it was set for.
            forceRefresh = false
            // Returning true makes the bar show the tapped item as selected.
            true
        }

        updateWidgets()
    }

    override fun onDestroy() {
        for(ad in loadedAds) {
            ad.destroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only these two actions replace the stored intent, so onResume reads their "Screen" or
        // "CallingActivity" extras while other launches keep the current state.
        if (intent?.action == "OPEN_APPS" || intent?.action == "OPEN_PERMISSIONS") {
            this.intent = intent
        }
    }

    override fun onPause() {
        // Saves the scroll position of the first hosted fragment into the intent extras that the
        // tab listener reads on the next rebuild.
        if (supportFragmentManager.fragments.isNotEmpty()) {
            val fragment = supportFragmentManager.fragments.first()
            if (fragment is AppsFragment) {
                intent.putExtra("ListScrollState", fragment.appListView.layoutManager?.onSaveInstanceState())
            } else if (fragment is PermissionsFragment) {
                intent.putExtra("PermissionListScrollState", fragment.permissionListView.onSaveInstanceState())
            }
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Priority order: a returning caller first, then an explicit "Screen" request, otherwise
        // the current tab is re-selected. Each branch sets forceRefresh so the fragment is rebuilt
        // with any saved scroll state, and the consumed extra is removed so it acts only once.
        if (intent.hasExtra("CallingActivity")) {
            if (intent.getStringExtra("CallingActivity") == AppActivity::class.java.name) {
                if (!bottomBar.isSelected) {
                    forceRefresh = true
                    selectApps()
                }
            } else if (intent.getStringExtra("CallingActivity") == PermissionAppsActivity::class.java.name) {
                if (!bottomBar.isSelected) {
                    forceRefresh = true
                    selectPermissions()
                }
            }
            intent.removeExtra("CallingActivity")
        } else if (intent.hasExtra("Screen")) {
            when (intent.getStringExtra("Screen")) {
                "Apps" -> if (!bottomBar.isSelected) {
                    forceRefresh = true
                    selectApps()
                }
                "Permissions" -> if (!bottomBar.isSelected) {
                    forceRefresh = true
                    selectPermissions()
                }
            }
            intent.removeExtra("Screen")
        } else when (bottomBar.selectedItemId) {
            R.id.action_apps -> if (!bottomBar.isSelected) {
                forceRefresh = true
                selectApps()
            }
            R.id.action_permissions -> if (!bottomBar.isSelected) {
                forceRefresh = true
                selectPermissions()
            }
            R.id.action_settings -> if (!bottomBar.isSelected) {
                forceRefresh = true
                selectSettings()
            }
        }
    }

    companion object {
        /**
         * Upper bound for both the pool preload and any single requestAds call.
         */
        const val MAX_ADS = 4

        /**
         * The stored "DarkMode" setting, read by screens that color themselves (AppViewer).
         */
        @JvmField
        var darkMode = false
    }
}
