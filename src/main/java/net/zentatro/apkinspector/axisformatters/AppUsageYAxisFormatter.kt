package net.zentatro.apkinspector.axisformatters

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Shows usage milliseconds as a duration without leading zero units: 3725000 gives "1h 2m",
 * 125000 gives "2m 5s" and 999 gives "0s".
 */
class AppUsageYAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val seconds = (value / 1000).toLong()
        return when {
            seconds >= 3600 -> "${seconds / 3600}h ${seconds % 3600 / 60}m"
            seconds >= 60 -> "${seconds / 60}m ${seconds % 60}s"
            else -> "${seconds}s"
        }
    }
}
