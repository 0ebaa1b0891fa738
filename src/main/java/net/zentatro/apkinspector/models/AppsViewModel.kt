/*
 * Builds the app list for the screen: getApps reads installed or launcher apps from PackageManager
 * on the IO dispatcher and can keep only apps that request a given permission. sortApps orders the
 * result, and the private populateAds inserts ad slots before the list is published through apps.
 * The fields includesSystemApps and currentSortMethod remember the last load, so loadApps can
 * choose between a full reload, a re-sort of the current list or simply re-emitting it. The public
 * populateAds is called afterwards with fetched NativeAds to fill the slots, drops any left empty
 * and returns their indexes.
 */
package net.zentatro.apkinspector.models

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zentatro.apkinspector.details.AdAppDetail
import net.zentatro.apkinspector.details.AppDetail
import net.zentatro.apkinspector.details.PermissionDetail
import net.zentatro.apkinspector.enums.AppSortMethod

class AppsViewModel : ViewModel() {

    /**
     * Entries with appDetail set are apps; entries with a null appDetail are ad slots, which stay
     * placeholders while adInfo is also null.
     */
    val apps: MutableLiveData<List<AdAppDetail>> by lazy { MutableLiveData() }
    /**
     * Both fields describe the last list built by loadApps and are only updated there.
     */
    private var includesSystemApps : Boolean = false
    private var currentSortMethod = AppSortMethod.APP

    /**
     * Reloads only when forced, when nothing is loaded yet, or when the system-app flag differs.
     * filteredPermission is read only in that case, so changing it alone re-sorts or re-emits the
     * old list.
     */
    fun loadApps(packageManager: PackageManager, sortMethod: AppSortMethod, includeSystem: Boolean, filteredPermission: PermissionDetail?, forceRefresh: Boolean = false, loadedAds: List<NativeAd>) {
        viewModelScope.launch {
            if (forceRefresh || apps.value == null || includesSystemApps != includeSystem) {
                val loadedApps = getApps(packageManager, includeSystem, filteredPermission)
                val sorted = sortApps(loadedApps, sortMethod)
                val appsWithAds = populateAds(sorted, loadedAds)
                includesSystemApps = includeSystem
                currentSortMethod = sortMethod
                // Posted: when the IO work ends before the caller suspends, this still runs inside
                // the fragment's onViewCreated, and its observer only takes lists once resumed.
                apps.postValue(appsWithAds)
            } else if (currentSortMethod != sortMethod) {
                // Drop the existing ad placeholders before re-sorting, then place them again
                val appsWithoutAds = apps.value!!.filter { it.appDetail != null }
                val sorted = sortApps(appsWithoutAds, sortMethod)
                val appsWithAds = populateAds(sorted, loadedAds)
                currentSortMethod = sortMethod
                // Runs on viewModelScope's main dispatcher, so the value can be set directly here.
                apps.value = appsWithAds
            } else apps.postValue(apps.value)
        }
    }

    /**
     * Clears adInfo on every entry first, so slots filled by an earlier call become placeholders
     * again and are refilled from ads in order. Example: [A, slot, B, C, slot] with one ad gives
     * [A, ad, B, C] and returns ([1], [4]).
     */
    fun populateAds(ads: List<NativeAd>): Pair<List<Int>, List<Int>> {
        val adPositions = ArrayList<Int>()
        val emptyPositions = ArrayList<Int>()

        // Nothing loaded yet: both index lists are empty and apps is left unchanged.
        if (apps.value == null) return Pair(adPositions, emptyPositions)

        val currentAppDetails = apps.value!!.toMutableList()
        for (appDetail in currentAppDetails) appDetail.adInfo = null

        // Fill empty placeholder slots with the given ads
        for (ad in ads) {
            val index = currentAppDetails.indexOfFirst { it.appDetail == null && it.adInfo == null }
            // With more ads than placeholders, the extra ads are skipped.
            if (index < 0) continue
            currentAppDetails[index] = AdAppDetail(adInfo = ad)
            adPositions.add(index)
        }

        // Remaining placeholders without an ad are removed
        currentAppDetails.forEachIndexed { index, appDetail -> if (appDetail.appDetail == null && appDetail.adInfo == null) emptyPositions.add(index) }
        // emptyPositions were collected before this removal, so they index the list that still
        // held the placeholders.
        currentAppDetails.removeAll { it.appDetail == null && it.adInfo == null }
        // Only emits when a slot was filled or removed, so observers get no update otherwise.
        if (adPositions.isNotEmpty() || emptyPositions.isNotEmpty()) apps.value = currentAppDetails.toList()

        return Pair(adPositions, emptyPositions)
    }

