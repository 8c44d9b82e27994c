/*
 * Backs a list of favorites with a checkbox selection mode and a delete button on each row.
 * setSelected records a position in mSelection and switches the rows to checkboxes, while
 * clearSelection leaves that mode and drops every mark. getView binds each row from favorites. Its
 * delete dialog cancels the reminder, empties the cookie, deletes the stored favorite and swaps in
 * a shortened list.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.agenda.FavoritesFragment

/**
 * Adapter for the favorites list with selection support.
 */
class FavoriteListSelectionAdapter(context: Context, resource: Int, var favorites: List<Favorite>, val fragment: FavoritesFragment) :
        ArrayAdapter<Favorite>(context, resource, favorites) {

    /**
     * Keyed by row position, not by favorite; an absent entry and false both read as unselected.
     */
    var mSelection = HashMap<Int, Boolean>()
    var selectionMode = false

    fun setSelected(pos: Int, selected: Boolean) {
        mSelection.put(pos, selected)
        // Selection mode turns on even when selected is false, so unmarking the last row keeps the
        // checkboxes shown until clearSelection.
        this.selectionMode = true
        notifyDataSetChanged()
    }

    fun isSelected(position: Int): Boolean {
        return if (mSelection[position] == null)
            false
        else
            mSelection[position]!!
    }

    fun removeSelection(position: Int) {
        mSelection.remove(position)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectionMode = false
        mSelection = HashMap()
        notifyDataSetChanged()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        val item = favorites[pos]

        val favoriteViewItem = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.favorite_list_cell, parent, false)
        // A new holder is built over the view on every call, whether it was recycled or freshly
        // inflated.
        val holder = FavoriteListViewHolder(favoriteViewItem)

        // UI Setup

        holder.setFavorite(item)

        if (mSelection[pos] != null) {
            holder.checkBox.isChecked = mSelection[pos]!!
        } else {
            holder.checkBox.isChecked = mSelection[pos] != null
        }

        if (selectionMode) {
            holder.checkBoxLayout.visibility = View.VISIBLE
            holder.checkBox.visibility = View.VISIBLE
            holder.deleteButton.visibility = View.GONE
        } else {
            holder.checkBox.visibility = View.GONE
            holder.checkBoxLayout.visibility = View.GONE
            holder.deleteButton.visibility = View.VISIBLE
        }

        val adapter = this
        holder.deleteButton.setOnClickListener {
            val alertDialog = AlertDialog.Builder(adapter.context)
            alertDialog.setTitle(R.string.delete_dialog_title)
            alertDialog.setMessage(R.string.delete_dialog_message)
            alertDialog.setNegativeButton(R.string.delete_dialog_negativ_button, null)
            alertDialog.setPositiveButton(R.string.delete_dialog_positiv_button) { dialog, which ->
                val temp = ArrayList(adapter.favorites)
                ReminderNotificationUtils.cancelNotification(temp[pos], adapter.context)
                MyCookieHandler.setEmptyCookie(adapter.favorites.get(pos), adapter.context)
                FavoriteUtils.deleteFavorite(adapter.favorites.get(pos), adapter.context)
                temp.removeAt(pos)
                adapter.favorites = temp
                adapter.notifyDataSetChanged()
                // Once the last favorite is deleted, the fragment shows its tutorial instead.
                if (adapter.favorites.isEmpty()) fragment.showFavoriteTutorial(fragment.view)
            }
            alertDialog.show()
        }
        return holder.container
    }


    /**
     * Count and items come from favorites, not from the list handed to ArrayAdapter, so the list
     * swapped in after a delete is what the rows show.
     */
    override fun getCount(): Int {
        return favorites.size
    }

    override fun getItem(position: Int): Favorite {
        return favorites[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
