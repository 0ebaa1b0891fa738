package net.zentatro.apkinspector

import net.zentatro.apkinspector.details.PermissionDetail

/**
 * Returns a new list sorted by name, ignoring case, with ties broken by permissionPackageName.
 */
private fun sortPermissions(permissions: List<PermissionDetail>): List<PermissionDetail> {
    return permissions.sortedWith(Comparator { p1, p2 ->
        if (p1.permissionName.compareTo(p2.permissionName, true) == 0) {
            p1.permissionPackageName.compareTo(p2.permissionPackageName, true)
        } else {
            p1.permissionName.compareTo(p2.permissionName, true)
        }
    })
}
