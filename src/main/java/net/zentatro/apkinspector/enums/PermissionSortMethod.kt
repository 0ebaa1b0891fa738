package net.zentatro.apkinspector.enums

/**
 * Stored in prefs as its ordinal ("PermissionSortFunction"), so the order of the entries must stay.
 */
enum class PermissionSortMethod {
    COUNT,
    NAME
}
