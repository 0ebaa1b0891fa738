package net.zentatro.apkinspector

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import net.zentatro.apkinspector.details.PermissionDetail

private fun getPermissions(packageInfo: PackageInfo, activity: AppActivity): ArrayList<PermissionDetail> {

    val list = ArrayList<PermissionDetail>()

    // A null requestedPermissions array yields an empty list. Each flag is this package's current
    // grant state.
    packageInfo.requestedPermissions?.forEach { permission ->
        list.add(PermissionDetail(permission, (activity.packageManager.checkPermission(permission, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED)))
    }

    return list
}
