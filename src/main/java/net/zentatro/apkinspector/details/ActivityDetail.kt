/*
 * Holds an activity's package name and nullable intent list, deriving its short name.
 */
package net.zentatro.apkinspector.details

import java.util.ArrayList

data class ActivityDetail(
        val packageName: String,
        val intents: ArrayList<String>?,
        var name: String = "") {
    init {
        // Overwrites any passed name: "a.b.Main" gives "Main", and a string with no dot is kept
        // whole.
        name = packageName.substringAfterLast(".")
    }
}
