/*
 * Shows three switches, each bound to one boolean in prefs "SavedData". A switch starts from the
 * stored value, or false when the key is absent. Every toggle writes the new value and then runs
 * that switch's callback. Only the dark mode callback does anything at once; the other two pass
 * empty lambdas.
 */
package net.zentatro.apkinspector.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import net.zentatro.apkinspector.MainActivity
import net.zentatro.apkinspector.R

/**
 * Switches for the settings the app reads from prefs "SavedData": "DarkMode", "IncludeSystem"
 * and "WidgetDarkMode".
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.settings_toolbar))

        bindSwitch(view, R.id.darkModeSwitch, "DarkMode") { on ->
            // Applies the night theme as MainActivity.onCreate does with the stored value; AppCompat
            // recreates the running activities.
            MainActivity.darkMode = on
            AppCompatDelegate.setDefaultNightMode(if (on) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }
        // The tabs and the widget read these at their next load.
        bindSwitch(view, R.id.includeSystemSwitch, "IncludeSystem") { }
        bindSwitch(view, R.id.widgetDarkModeSwitch, "WidgetDarkMode") { }
    }

    private fun bindSwitch(view: View, id: Int, key: String, onChange: (Boolean) -> Unit) {
        val prefs = requireActivity().getSharedPreferences("SavedData", Context.MODE_PRIVATE)
        val switch = view.findViewById<SwitchCompat>(id)
        // The stored state is set before the listener is attached, so showing the saved value
        // neither writes prefs nor runs onChange.
        switch.isChecked = prefs.getBoolean(key, false)
        switch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(key, isChecked).apply()
            // This runs after apply(), which updates the in-memory prefs at once. Any activity
            // recreated by the night-mode change therefore reads the new value.
            onChange(isChecked)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment = SettingsFragment()
    }
}
