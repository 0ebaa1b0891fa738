package net.zentatro.apkinspector

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.storage.StorageManager
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import net.zentatro.apkinspector.adapters.AppsListAdapter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Test helpers: the device that Robolectric stands in for, seeded with packages of the test's own
 * making.
 */
object Device {
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * Installs a package with one activity (a launcher entry unless [launcher] is false), the given
     * requested permissions (those in [granted] granted) and, when given, its APK file.
     */
    fun install(
        label: String, packageName: String, permissions: List<String> = emptyList(), granted: List<String> = emptyList(),
        launcher: Boolean = true, system: Boolean = false, apk: File? = null, uid: Int = 10000 + packageName.hashCode() % 1000
    ): PackageInfo {
        val app = ApplicationInfo()
        app.packageName = packageName
        app.nonLocalizedLabel = label
        app.uid = uid
        app.targetSdkVersion = 33
        app.minSdkVersion = 21
        app.flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        app.sourceDir = apk?.path
        app.publicSourceDir = apk?.path
        app.dataDir = "/data/data/$packageName"
        app.storageUuid = StorageManager.UUID_DEFAULT
        val activity = ActivityInfo()
        activity.name = "$packageName.MainActivity"
        activity.packageName = packageName
        activity.applicationInfo = app
        activity.exported = true
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = app
        info.versionName = "1.2"
        info.longVersionCode = 12
        info.firstInstallTime = 1_600_000_000_000
        info.lastUpdateTime = 1_700_000_000_000
        if (permissions.isNotEmpty()) {
            info.requestedPermissions = permissions.toTypedArray()
            info.requestedPermissionsFlags = permissions.map { if (it in granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
        }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(info)
        packageManager.addOrUpdateActivity(activity)
        if (launcher) {
            val filter = IntentFilter(Intent.ACTION_MAIN)
            filter.addCategory(Intent.CATEGORY_LAUNCHER)
            packageManager.addIntentFilterForActivity(ComponentName(packageName, activity.name), filter)
        }
        return info
    }

    /**
     * A real APK: the resource APK the build linked (its manifest is the app's), signed with a
     * throwaway key made by the JDK's keytool and jarsigner. Made once per build.
     */
    val signedApk: File by lazy {
        val dir = File("target/test-apks").apply { mkdirs() }
        val signed = File(dir, "signed.apk")
        if (!signed.exists()) {
            val bin = File(System.getProperty("java.home"), "bin")
            val keystore = File(dir, "test.jks").apply { delete() }
            run(File(bin, "keytool").path, "-genkeypair", "-keystore", keystore.path, "-storepass", "android", "-keypass", "android",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Test")
            run(File(bin, "jarsigner").path, "-keystore", keystore.path, "-storepass", "android", "-signedjar", signed.path,
                "target/app-resources.ap_", "test")
        }
        signed
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    /** Each row of an apps list, waited for and bound by its AppsListAdapter as RecyclerView does. */
    fun appRows(list: RecyclerView): List<AppsListAdapter.ViewHolder> {
        idleUntil { list.adapter != null }
        val adapter = list.adapter as AppsListAdapter
        return (0 until adapter.itemCount).map { position -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) } }
    }

    /** FileProvider keeps the roots of the first test's data dir, and each test has its own: forget them. */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until [done] holds; background work (Dispatchers.IO) posts back there. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
