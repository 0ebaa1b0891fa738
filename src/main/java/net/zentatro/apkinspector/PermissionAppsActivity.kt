/*
 * Shows AppsFragment for a single permission, passing it the scroll states, the permission and the
 * source app's name and package taken from the launching intent. onCreate picks an entry animation
 * from the "CallingActivity" extra and applies the saved dark-mode setting before the layout is
 * inflated. It adds the fragment only on a fresh start. Back navigation always launches an earlier
 * screen with CLEAR_TOP and returns the scroll state it received. Each target also gets this
 * class's name under "CallingActivity", the same extra this activity reads to choose its
 * animation.
 */
package net.zentatro.apkinspector

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics
import net.zentatro.apkinspector.fragments.AppsFragment

class PermissionAppsActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * super is never called, so the fragment back-stack entry added in onCreate is not popped
     * here. Back always starts AppActivity or MainActivity instead.
     */
    override fun onBackPressed() {
        val sourceAppName = intent.getStringExtra("SourceAppName")
        val sourcePackageName = intent.getStringExtra("SourcePackageName")

        // Both extras must be non-null. If only one is set, navigation falls through to
        // MainActivity.
        if (sourceAppName != null && sourcePackageName != null) {
            val appActivityIntent = Intent(this, AppActivity::class.java)
            appActivityIntent.putExtra("AppName", sourceAppName)
            appActivityIntent.putExtra("PackageName", sourcePackageName)
            // With CLEAR_TOP, an AppActivity already in the task is brought forward and the
            // activities above it are finished.
            appActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            appActivityIntent.putExtra("CallingActivity", javaClass.name)
            // ListScrollState is handed back unchanged, or null if this activity never received
            // it.
            appActivityIntent.putExtra("ListScrollState", intent.getParcelableExtra<Parcelable>("ListScrollState"))
            startActivity(appActivityIntent)
        } else {
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            mainActivityIntent.putExtra("CallingActivity", javaClass.name)
            // MainActivity gets the permission-list scroll state under its own key rather than
            // ListScrollState.
            mainActivityIntent.putExtra("PermissionListScrollState", intent.getParcelableExtra<Parcelable>("PermissionListScrollState"))
            startActivity(mainActivityIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An intent without "CallingActivity", or from any other caller, keeps the default
        // transition. An AppActivity caller that set SourcePermission gets the outgoing
        // slide-right animation; otherwise this screen slides in from the right.
        if (intent.hasExtra("CallingActivity")) {
            val callingActivity = intent.getStringExtra("CallingActivity")
            if (callingActivity == MainActivity::class.java.name) {
                overridePendingTransition(R.anim.slide_from_right, R.anim.no_anim)
            } else if (callingActivity == AppActivity::class.java.name) {
                if (intent.getParcelableExtra<Parcelable>("SourcePermission") != null)
                    overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right)
                else
                    overridePendingTransition(R.anim.slide_from_right, R.anim.no_anim)
            }
        }

        // The night mode must be set before setContentView, so the layout inflates with the chosen
        // theme. A missing key means light mode.
        val sharedPref = getSharedPreferences("SavedData", MODE_PRIVATE)
        val darkMode = sharedPref.getBoolean("DarkMode", false)
        AppCompatDelegate.setDefaultNightMode(if (darkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        delegate.applyDayNight()

        setContentView(R.layout.activity_permission_apps)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val ft = supportFragmentManager.beginTransaction()
        val listScrollState = intent.getParcelableExtra<Parcelable>("ListScrollState")
        val permissionsListScrollState = intent.getParcelableExtra<Parcelable>("PermissionListScrollState")
        val permissionAppsListScrollState = intent.getParcelableExtra<Parcelable>("PermissionAppsListScrollState")
        // "Permission" takes priority. If only "SourcePermission" is present, for example when
        // AppActivity launched this screen, it still reaches the fragment under the "Permission"
        // key.
        var permission = intent.getParcelableExtra<Parcelable>("Permission")
        if (permission == null)
            permission = intent.getParcelableExtra("SourcePermission")

        val sourceAppName = intent.getStringExtra("SourceAppName")
        val sourcePackageName = intent.getStringExtra("SourcePackageName")

        val fragment = AppsFragment.newInstance(Bundle().apply {
            putParcelable("ListScrollState", listScrollState)
            putParcelable("PermissionListScrollState", permissionsListScrollState)
            putParcelable("PermissionAppsListScrollState", permissionAppsListScrollState)
            putParcelable("Permission", permission)
            putString("SourceAppName", sourceAppName)
            putString("SourcePackageName", sourcePackageName)
        })
        // A recreated activity keeps the fragment the system restored.
        if (savedInstanceState == null) {
            ft.replace(R.id.fragment_container, fragment)
            ft.addToBackStack(null)
            ft.commit()
        }
    }
}
