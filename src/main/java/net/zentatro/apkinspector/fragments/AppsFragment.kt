/*
 * Shows a list of installed apps, or the apps tied to one permission when a "Permission" argument
 * is present, in a RecyclerView with native ad rows mixed in, plus search, sorting and
 * swipe-to-refresh. onViewCreated reads the arguments, wires the views, observes the
 * activity-scoped AppsViewModel's apps LiveData and calls refresh, which asks the view model to
 * load. Each emission the observer accepts goes to loadListView, which builds a fresh
 * AppsListAdapter and then calls insertAds to splice ads in through populateAds. The ignoreUpdate
 * flag is shared between insertAds, startRefresh and the observer so that the emission caused by
 * adding ads does not rebuild the adapter again. startRefresh and stopRefresh bracket each load by
 * disabling and re-enabling the bottom navigation and the list.
 */
package net.zentatro.apkinspector.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent

import net.zentatro.apkinspector.AppActivity
import net.zentatro.apkinspector.MainActivity
import net.zentatro.apkinspector.PermissionAppsActivity
import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.adapters.AppsListAdapter
import net.zentatro.apkinspector.details.AdAppDetail
import net.zentatro.apkinspector.details.PermissionDetail
import net.zentatro.apkinspector.enums.AppSortMethod
import net.zentatro.apkinspector.models.AppsViewModel

