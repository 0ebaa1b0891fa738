/*
 * One test runs the app on a seeded device and reports what its Apps tab shows, both as console
 * lines and as an image. Rows are read straight after setup(), and then the window's root view is
 * measured, laid out and drawn into a bitmap; GraphicsMode NATIVE is what makes that drawing
 * produce real pixels.
 */
package net.zentatro.apkinspector

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: seeds a device with a few apps, starts the app as the launcher does, prints
 * what the Apps tab shows and writes target/apps-tab.png. Run with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Device.install("Camera", "com.example.camera", listOf("android.permission.CAMERA"))
        Device.install("Notes", "com.example.notes", listOf("android.permission.INTERNET"))
        Device.install("Maps", "com.example.maps", listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET"))

        val launch = Device.context.packageManager.getLaunchIntentForPackage(Device.context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val rows = Device.appRows(activity.findViewById(R.id.appList))

        println("Title: " + activity.findViewById<Toolbar>(R.id.apps_toolbar).title)
        println(activity.findViewById<TextView>(R.id.numOfApps).text)
        for (holder in rows) println("  " + holder.appName.text + "  (" + holder.packageName.text + ")")

        val screen = activity.window.decorView
        // EXACTLY specs force a 1080 by 1920 screen, matching the bitmap, so the draw fills it
        // completely.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect; the target folder must already
        // exist for the stream to open.
        File("target/apps-tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/apps-tab.png")
    }
}
