/*
 * Shows the installed-app permission entries held by a shared view model as a list that the user
 * can sort, search, pull to refresh and tap to open PermissionAppsActivity for one permission.
 * onViewCreated wires up the views, observes viewModel.permissions and calls refresh, which reads
 * the sort method and the system flag from the "SavedData" preferences and asks the view model to
 * load. Each emitted list goes through loadListView and then stopRefresh, which undoes what
 * startRefresh disabled. A scroll position given to newInstance travels in the arguments and is
 * restored once, on the first load.
 */
package net.zentatro.apkinspector.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder

import net.zentatro.apkinspector.MainActivity
import net.zentatro.apkinspector.PermissionAppsActivity
import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.adapters.PermissionsListAdapter
import net.zentatro.apkinspector.details.PermissionCountDetail
import net.zentatro.apkinspector.details.PermissionDetail
import net.zentatro.apkinspector.enums.PermissionSortMethod
import net.zentatro.apkinspector.models.PermissionsViewModel

/**
 * Casts its host to AppCompatActivity and MainActivity, so it can only be hosted by MainActivity.
 */
class PermissionsFragment : Fragment() {
    lateinit var permissionListView: ListView
    lateinit var infoBar: TextView
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Scoped to the host activity, so the loaded list outlives this fragment's view and is shared
     * with anything else using the same activity.
     */
    private val viewModel: PermissionsViewModel by activityViewModels()
    private lateinit var manager: PackageManager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        // save reference to permission list view for later use
        permissionListView = rootView.findViewById<ListView>(R.id.permissionList)
        swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        infoBar = rootView.findViewById<TextView>(R.id.numOfPermissions)
        manager = requireActivity().packageManager
        // use the fragment's toolbar as the action bar so the options menu is shown
        val myToolbar = rootView.findViewById<Toolbar>(R.id.permissions_toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(myToolbar)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
        swipeRefreshLayout.setColorSchemeColors(
            Color.rgb(63, 81, 181),
            Color.rgb(81, 181, 63),
            Color.rgb(181, 63, 81))
        // A user swipe passes true for bypassListCheck, while the first load and re-sorting pass
        // false.
        swipeRefreshLayout.setOnRefreshListener { refresh(true) }
       permissionListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The first child's top goes negative once the list is scrolled partly past it.
                // For example, item 0 with top -12 disables the swipe, so the pull gesture scrolls
                // the list back up instead of starting a refresh.
                val topRowVerticalPosition = if (permissionListView.childCount == 0) 0 else permissionListView.getChildAt(0).top
                // Only acts while the bottom bar is visible; expanding search hides it and turns
                // swiping off, and this check stops scrolling from turning swiping back on.
                if ((activity as MainActivity).bottomBar.visibility == View.VISIBLE) {
                    swipeRefreshLayout.isEnabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0
                }
            }
        })
        // Drops any observers already registered for this view owner so each emission is handled
        // once.
        viewModel.permissions.removeObservers(viewLifecycleOwner)
        viewModel.permissions.observe(viewLifecycleOwner) { permissions ->
            if (viewLifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
                loadListView(permissions, arguments?.getParcelable("PermissionListScrollState"))
                stopRefresh()
            }
        }
        refresh(false)
    }

    private fun loadListView(permissions: List<PermissionCountDetail>, startScrollState: Parcelable?) {
        // Entries with blank names are dropped before counting; 10 entries with 2 blank show a
        // count of 8, and 8 is also sent to analytics.
        val filteredPermissions = permissions.filter { permission -> permission.permissionName.isNotBlank() }
        infoBar.text = requireActivity().resources.getQuantityString(R.plurals.num_permissions, filteredPermissions.size, filteredPermissions.size)
        firebaseAnalytics.setUserProperty("num_of_permissions", filteredPermissions.size.toString())
        // A new adapter is built for every emission, replacing the previous one along with any
        // search filter applied to it.
        val permissionsListAdapter = PermissionsListAdapter(requireContext(), filteredPermissions)
        permissionListView.adapter = permissionsListAdapter
        permissionsListAdapter.notifyDataSetChanged()
        permissionListView.setOnItemClickListener { _, _, position, _ ->
            val permission = permissionListView.adapter.getItem(position) as PermissionCountDetail
            val permissionToView = PermissionDetail(permission.permission, false)
            val intent = Intent(requireContext(), PermissionAppsActivity::class.java)
            intent.putExtra("Permission", permissionToView)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("CallingActivity", requireActivity().javaClass.name)
            // Sends the current list position and the calling activity's class name along with the
            // permission.
            intent.putExtra("PermissionListScrollState", permissionListView.onSaveInstanceState())
            startActivity(intent)
        }
        if (startScrollState != null) {
            permissionListView.onRestoreInstanceState(startScrollState)
            // Clear the saved scroll state from the arguments so it is only restored once
            arguments?.remove("PermissionListScrollState")
        }

    }
    private fun refresh(bypassListCheck: Boolean) {
        startRefresh()
        val sharedPreferences = requireActivity().getSharedPreferences("SavedData", Context.MODE_PRIVATE)
        // The sort method is stored as an enum ordinal and defaults to COUNT.
        val sortFunction = sharedPreferences.getInt("PermissionSortFunction", PermissionSortMethod.COUNT.ordinal)
        val includeSystem = sharedPreferences.getBoolean("IncludeSystem", false)
        val pm = requireActivity().packageManager
        viewModel.loadPermissions(pm, PermissionSortMethod.values()[sortFunction], includeSystem, bypassListCheck)
    }

    /**
     * Disables every bottom-bar item while loading so the user cannot switch tabs mid-load;
     * stopRefresh re-enables them.
     */
    private fun startRefresh() {
        val navMenu = (activity as MainActivity).bottomBar.menu
        for (i in 0 until navMenu.size()) {
            navMenu.getItem(i).isEnabled = false
        }
        swipeRefreshLayout.isRefreshing = true
        permissionListView.isEnabled = false
    }

    private fun stopRefresh() {
        val navMenu = (activity as MainActivity).bottomBar.menu
        for (i in 0 until navMenu.size()) {
            navMenu.getItem(i).isEnabled = true
        }
        swipeRefreshLayout.isRefreshing = false
        permissionListView.isEnabled = true
    }

    override fun onStop() {
        // Re-enables navigation if the fragment stops before a load finishes, so the bottom bar is
        // not left disabled.
        stopRefresh()
        super.onStop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Sorting is offered only once a list is loaded and no refresh is running.
            R.id.action_sort -> if (permissionListView.adapter != null) {
                if (!swipeRefreshLayout.isRefreshing) {
                    val sharedPreferences = requireActivity().getSharedPreferences("SavedData", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    if (!requireActivity().isFinishing) {
                        // Only the first two sort methods are listed; index i equals the ordinal
                        // that is stored and then read back in refresh.
                        val sortOptions = Array(2) { i -> "By ${PermissionSortMethod.values()[i]}" }
                        val alertDialog = AlertDialog.Builder(requireContext())
                            .setTitle("Sort Permissions")
                            .setSingleChoiceItems(sortOptions, sharedPreferences.getInt("PermissionSortFunction", PermissionSortMethod.COUNT.ordinal)) { _, which: Int ->
                                editor.putInt("PermissionSortFunction", which)
                            }
                            .setPositiveButton("OK") { _, _ ->
                                editor.apply()
                                refresh(false)
                            }.create()
                        alertDialog.show()
                    }
                }
            }
            else -> {}
        }
        // Reports every menu item as handled, including ones this fragment does not act on.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.permissions_search_menu, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        // Lets the expanded search field take the full toolbar width.
        searchView.maxWidth = Int.MAX_VALUE
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                (activity as MainActivity).bottomBar.visibility = View.VISIBLE
                swipeRefreshLayout.isEnabled = true
                return true
            }

            // Refuses to expand, by returning false, until a list exists and no refresh is
            // running. While search is open, the bottom bar is hidden and pull-to-refresh is off;
            // collapsing restores both.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                if (permissionListView.adapter != null) {
                    if (!swipeRefreshLayout.isRefreshing) {
                        (activity as MainActivity).bottomBar.visibility = View.GONE
                        swipeRefreshLayout.isEnabled = false
                        return true
                    }
                }
                return false
            }
        })
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting only logs the query to analytics; the filtering itself happens on each
            // text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()
                if (query != null) {
                    val bundle = ParametersBuilder().apply {
                        param(FirebaseAnalytics.Param.SEARCH_TERM, query)
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, "Search Permissions Button")
                    }
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle.bundle)
                }
                return true
            }

            // Filters the adapter on every keystroke, and the listener receives the number of
            // matching entries to show in the info bar. The cast relies on an adapter being set,
            // which expansion already requires.
            override fun onQueryTextChange(s: String): Boolean {
                (permissionListView.adapter as PermissionsListAdapter)
                    .filter
                    .filter(s) { size: Int ->
                        infoBar.text =
                            requireActivity().resources.getQuantityString(R.plurals.num_permissions, size, size)
                    }
                return true
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        @JvmStatic
        fun newInstance(permissionListScrollState: Parcelable?): PermissionsFragment {
            val fragment = PermissionsFragment()
            val args = Bundle()
            args.putParcelable("PermissionListScrollState", permissionListScrollState)
            fragment.arguments = args
            return fragment
        }
    }
}
