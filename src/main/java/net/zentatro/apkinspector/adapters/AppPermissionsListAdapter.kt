/*
 * Binds PermissionDetail entries to permission_list_item rows. Each row shows the permission name,
 * its package as a subtitle and one of two status icons chosen by the granted flag. Rows are
 * recycled through convertView, with the ViewHolder kept in the view tag so the four view lookups
 * run only when a row is inflated. Each item id is its position.
 */
package net.zentatro.apkinspector.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import net.zentatro.apkinspector.R
import net.zentatro.apkinspector.details.PermissionDetail

/**
 * permissions is public, so callers can read the bound list directly.
 */
class AppPermissionsListAdapter(context: Context, val permissions: List<PermissionDetail>) : BaseAdapter() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return permissions.size
    }

    override fun getItem(position: Int): Any {
        return permissions[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as PermissionDetail

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.permission_list_item, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // The cast relies on rows inflated here, which always get their ViewHolder as tag.
            holder = convertView.tag as ViewHolder
        }

        holder.item.text = item.permissionName

        // The subtitle is made visible on every bind, so it shows whatever visibility the inflated
        // layout starts with.
        holder.subtitle.visibility = View.VISIBLE
        holder.subtitle.text = item.permissionPackageName

        // Exactly one of the two icons is visible: a granted item shows item_granted and hides
        // item_not_granted, and the reverse otherwise. Both are set because a recycled row keeps
        // its old icon state.
        if (item.granted) {
            holder.granted.visibility = View.VISIBLE
            holder.notGranted.visibility = View.GONE
        } else {
            holder.granted.visibility = View.GONE
            holder.notGranted.visibility = View.VISIBLE
        }

        return view
    }

    inner class ViewHolder(view: View) {
        val item: TextView = view.findViewById(R.id.item_name)
        val subtitle: TextView = view.findViewById(R.id.item_subtitle)
        val granted: ImageView = view.findViewById(R.id.item_granted)
        val notGranted: ImageView = view.findViewById(R.id.item_not_granted)
    }
}