    private suspend fun sortApps(apps: List<AdAppDetail>, sortMethod: AppSortMethod): List<AdAppDetail> {
        return withContext(Dispatchers.IO) {
            when (sortMethod) {
                AppSortMethod.APP -> {
                    // Orders by app name ignoring case, then by package name, so "maps" and "Maps"
                    // fall back to package order. Ad entries compare equal to everything; both
                    // callers pass lists that hold only app entries.
                    apps.sortedWith { left, right ->
                        var result = 0
                        if (left.appDetail != null && right.appDetail != null) {
                            result = if (left.appDetail.appName.compareTo(right.appDetail.appName, ignoreCase = true) == 0) left.appDetail.packageName.compareTo(right.appDetail.packageName, ignoreCase = true) else left.appDetail.appName.compareTo(right.appDetail.appName, ignoreCase = true)
                        }
                        result
                    }
                }
                // Compares package names only, ignoring case.
                AppSortMethod.PACKAGE -> {
                    apps.sortedWith { left, right ->
                        var result = 0
                        if (left.appDetail != null && right.appDetail != null) result = left.appDetail.packageName.compareTo(right.appDetail.packageName, ignoreCase = true)
                        result
                    }
                }
            }
        }
    }

    /**
     * The permission test fetches each package's info with GET_PERMISSIONS and keeps the package
     * when requestedPermissions contains the permission string. A package that can no longer be
     * found is logged and left out.
     */
    suspend fun getApps(manager: PackageManager, includeSystem: Boolean, permission: PermissionDetail?): List<AdAppDetail> {
        return withContext(Dispatchers.IO) {
            val apps = ArrayList<AdAppDetail>()
            if (includeSystem) {
                // Flag 0 requests no extra data; the label and icon come from the ApplicationInfo.
                val installedApps = manager.getInstalledApplications(0)
                for (appInfo in installedApps) if (permission == null) {
                    apps.add(AdAppDetail(AppDetail(manager.getApplicationLabel(appInfo).toString(), appInfo.packageName, manager.getApplicationIcon(appInfo))))
                } else {
                    try {
                        manager.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS).apply {
                            if (requestedPermissions != null && requestedPermissions.contains(permission.permission)) apps.add(AdAppDetail(AppDetail(manager.getApplicationLabel(appInfo).toString(), appInfo.packageName, manager.getApplicationIcon(appInfo))))
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Without system apps, only activities that answer the launcher intent are listed,
                // one entry per activity, so a package with two launcher activities appears twice.
                val mainIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                val installedApps: List<ResolveInfo> = manager.queryIntentActivities(mainIntent, 0)
                for (resolveInfo in installedApps) if (permission == null) {
                    apps.add(AdAppDetail(AppDetail(resolveInfo.loadLabel(manager).toString(), resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.loadIcon(manager))))
                } else {
                    try {
                        manager.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_PERMISSIONS).apply {
                            if (requestedPermissions != null && requestedPermissions.contains(permission.permission)) apps.add(AdAppDetail(AppDetail(resolveInfo.loadLabel(manager).toString(), resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.loadIcon(manager))))
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            apps
        }
    }

    /**
     * Publishes the unsorted, unfiltered list with no ad slots and leaves includesSystemApps and
     * currentSortMethod unchanged.
     */
    fun getAppsForWidget(packageManager: PackageManager, includeSystem: Boolean) {
        viewModelScope.launch {
            val loadedApps = getApps(packageManager, includeSystem, null)
            apps.value = loadedApps
        }
    }

    // Inserts ad placeholders spread evenly through the list
    private fun populateAds(apps: List<AdAppDetail>, loadedAds: List<NativeAd>) : List<AdAppDetail> {
        val appsWithAds = apps.toMutableList()
        val shuffledAds = loadedAds.shuffled()
        // Example: 12 apps give 2 ads and spacing 12 / 3 = 4. Slots go in at index 4, then at 4 +
        // 5 = 9, landing after the 4th and 8th app; the +1 accounts for the slot already inserted.
        val spacing = apps.size.floorDiv(getNumOfAds(apps)+1)
        var startingIndex = spacing

        for (i in 0 until getNumOfAds(apps)) {
            // With fewer loaded ads than slots, the remaining slots get a null ad and stay
            // placeholders for the public populateAds.
            val ad = shuffledAds.getOrNull(i)
            appsWithAds.add(startingIndex, AdAppDetail(adInfo = ad))
            startingIndex += spacing + 1
        }

        return appsWithAds.toList()
    }

    /**
     * Without an argument it counts the published list, ad entries included, and a null list
     * counts as 0. Example: 25 entries give 3 ads, and 41 give 4.
     */
    fun getNumOfAds(appList: List<AdAppDetail>? = null): Int {
        val list = appList ?: apps.value
        var numOfAds = 0
        val appListSize = list?.size ?: 0

        when (appListSize) {
            in 0..4 -> numOfAds = 0
            in 5..9 -> numOfAds = 1
            in 10..24 -> numOfAds = 2
            in 25..40 -> numOfAds = 3
            else -> numOfAds = 4
        }

        return numOfAds
    }
}
