/*
 * Holds the views of one favorite list cell, which are looked up once from the container.
 * setFavorite fills the title, the formatted start time and the location from a Favorite. The
 * checkbox, its layout and the delete button are only looked up here, and setFavorite never
 * touches them.
 */
package at.fenvaria.eventbert.util

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.agendaitem.Favorite

import java.text.SimpleDateFormat
import java.util.Date

class FavoriteListViewHolder(val container: View) {
    /**
     * The weekday name comes from the default locale, because the SimpleDateFormat below is built
     * without one.
     */
    val dateFormatString = "EEE dd.MM.yy HH:mm"

    val textViewTitle: TextView = container.findViewById(R.id.favorite_cell_title)
    val textViewDate: TextView = container.findViewById(R.id.favorite_cell_date)
    val textViewLocation: TextView = container.findViewById(R.id.favorite_cell_location)
    val checkBox: CheckBox = container.findViewById(R.id.favorite_list_cell_item_selected)
    val checkBoxLayout: LinearLayout = container.findViewById(R.id.deleteCheckBoxLayout)
    val deleteButton: ImageView = container.findViewById(R.id.deleteButton)

    fun setFavorite(favorite: Favorite): Unit {
        val dateFormat = SimpleDateFormat(dateFormatString)
        textViewTitle.text = favorite.content?.title
        // The !! throws when the agenda item header or its start time is null, so every favorite
        // bound here needs a start time.
        textViewDate.text = dateFormat.format(Date(favorite.agendaItemHeader?.startTime?.timeInMillis!!))

        textViewLocation.text = favorite.agendaItemHeader?.location
    }
}
