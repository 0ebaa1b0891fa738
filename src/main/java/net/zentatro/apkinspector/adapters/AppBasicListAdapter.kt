/*
 * Binds BasicDetail entries to simple_list_item rows as "title: value", with an optional subtitle
 * line. getView reuses convertView and the ViewHolder stored in its tag, so lookups happen only on
 * inflation. Each item id equals its position.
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
import net.zentatro.apkinspector.details.BasicDetail

/**
 * items is read by index, so positions match the list's order.
 */
class AppBasicListAdapter(context: Context, private val items: List<BasicDetail>) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as BasicDetail

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.simple_list_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // A convertView from this adapter always carries the ViewHolder set when it was
            // inflated.
            holder = convertView.tag as ViewHolder
        }

        // Title "Version" with value "1.2" produces "Version: 1.2". A null title leaves just
        // "1.2".
        val title = if (item.title != null) item.title + ": " else ""

        holder.item.text = title+item.value

        // Both branches set visibility, so a recycled row never shows the previous item's
        // subtitle.
        if (item.subtitle != null) {
            holder.subtitle.text = item.subtitle
            holder.subtitle.visibility = View.VISIBLE
        } else {
            holder.subtitle.visibility = View.GONE
        }

        return view
    }

    inner class ViewHolder(view: View) {
        val item: TextView = view.findViewById(R.id.item_value)
        val subtitle: TextView = view.findViewById(R.id.item_subtitle)
    }
}
