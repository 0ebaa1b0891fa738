/*
 * Wraps one icon drawable, exposed to Java as a plain field by @JvmField.
 */
package net.zentatro.apkinspector.details

import android.graphics.drawable.Drawable

data class IconDetail(
        @JvmField val icon: Drawable)
