package net.zentatro.apkinspector.axisformatters

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Labels the x axis of the seven-day graphs: x = 0 is the first label, x = 6 the last. Values
 * outside the labels get an empty label.
 */
class AppUsageXAxisFormatter(private val labels: Array<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return labels.getOrNull(value.toInt()) ?: ""
    }
}
