package net.zentatro.apkinspector.models

import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zentatro.apkinspector.details.PermissionCountDetail
import net.zentatro.apkinspector.enums.PermissionSortMethod

/**
 * Counts, over the apps AppsViewModel lists, how many apps request each permission.
 */
class PermissionsViewModel : ViewModel() {

    val permissions: MutableLiveData<List<PermissionCountDetail>> by lazy { MutableLiveData() }
    private var includesSystemApps: Boolean = false
    private var currentSortMethod = PermissionSortMethod.COUNT

    fun loadPermissions(packageManager: PackageManager, sortMethod: PermissionSortMethod, includeSystem: Boolean, bypassListCheck: Boolean) {
        viewModelScope.launch {
            // As in AppsViewModel: reload when forced, when nothing is loaded or when the
            // system-app choice changed; re-sort when only the sort changed; else post again.
            if (bypassListCheck || permissions.value == null || includesSystemApps != includeSystem) {
                val counted = getPermissions(packageManager, includeSystem)
                includesSystemApps = includeSystem
                currentSortMethod = sortMethod
                // Posted: when the IO work ends before the caller suspends, this still runs inside
                // the fragment's onViewCreated, and its observer only takes lists once resumed.
                permissions.postValue(sortPermissions(counted, sortMethod))
            } else if (currentSortMethod != sortMethod) {
                currentSortMethod = sortMethod
                permissions.value = sortPermissions(permissions.value!!, sortMethod)
            } else permissions.postValue(permissions.value)
        }
    }

    private suspend fun getPermissions(manager: PackageManager, includeSystem: Boolean): List<PermissionCountDetail> {
        val apps = AppsViewModel().getApps(manager, includeSystem, null)
        return withContext(Dispatchers.IO) {
            val counts = HashMap<String, Int>()
            // An app with several launcher activities is listed more than once but counts once.
            for (packageName in apps.mapNotNull { it.appDetail?.packageName }.distinct()) {
                try {
                    manager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.distinct()?.forEach { permission ->
                        counts[permission] = (counts[permission] ?: 0) + 1
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }
            counts.map { PermissionCountDetail(it.key, it.value) }
        }
    }

    /**
     * COUNT puts the most requested first; NAME orders by permission name. Ties go by name, then
     * by the full permission, ignoring case.
     */
    private fun sortPermissions(permissions: List<PermissionCountDetail>, sortMethod: PermissionSortMethod): List<PermissionCountDetail> {
        val byName = compareBy<PermissionCountDetail, String>(String.CASE_INSENSITIVE_ORDER) { it.permissionName }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.permission }
        return when (sortMethod) {
            PermissionSortMethod.COUNT -> permissions.sortedWith(compareByDescending<PermissionCountDetail> { it.count }.then(byName))
            PermissionSortMethod.NAME -> permissions.sortedWith(byName)
        }
    }
}
