package net.zentatro.apkinspector.enums

/**
 * Stored in prefs as its ordinal ("AppSortFunction"), so the order of the entries must stay.
 */
enum class AppSortMethod {
    APP,
    PACKAGE
}
