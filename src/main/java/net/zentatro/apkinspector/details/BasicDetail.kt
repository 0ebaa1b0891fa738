/*
 * Holds a required value text with a nullable title and optional subtitle.
 */
package net.zentatro.apkinspector.details

data class BasicDetail(
        val title: String?,
        val value: String,
        val subtitle: String? = null)
