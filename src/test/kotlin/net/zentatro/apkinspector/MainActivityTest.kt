package net.zentatro.apkinspector

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.zentatro.apkinspector.adapters.AppsListAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app the way the launcher does: the package's launch intent. */
    private fun launch(): MainActivity {
        val intent = Device.context.packageManager.getLaunchIntentForPackage(Device.context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Device.idleUntil { activity.findViewById<RecyclerView>(R.id.appList)?.adapter != null }
        return activity
    }

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.appList)
        val adapter = list.adapter as AppsListAdapter
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, position)
            if (holder.appItem.visibility == android.view.View.VISIBLE) "${holder.appName.text} ${holder.packageName.text}"
            else "ad: ${holder.adHeader.text}"
        }
    }

    @Test
    fun launcherListsSeededLauncherAppsSortedByName() {
        Device.install("Zeta Notes", "com.example.zeta")
        Device.install("alpha Camera", "com.example.alpha")
        Device.install("Mango Maps", "com.example.mango")
        Device.install("Hidden Service", "com.example.hidden", launcher = false)

        val activity = launch()

        assertEquals(listOf("alpha Camera com.example.alpha", "Apk Inspector net.zentatro.apkinspector",
            "Mango Maps com.example.mango", "Zeta Notes com.example.zeta"), rows(activity))
        assertEquals("4 apps", activity.findViewById<TextView>(R.id.numOfApps).text.toString())
    }
}
