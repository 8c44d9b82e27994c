package at.fenvaria.eventbert.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.menuitem.MenuItem

/**
 * Rows of the "More" list: the menu item's icon (a drawable named like the icon, "-" read as "_")
 * and its title.
 */
class MenuListViewAdapter(
    context: Context,
    val resource: Int,
    val menuItemList: MutableList<MenuItem>
) : ArrayAdapter<MenuItem>(context, resource, menuItemList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val header = menuItemList[position].menuItemHeader
        view.findViewById<TextView>(R.id.moreListCellTitle).text = header.title
        val iconId = header.icon?.let {
            context.resources.getIdentifier(it.replace("-", "_"), "drawable", context.packageName)
        } ?: 0
        val icon = view.findViewById<ImageView>(R.id.moreListCellIcon)
        if (iconId != 0) icon.setImageResource(iconId) else icon.setImageDrawable(null)
        return view
    }

    /**
     * The row of the menu item with this id, or -1.
     */
    fun getItemPositionByMenuItemId(id: Long): Int = menuItemList.indexOfFirst { it.menuItemHeader.id == id }
}