class AppsFragment : Fragment() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var appListView: RecyclerView
    private lateinit var infoBar: TextView
    private lateinit var manager: PackageManager
    /**
     * Accepts an emission only when the view is RESUMED and ignoreUpdate is false; any other
     * emission is dropped and clears the flag, so one suppression covers one emission.
     */
    private lateinit var appsObserver: Observer<List<AdAppDetail>>

    /**
     * Scoped to the host activity, so the loaded list and the ad bookkeeping outlive this
     * fragment's view and are shared with anything else in the same activity.
     */
    private val viewModel: AppsViewModel by activityViewModels()

    /**
     * Null means the plain all-apps mode; non-null switches the title, the click extras, ad
     * loading, the menu resource and the scroll-state key to permission mode.
     */
    private var permission: PermissionDetail? = null

    /**
     * Set before ads change the data so the observer skips the resulting emission; startRefresh
     * clears it so a real reload always gets through.
     */
    private var ignoreUpdate: Boolean = false

    /**
     * Holds the ads from the last MainActivity request; in permission mode nothing assigns it, so
     * it stays an empty list. It is also passed to loadApps on every refresh.
     */
    private var requestedAds: List<NativeAd> = ArrayList()

    // Intent Extras
    private var sourceAppName: String? = null
    /**
     * Both must be non-null for Up to return to the AppActivity this list was opened from.
     */
    private var sourcePackageName: String? = null

    /**
     * Merges requestedAds into the view model's list and tells the adapter exactly which rows
     * changed or vanished, instead of rebuilding it.
     */
    private fun insertAds() {
        ignoreUpdate = true // data is going to update one way or the other
        // First list holds rows that now show an ad, second holds ad rows that are removed; if
        // both are empty nothing is notified.
        val (adPositions, invalidAdPositions) = viewModel.populateAds(requestedAds)
        // there is data to update
        if ((adPositions.isNotEmpty() || invalidAdPositions.isNotEmpty()) && viewModel.apps.value != null) {
            // NOTE Must update dataset to reflect what AppsListAdapter has
            (appListView.adapter as AppsListAdapter).updateData(viewModel.apps.value!!)

            // Each notify may trigger a LiveData emission, so the flag is set again before every
            // call.
            for (adPosition in adPositions) {
                ignoreUpdate = true
                (appListView.adapter as AppsListAdapter).notifyItemChanged(adPosition)
            }
            for (invalidAdPosition in invalidAdPositions) {
                ignoreUpdate = true
                (appListView.adapter as AppsListAdapter).notifyItemRemoved(invalidAdPosition)
            }
        }
    }

    /**
     * Rebuilds the adapter from list, updates the count bar, starts ad loading and restores a
     * saved scroll position; listScrollState names the argument key that holds that position.
     */
    private fun loadListView(list: List<AdAppDetail>, listScrollState: String) {
        // Ad rows have no appDetail, so they are not counted; 12 rows with 2 ads gives 10.
        val numOfApps = list.filter { it.appDetail != null }.size

        infoBar.text = this.requireActivity().resources.getQuantityString(
                R.plurals.num_apps,
                numOfApps, numOfApps)

        // NOTE Analytics
        firebaseAnalytics.setUserProperty("num_of_apps", numOfApps.toString())

        // The click handler opens AppActivity and passes the list's scroll state along so
        // returning can restore the position; a null app (an ad row) opens nothing.
        val appsListAdapter = AppsListAdapter(requireContext(), list) { app ->
            if (app != null) {
                val intent = Intent(requireActivity(), AppActivity::class.java)
                // Permission mode sends the permission and the app under "Source…" keys, and
                // forwards the outer permission list's scroll state it received, so the chain can
                // be walked back.
                if (permission == null) {
                    intent.putExtra("AppName", app.appName)
                    intent.putExtra("PackageName", app.packageName)
                    intent.putExtra("ListScrollState", appListView.layoutManager?.onSaveInstanceState())
                } else {
                    intent.putExtra("SourcePermission", permission)
                    intent.putExtra("SourceAppName", app.appName)
                    intent.putExtra("SourcePackageName", app.packageName)
                    intent.putExtra("PermissionListScrollState", arguments?.getParcelable<Parcelable>("PermissionListScrollState"))
                    intent.putExtra("PermissionAppsListScrollState", appListView.layoutManager?.onSaveInstanceState())
                }
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP // reverses stack creation. now when user presses up or back, the previous activity in the INLINE stack will be shown, instead of creating a new activity on top of the stack
                // Tells the receiving activity which screen started it.
                intent.putExtra("CallingActivity", requireActivity().javaClass.name)
                startActivity(intent)
            }
        }

        appListView.adapter = appsListAdapter

        // Ads are fetched only in all-apps mode; insertAds runs when MainActivity delivers them.
        // Casting activity to MainActivity here relies on that mode being hosted there.
        if (permission == null) {
            // Load Ads
            (activity as MainActivity).requestAds(viewModel.getNumOfAds()) { nativeAds ->
                requestedAds = nativeAds
                insertAds()
            }
        } else {
            // Permission mode still runs insertAds with the empty ad list, which can mark stale ad
            // rows for removal.
            insertAds()
        }

        // Load list view scroll state
        val scrollState = arguments?.getParcelable<Parcelable?>(listScrollState)
        // The saved position is applied once and then cleared, so later reloads such as swipe
        // refresh keep the current position instead of jumping back.
        if (scrollState != null) {
            appListView.layoutManager?.onRestoreInstanceState(scrollState)

            // reset listScrollState so it isn't used again
            arguments?.putParcelable(listScrollState, null)
        }
    }

    /**
     * Reads the stored sort order and the system-app option, then asks the view model to reload;
     * fromSwipeDown is handed through unchanged.
     */
    private fun refresh(fromSwipeDown: Boolean) {
        startRefresh()

        val sharedPreferences = requireActivity().getSharedPreferences("SavedData", Context.MODE_PRIVATE)
        // Stored as an enum ordinal and turned back with values()[...], so the saved number must
        // be a valid index.
        val appSortFunction = sharedPreferences.getInt("AppSortFunction", AppSortMethod.APP.ordinal)
        val includeSystem = sharedPreferences.getBoolean("IncludeSystem", false)

        viewModel.loadApps(
                requireActivity().packageManager,
                AppSortMethod.values()[appSortFunction],
                includeSystem,
                permission,
                fromSwipeDown,
                requestedAds)
    }

    /**
     * Blocks navigation and list touches while a load runs; only a MainActivity host has a bottom
     * bar to disable.
     */
    private fun startRefresh() {
        // NOTE Disabled during loading screen
        if (activity is MainActivity) {
            val bottomNavigationMenu = (activity as MainActivity).bottomBar.menu
            val numOfItems = bottomNavigationMenu.size()
            if (numOfItems > 0) {
                for (i in 0 until numOfItems) {
                    bottomNavigationMenu.getItem(i).isEnabled = false
                }
            }
        }

        // Cleared so the next emission, the result of this load, is always accepted by the
        // observer.
        ignoreUpdate = false
        swipeRefreshLayout.isRefreshing = true
        appListView.isEnabled = false
    }

    /**
     * Undoes startRefresh; it is called after a list loads and from onStop.
     */
    private fun stopRefresh() {
        // NOTE Enable after loading screen
        if (activity is MainActivity) {
            val bottomNavigationMenu = (activity as MainActivity).bottomBar.menu
            val numOfItems = bottomNavigationMenu.size()
            if (numOfItems > 0) {
                for (i in 0 until numOfItems) {
                    bottomNavigationMenu.getItem(i).isEnabled = true
                }
            }
        }

        swipeRefreshLayout.isRefreshing = false
        appListView.isEnabled = true
    }

    /**
     * The permission menu has action_info where the apps menu has action_sort, so the second item
     * is looked up under both ids.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (activity is PermissionAppsActivity) {
            inflater.inflate(R.menu.permission_apps_search_menu, menu)
        } else {
            inflater.inflate(R.menu.apps_search_menu, menu)
        }

        val searchItem = menu.findItem(R.id.action_search)

        var appsSearchInfoItem = menu.findItem(R.id.action_sort)
        if (appsSearchInfoItem == null) {
            appsSearchInfoItem = menu.findItem(R.id.action_info)
        }

        val searchView = searchItem.actionView as SearchView
        // Lets the expanded search field take the whole toolbar width.
        searchView.maxWidth = Int.MAX_VALUE

        // Expanding is refused while there is no adapter or a load runs; while expanded, the sort
        // or info item and the bottom bar are hidden and swipe refresh is off, and collapsing
        // restores all three.
        searchItem.setOnActionExpandListener(object: MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {

                if (appListView.adapter == null) {
                    return false
                } else if (swipeRefreshLayout.isRefreshing) {
                    return false
                }

                appsSearchInfoItem.isVisible = false

                // Hide bottom nav bar
                if (activity is MainActivity) {
                    (activity as MainActivity).bottomBar.visibility = View.GONE
                }

                swipeRefreshLayout.isEnabled = false

                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                appsSearchInfoItem.isVisible = true

                // Show bottom nav bar
                if (activity is MainActivity) {
                    (activity as MainActivity).bottomBar.visibility = View.VISIBLE
                }

                swipeRefreshLayout.isEnabled = true

                return true
            }
        })

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Filtering already happened as the user typed, so submitting only hides the keyboard
            // and logs the term.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()

                if (query != null) {
                    // NOTE Analytics
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT) {
                        param(FirebaseAnalytics.Param.SEARCH_TERM, query)
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, "Search Apps Button")
                    }
                }

                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // Filters the current adapter on each keystroke; the callback's result count
                // replaces the number in the info bar.
                val filter = (appListView.adapter as AppsListAdapter).filter
                filter.filter(query) { resultCount ->
                    infoBar.text = requireActivity().resources.getQuantityString(
                            R.plurals.num_apps,
                            resultCount, resultCount)
                }
                return true
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_apps, container, false)
    }

    /**
     * Every branch returns true, including ids this method does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                when {
                    // A list opened from an app page navigates Up back to that app, carrying its
                    // saved list scroll state.
                    sourceAppName != null && sourcePackageName != null -> {
                        val intent = Intent(requireContext(), AppActivity::class.java)
                        intent.putExtra("AppName", sourceAppName)
                        intent.putExtra("PackageName", sourcePackageName)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("CallingActivity", requireActivity().javaClass.name)
                        intent.putExtra("ListScrollState", arguments?.getParcelable<Parcelable?>("ListScrollState"))
                        startActivity(intent)
                    }
                    else -> {
                        // Otherwise Up returns to MainActivity with the scroll state of the
                        // permission list.
                        val intent = Intent(requireContext(), MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("CallingActivity", requireActivity().javaClass.name)
                        intent.putExtra("PermissionListScrollState", arguments?.getParcelable<Parcelable?>("PermissionListScrollState"))
                        startActivity(intent)
                    }
                }
                return true
            }
            // Ignored while no list exists or a load runs. Only the first two AppSortMethod values
            // are offered, and the chosen index is written as the ordinal. The edit is applied
            // only on OK, which then reloads; dismissing the dialog discards it.
            R.id.action_sort -> {
                if (appListView.adapter != null && !swipeRefreshLayout.isRefreshing) {
                    val sharedPreferences = requireActivity()
                            .getSharedPreferences("SavedData", Context.MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = sharedPreferences.edit()

                    // NOTE Sort App Method
                    if (!requireActivity().isFinishing) {
                        AlertDialog.Builder(requireContext())
                                .setTitle("Sort Apps")
                                .setSingleChoiceItems(Array(2) { "By " + AppSortMethod.values()[it] },
                                        sharedPreferences.getInt("AppSortFunction", AppSortMethod.APP.ordinal)) { _, which -> editor.putInt("AppSortFunction", which) }
                                .setPositiveButton("OK") { _, _ ->
                                    editor.apply()
                                    refresh(false)
                                }
                                .create()
                                .show()
                    }
                }
                return true
            }
            R.id.action_info -> {
                // Builds a dialog with the permission's full name and its system description.
                if (permission != null) {
                    // Get permission description
                    var permissionDescription = ""
                    try {
                        // getPermissionInfo throws NameNotFoundException for an unknown permission
                        // name; a null description also falls back to "No Description".
                        val permissionInfo = manager.getPermissionInfo(permission!!.permission, PackageManager.GET_META_DATA)
                        permissionDescription = permissionInfo.loadDescription(manager)?.toString()
                                ?: "No Description"
                    } catch (e: PackageManager.NameNotFoundException) {
                        // The description is still empty when the lookup threw, so the fallback is
                        // set here as well.
                        if (permissionDescription == "") {
                            permissionDescription = "No Description"
                        }
                    }

                    val permissionInfoMessage = SpannableStringBuilder()
                    // Only the labels are underlined; the span covers just the appended label
                    // text.
                    permissionInfoMessage.append("Full Name:", UnderlineSpan(), 0).append('\n')
                    permissionInfoMessage.append(permission!!.permission).append('\n').append('\n')
                    permissionInfoMessage.append("Description:", UnderlineSpan(), 0).append('\n')
                    permissionInfoMessage.append(permissionDescription)

                    // Skips showing a dialog while the host activity is finishing.
                    if (!requireActivity().isFinishing) {
                        val infoDialog = AlertDialog.Builder(requireContext())
                                .setTitle("Permission Info")
                                .setMessage(permissionInfoMessage)
                                .create()
                        infoDialog.show()
                    }
                }
                return true
            }
        }
        return true
    }

    /**
     * Re-enables the bottom bar and the list so they are not left disabled if the fragment stops
     * during a load.
     */
    override fun onStop() {
        stopRefresh()

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())

        // Keys match the extras set by the click handler, so a list opened from a permission gets
        // its permission and source app here.
        permission = arguments?.getParcelable("Permission")

        sourceAppName = arguments?.getString("SourceAppName")
        sourcePackageName = arguments?.getString("SourcePackageName")

        appListView = view.findViewById(R.id.appList)
        swipeRefreshLayout = view.findViewById(R.id.swipeLayout)
        infoBar = view.findViewById(R.id.numOfApps)

        manager = requireActivity().packageManager

        val toolbar: Toolbar = view.findViewById(R.id.apps_toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)

        // Permission mode shows the permission name and an Up arrow, which onOptionsItemSelected
        // handles as android.R.id.home.
        if (permission != null) {
            (requireActivity() as AppCompatActivity).supportActionBar?.title = permission?.permissionName
            (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayUseLogoEnabled(true)
            (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(true)
        }

        // set up swipe to refresh
        swipeRefreshLayout.setColorSchemeColors(
                Color.rgb(63, 81, 181),
                Color.rgb(81, 181, 63),
                Color.rgb(181, 63, 81))
        // Swipe reloads with fromSwipeDown set.
        swipeRefreshLayout.setOnRefreshListener {
            refresh(true)
        }

        // set up apps list
        val layoutManager = LinearLayoutManager(requireContext())
        appListView.setHasFixedSize(true)
        appListView.layoutManager = layoutManager
        appListView.addItemDecoration(DividerItemDecoration(appListView.context, layoutManager.orientation))
        // Swipe refresh is enabled only while the first row is fully visible, so pulling down
        // mid-list scrolls instead of reloading. The check is skipped while the bottom bar is
        // hidden during search, which keeps swipe disabled then.
        appListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (activity is MainActivity) {
                    if ((activity as MainActivity).bottomBar.visibility != View.VISIBLE) {
                        return
                    }
                }

                swipeRefreshLayout.isEnabled = (appListView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0
            }
        })

        // populate apps list
        appsObserver = Observer { newAppsList ->
            // NOTE Check if view lifecycle owner is in resume state before updating UI
            if (viewLifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED && !ignoreUpdate) {
                // reset ignoreUpdate
                ignoreUpdate = false
                // Chooses which argument key holds the scroll state to restore, matching the
                // extras the click handler sends for each mode.
                val listScrollState = if (permission == null) {
                    "ListScrollState"
                } else {
                    "PermissionAppsListScrollState"
                }
                loadListView(newAppsList, listScrollState)
                // The list is shown, so the loading state started by refresh ends here.
                stopRefresh()
            } else {
                // Also reached when the view is not RESUMED, so an emission missed in the
                // background leaves the old list shown until the next refresh.
                ignoreUpdate = false
            }
        }
        // one observer per Lifecycle.Owner
        viewModel.apps.removeObservers(viewLifecycleOwner)
        // Old observers for this owner are removed first so a recreated view does not handle each
        // emission twice; a first load is then started.
        viewModel.apps.observe(viewLifecycleOwner, appsObserver)

        // trigger load
        refresh(false)
    }

    /**
     * Creates the fragment with its arguments, which may carry keys such as "Permission",
     * "SourceAppName", "SourcePackageName" and the scroll states.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param bundle The arguments bundle.
         * @return A new instance of fragment AppsFragment.
         */
        @JvmStatic
        fun newInstance(bundle: Bundle) : AppsFragment = AppsFragment().apply {
                arguments = bundle
        }
    }
}
