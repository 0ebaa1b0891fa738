/*
 * Holds an app's display name, package name and icon drawable together.
 */
package net.zentatro.apkinspector.details

import android.graphics.drawable.Drawable

data class AppDetail(
        val appName: String,
        val packageName: String,
        val icon: Drawable)
