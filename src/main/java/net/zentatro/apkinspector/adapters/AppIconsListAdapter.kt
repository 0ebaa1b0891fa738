/*
 * Binds a list of IconDetail entries to image_list_item rows, each showing one drawable. Rows
 * inflate only when convertView is null. Recycled rows reuse the ViewHolder from their tag and
 * just receive the new drawable. Item ids are the positions.
 */
package net.zentatro.apkinspector.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.details.IconDetail

class AppIconsListAdapter(context: Context, private val icons: List<IconDetail>) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return icons.size
    }

    override fun getItem(position: Int): Any {
        return icons[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Lint's ViewHolder warning is suppressed because rows are recycled below.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val icon = getItem(position) as IconDetail

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.image_list_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // Every row inflated here gets its ViewHolder as tag, so the cast holds for this
            // adapter's own rows.
            holder = convertView.tag as ViewHolder
        }

        // The drawable is replaced on every bind, overwriting whatever image a recycled row held.
        holder.icon.setImageDrawable(icon.icon)

        return view
    }

    inner class ViewHolder(view: View) {
        val icon: ImageView = view.findViewById(R.id.item_icon)
    }
}
