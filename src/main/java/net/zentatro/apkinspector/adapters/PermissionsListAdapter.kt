/*
 * Feeds a ListView with permission rows (name, package name, count) that can be searched by name
 * and fast-scrolled by first letter. PermissionFilter narrows the fixed dataSource into
 * filteredData. Its publish step stores the search term, rebuilds the section letters from the
 * rows now shown, and tells the list to redraw. getView draws each row with the matched term
 * highlighted. The letters are offered to the fast scroller only while the saved sort setting is
 * by name.
 */
package net.zentatro.apkinspector.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.details.PermissionCountDetail
import net.zentatro.apkinspector.enums.PermissionSortMethod

/**
 * The source list is fixed for the adapter's lifetime; only filteredData and sections change.
 */
class PermissionsListAdapter(val context: Context, private val dataSource: List<PermissionCountDetail>) : BaseAdapter(), SectionIndexer, Filterable {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * There is one upper-cased first letter per row shown, in their order; for example
     * "android.permission.CAMERA" gives "A". Every permissionName must be non-empty, or first()
     * throws.
     */
    private var sections: Array<String?> = sectionsOf(dataSource)

    // Filter.
    private var permissionFilter: PermissionFilter? = null

    // Filtered data.
    private var filteredData = dataSource


    /**
     * Creating the filter here means the cast in getView always finds a PermissionFilter.
     */
    init {
        // Init.
        filter
    }


    /**
     * Highlight string.
     */
    private fun highlightString(text: String, searchTerm: String?): SpannableString {
        // Matches ignore case and do not overlap. A null or empty term leaves the text plain, so
        // every row is unmarked until a search is published.
        return if (!searchTerm.isNullOrEmpty()) {
            // Variables.
            val spannableString = SpannableString(text)

            // Remove all already existing spans.
            val spans =
                spannableString.getSpans(0, spannableString.length, TextAppearanceSpan::class.java)
            for (span in spans) {
                spannableString.removeSpan(span)
            }

            // Color search term.
            var index: Int = spannableString.toString().indexOf(searchTerm, 0, true)
            val colorCitation = ContextCompat.getColorStateList(context, R.color.primary)
            // For example, "CAMERA_CAM" with the term "cam" gets spans over 0 to 3 and 7 to 10.
            while (index != -1) {
                val highlightSpan = TextAppearanceSpan(
                    null, Typeface.BOLD, -1,
                    colorCitation, null
                )
                spannableString.setSpan(
                    highlightSpan,
                    index,
                    index + searchTerm.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                index = spannableString.toString()
                    .indexOf(searchTerm, index + searchTerm.length, true)
            }

            // Return.
            spannableString
        } else {
            SpannableString(text)
        }
    }


    /**
     * The result has exactly one entry per row, in row order, and the section mapping below
     * depends on that.
     */
    private fun sectionsOf(rows: List<PermissionCountDetail>): Array<String?> =
        rows.map { Character.toUpperCase(it.permissionName.first()).toString() }.toTypedArray()

    override fun getCount(): Int {
        return filteredData.size
    }

    /**
     * Returns the filter.
     */
    override fun getFilter(): Filter {
        // Check if null.
        if (permissionFilter == null) {
            permissionFilter = PermissionFilter()
        }

        // Return.
        return permissionFilter!!
    }

    override fun getItem(position: Int): Any {
        return filteredData[position]
    }

    /**
     * The id is only the position, so ids are not stable across filtering.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Because each row is its own section, a section index and a row position are the same number,
     * and both methods simply return their argument.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return sectionIndex
    }

    override fun getSectionForPosition(position: Int): Int {
        return position
    }

    override fun getSections(): Array<String?> {
        // Get sort method.
        val prefs = context.getSharedPreferences("SavedData", Context.MODE_PRIVATE)
        // The stored int is used as an index into PermissionSortMethod's values, so it must be one
        // of their ordinals. If nothing is saved, COUNT applies and no letters are shown.
        val sortMethod = prefs.getInt("PermissionSortFunction", PermissionSortMethod.COUNT.ordinal)

        // Sections only apply when sorted by name.
        return if (PermissionSortMethod.values()[sortMethod] == PermissionSortMethod.NAME) {
            sections
        } else {
            arrayOf()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get data.
        val data = getItem(position) as PermissionCountDetail

        // Get view.
        val view: View
        val viewHolder: ViewHolder
        // A recycled convertView already carries its ViewHolder in its tag, so findViewById runs
        // only when a view is first inflated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.count_list_item, parent, false)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // Install data.
        viewHolder.permissionName.text =
            highlightString(data.permissionName, (filter as PermissionFilter).searchTerm)
        // The package name is highlighted with the same term, even though the filter matches on
        // the permission name alone.
        viewHolder.permissionPackageName.text =
            highlightString(data.permissionPackageName, (filter as PermissionFilter).searchTerm)
        viewHolder.count.text = data.count.toString()

        // Return view.
        return view
    }


    /**
     * View holder.
     */
    inner class ViewHolder(view: View) {
        // Layout items.
        val permissionName: TextView = view.findViewById(R.id.item_name)
        val permissionPackageName: TextView = view.findViewById(R.id.item_subtitle)
        val count: TextView = view.findViewById(R.id.item_count)
    }


    /**
     * Permission filter.
     */
    inner class PermissionFilter : Filter() {
        // search term.
        var searchTerm: String? = null

        // Perform filtering.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Variables.
            val result = FilterResults()

            // Check if anything to search.
            if (constraint != null && constraint.isNotEmpty()) {
                // Search.
                val filtered = ArrayList<PermissionCountDetail>()
                // Only the permission name is searched, ignoring case; a row whose package name
                // alone matches is left out.
                for (data in dataSource) {
                    if (data.permissionName.contains(constraint, true)) {
                        filtered.add(data)
                    }
                }

                // Set results.
                result.count = filtered.size
                result.values = filtered
            } else {
                // Return all.
                result.count = dataSource.size
                // With no constraint, every source row is returned and shown.
                result.values = dataSource
            }
            return result
        }

        // Publish results.
        @Suppress("UNCHECKED_CAST", "unchecked_cast")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Set search term.
            searchTerm = constraint.toString()

            // Set filtered data.
            if (results?.values != null) {
                // filterIsInstance keeps only PermissionCountDetail elements. The sections are
                // rebuilt before notifyDataSetChanged so the fast scroller reads letters that line
                // up with the new rows.
                val castedList = (results.values as List<*>).filterIsInstance<PermissionCountDetail>()
                filteredData = castedList.toMutableList()
                // The fast-scroll letters follow the rows shown.
                sections = sectionsOf(filteredData)
                notifyDataSetChanged()
            }
        }
    }
}
