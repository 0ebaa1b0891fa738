/*
 * Binds a list of ActivityDetail entries to list rows, one simple_list_item per entry. Each row
 * shows the activity name and, when intent filters exist, a pluralised count beneath it. Rows are
 * recycled through convertView, and a ViewHolder kept in the view tag saves repeating the view
 * lookups.
 */
package net.zentatro.apkinspector.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.details.ActivityDetail

/**
 * context is kept because getView needs its resources for plural strings.
 */
class AppActivityListAdapter(val context: Context, private val items: List<ActivityDetail>) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The id is just the position, so it changes if the list's order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as ActivityDetail

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.simple_list_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // The tag is set whenever a row is inflated, so a row recycled from this adapter
            // always carries a ViewHolder.
            holder = convertView.tag as ViewHolder
        }

        holder.item.text = item.name

        // A null list hides the subtitle. An empty list still shows a count of 0. The size is
        // passed twice: once to select the plural form and once as the format argument.
        if (item.intents != null) {
            holder.subtitle.text = context.resources.getQuantityString(R.plurals.num_intent_filters, item.intents.size, item.intents.size)
            holder.subtitle.visibility = View.VISIBLE
        } else {
            // Visibility is set in both branches because a recycled row keeps the state from its
            // previous item.
            holder.subtitle.visibility = View.GONE
        }

        return view
    }

    inner class ViewHolder(view: View) {
        val item: TextView = view.findViewById(R.id.item_value)
        val subtitle: TextView = view.findViewById(R.id.item_subtitle)
    }
}
