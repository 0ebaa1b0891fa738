/*
 * Shows a searchable list that mixes installed apps, native ad rows and placeholder rows, and
 * reports taps on any row as its app entry. The full list lives in dataSource, while the rows on
 * screen come from filteredData, which only AppFilter rewrites. AppFilter works out its results
 * off the main thread and publishes them on it. Each publish stores the search term, which
 * onBindViewHolder then passes to highlightString to mark matches in the app name and package
 * name. updateData swaps in a new source list and runs the current search again.
 */
package net.zentatro.apkinspector.adapters

import android.graphics.Typeface
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAdView

import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.details.AdAppDetail
import net.zentatro.apkinspector.details.AppDetail

/**
 * Rows that have neither an appDetail nor an adInfo are drawn as ad placeholders.
 */
class AppsListAdapter(
    val context: Context,
    private var dataSource: List<AdAppDetail>,
    private val onItemClicked: (AppDetail?) -> Unit
) : RecyclerView.Adapter<AppsListAdapter.ViewHolder>(), Filterable {
    // Filtered data.
    private var filteredData = dataSource

    // Filter.
    private var appFilter: AppFilter? = null

    /**
     * Calling getFilter here creates appFilter at once, so onBindViewHolder and updateData can
     * read its search term before any search has run.
     */
    init {
        // Init.
        filter
    }


    /**
     * Highlight string.
     */
    private fun highlightString(text: String, searchTerm: String?): SpannableString {
        // The match ignores case and covers every occurrence without overlap; with a null or empty
        // term, the text comes back with no spans.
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
            // For example, "Camera" with the term "cam" gets a span over 0 to 3, and the next
            // search starts at 3 and finds nothing; "aaa" with "aa" is marked only at 0.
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
     * The filter is created once and kept, so its searchTerm survives across searches.
     */
    override fun getFilter(): Filter {
        // Check if null.
        if (appFilter == null) {
            appFilter = AppFilter()
        }

        // Return.
        return appFilter!!
    }

    override fun getItemCount(): Int {
        return filteredData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get data.
        val data = filteredData[position]

        // Check if app or ad item.
        if (data.appDetail != null) {
            // Set invisibles.
            holder.appItem.visibility = View.VISIBLE
            // Holders are recycled across all three row kinds, so every branch sets all three
            // visibilities; otherwise a reused holder could still show the last row's layout.
            holder.adItem.visibility = View.GONE
            holder.adPlaceholderItem.visibility = View.GONE

            // Set data.
            holder.appIcon.setImageDrawable(data.appDetail.icon)
            // The term is the one from the last publish, so the marks match the rows that are
            // shown.
            holder.appName.text = highlightString(data.appDetail.appName, appFilter?.searchTerm)
            holder.packageName.text = highlightString(data.appDetail.packageName, appFilter?.searchTerm)
        } else if (data.adInfo != null) {
            // Set invisibles.
            holder.appItem.visibility = View.GONE
            // The icon falls back to the ad's first image when the ad has no icon. The asset views
            // are registered with the NativeAdView before setNativeAd hands the ad over.
            holder.adItem.visibility = View.VISIBLE
            holder.adPlaceholderItem.visibility = View.GONE

            // Set data.
            holder.adIcon.setImageDrawable(
                data.adInfo!!.icon?.drawable ?: data.adInfo!!.images.getOrNull(0)?.drawable
            )
            holder.adHeader.text = data.adInfo!!.headline
            holder.adBody.text = data.adInfo!!.body

            // Set view ids for ad view.
            holder.adItem.iconView = holder.adIcon
            holder.adItem.headlineView = holder.adHeader
            holder.adItem.bodyView = holder.adBody

            // Set native ad.
            holder.adItem.setNativeAd(data.adInfo!!)
        } else {
            // Set invisibles.
            holder.appItem.visibility = View.GONE
            holder.adItem.visibility = View.GONE
            // A row with neither an app nor an ad shows only the placeholder layout.
            holder.adPlaceholderItem.visibility = View.VISIBLE
        }
    }

    /**
     * Clicks are turned into the appDetail at that position in filteredData, so ad rows and
     * placeholder rows pass null to onItemClicked.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate layout.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.app_list_item, parent, false)

        // Return.
        return ViewHolder(view) { pos -> onItemClicked(filteredData[pos].appDetail) }
    }

    /**
     * Update list.
     */
    fun updateData(data: List<AdAppDetail>) {
        // Filtering runs asynchronously, so filteredData and the display change only when
        // publishResults runs later.
        dataSource = data
        (filter as AppFilter).filter((filter as AppFilter).searchTerm)
    }


    /**
     * View holder.
     */
    class ViewHolder(view: View, private val onItemClicked: (position: Int) -> Unit) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        // Get layout items.
        val appItem: LinearLayout = view.findViewById(R.id.app_item)
        val appIcon: ImageView = view.findViewById(R.id.item_app_icon)
        val appName: TextView = view.findViewById(R.id.item_app_name)
        val packageName: TextView = view.findViewById(R.id.item_package_name)
        val adItem: NativeAdView = view.findViewById(R.id.ad_item)
        val adIcon: ImageView = view.findViewById(R.id.item_ad_icon)
        val adHeader: TextView = view.findViewById(R.id.item_ad_header)
        val adBody: TextView = view.findViewById(R.id.item_ad_body)
        val adPlaceholderItem: LinearLayout = view.findViewById(R.id.ad_placeholder_item)

        // Add listener.
        init {
            // The inflated item has no parent yet, so rootView is the item view itself, and a tap
            // anywhere on the row reaches onClick.
            view.rootView.setOnClickListener(this)
        }

        // Implement onClick.
        override fun onClick(view: View) {
            // No position while the list changes before its next layout: the tap is dropped.
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
        }
    }


    /**
     * Filter class.
     */
    inner class AppFilter : Filter() {
        // search term.
        var searchTerm: String? = null
        // Perform filtering.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Variables.
            val result = FilterResults()

            // List containing only actual app details, no ad items.
            val appDetailList = dataSource.filter { it.appDetail != null }

            // Check if anything to search.
            if (constraint != null && constraint.isNotEmpty()) {
                // Search.
                val filtered = ArrayList<AdAppDetail>()
                // A row is kept when the constraint appears in either the app name or the package
                // name, ignoring case; for example, "maps" matches the package "com.example.maps".
                for (data in appDetailList) {
                    if (data.appDetail!!.appName.contains(
                            constraint,
                            true
                        ) || data.appDetail.packageName.contains(
                            constraint,
                            true
                        )
                    ) {
                        filtered.add(data)
                    }
                }

                // Set results.
                result.count = filtered.size
                result.values = filtered
            } else {
                // Return all.
                result.count = appDetailList.size
                // With no constraint, the whole source list is returned, so ad rows and
                // placeholders come back; a search result never contains them.
                result.values = dataSource
            }
            return result
        }

        // Publish results.
        @Suppress("UNCHECKED_CAST", "unchecked_cast")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Set search term.
            searchTerm = constraint?.toString()

            // Set filtered data.
            if (results?.values != null) {
                // filterIsInstance drops any element that is not an AdAppDetail.
                // notifyDataSetChanged is used because any row may have changed.
                val castedList = (results.values as List<*>).filterIsInstance<AdAppDetail>()
                filteredData = castedList.toMutableList()
                notifyDataSetChanged()
            }
        }
    }
}
