/*
 * Renders one favorited agenda entry as a list row: a start time, a colored timing bar, the title
 * with an optional room line, a delete button and a chevron. The bar and title colors are picked
 * once per composition from the agenda header's now, past or future checks. Deletion is two steps:
 * the delete button sets a remembered flag, and the callback runs only when the confirmation
 * dialog is accepted. A sample favorite built from fixed data feeds a parameterless wrapper for
 * rendering the row in isolation.
 */
package at.fenvaria.eventbert.ui.agenda

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemType
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.util.ColorUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Only hours and minutes are shown, so an event starting at 09:05 renders as "09:05" with no date;
 * the formatter is shared by every row.
 */
private const val CELL_DATE_FORMAT = "HH:mm"
private val cellDateFormat = SimpleDateFormat(CELL_DATE_FORMAT, Locale.getDefault())


/**
 * Hex strings converted through ColorUtils.getComposeColor at composition time, each with a
 * hard-coded fallback color.
 */
private val PAST_TEXT_COLOR = "#878787"

private val PAST_BAR_COLOR = "#f1f1f1"

private val FUTURE_BAR_COLOR = "#d8d8d8"



/**
 * Clicking the title column calls onItemClick, and only a confirmed delete dialog calls
 * onItemDeleteAction; the row itself never removes anything.
 */
@Composable
fun FavoriteListItemComposable(
    favorite: Favorite, onItemClick: (data: Favorite) -> Unit,
    onItemDeleteAction: (favorite: Favorite) -> Unit
) {
    // Remembered so that the dialog's open state survives recompositions of this row.
    val openDialog = remember { mutableStateOf(false) }
    // These defaults remain when agendaItemHeader is null or none of the three timing checks
    // returns true.
    var barColor = Color.DarkGray
    var textColor = Color.Black
    // "Now" is checked first and wins; the nav bar color from the sync styling is used, with
    // DarkGray passed as the fallback when styling or the color is absent.
    if (favorite.agendaItemHeader?.checkIfNow() == true) {
        barColor = ColorUtils.getComposeColor(SyncManager.getStyling()?.navBarBackgroundColor, Color.DarkGray)
    }else{
        // Only past events also change the text color; future events change just the bar.
        if (favorite.agendaItemHeader?.checkIfInPast() == true) {
            barColor=  ColorUtils.getComposeColor(PAST_BAR_COLOR, Color.DarkGray)
            textColor= ColorUtils.getComposeColor(PAST_TEXT_COLOR, Color.Black)
        }else if (favorite.agendaItemHeader?.checkIfInFuture() == true) {
            barColor= ColorUtils.getComposeColor(FUTURE_BAR_COLOR, Color.DarkGray)
        }
    }

   Box(contentAlignment = Alignment.TopStart,
       modifier = Modifier
           .fillMaxWidth()
           .wrapContentHeight()
           .heightIn(min = 60.dp)
           .background(Color.White)
           .padding(horizontal = 20.dp))
   {

           Row( modifier = Modifier
                   .fillMaxHeight()
               ,verticalAlignment = Alignment.CenterVertically
           ) {
               if(favorite.favoriteHeader?.wasUpdated == true) {
                   Box(modifier=Modifier
                       .padding(end = 5.dp)
                       .size(6.dp)
                       .background(
                           brush = Brush.radialGradient( //radial background drawn as a circle shape
                               colors = listOf(
                                   colorResource(R.color.onboarding_check_mark),
                                   colorResource(R.color.onboarding_check_mark)
                               ),
                               radius = 6f
                           ),
                           shape = CircleShape
                       ))

               }
               // A favorite without agendaItemHeader or startTime shows no time.
               val text = favorite.agendaItemHeader?.startTime?.time?.let { cellDateFormat.format(it) } ?: ""
               // Same gray as PAST_TEXT_COLOR, but fixed, so the time does not change with the
               // event's timing.
               Text( text = text, color= Color(0xFF878787)
               )
               // vertical bar colored by the timing of the event
               Divider(
                   modifier=Modifier
                       .padding(start = 5.dp, top = 1.dp, end = 5.dp, bottom = 1.dp)
                       .width(5.dp)
                       .wrapContentHeight()
                       .heightIn(min = 60.dp)
                       .background(barColor)
               )


               // weight(1f) gives the column all width left after the time, bar, delete box and
               // chevron. Because padding comes before clickable, the 20dp side padding is outside
               // the click area.
               Column(
                   modifier = Modifier
                       .weight(1f)
                       .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 0.dp)
                       .clickable { onItemClick(favorite) }
               ) {
                   // Falls back from content title to agenda item name to an empty string, so a
                   // favorite with neither still renders an empty bold line.
                   val text = favorite.content?.title ?: favorite.agendaItemHeader?.name ?: ""

                   Text(
                       text = text,
                       color = textColor,
                       maxLines = 3,
                       style = TextStyle(fontWeight = FontWeight.Bold),
                   )
                   // Requires both favoriteHeader and roomName to be non-null and non-empty;
                   // otherwise the whole location row is omitted.
                   if (!favorite.favoriteHeader?.roomName.isNullOrEmpty()) {
                       Row(verticalAlignment = Alignment.CenterVertically) {
                           Image(
                               modifier = Modifier
                                   .size(12.dp)
                                   .padding(end = 4.dp),
                               painter = painterResource(id = R.drawable.ic_location_arrow_light),
                               colorFilter = ColorFilter.tint(Color(0xFF878787)),
                               contentDescription = null
                           )
                           // Reached only when the enclosing check found a non-empty roomName, so
                           // the !! operates on a value already tested in this composition.
                           Text(
                               text = favorite.favoriteHeader?.roomName!!,
                               color = Color(0xFF878787),
                               fontSize = 10.sp
                           )
                       }
                   }

               }
               // clickable is applied before padding and size, so the whole 40dp box plus its 10dp
               // padding forms the touch target. Tapping only opens the dialog.
               Box(contentAlignment = Alignment.Center,
                   modifier = Modifier
                       .clickable { openDialog.value = true }
                       .padding(10.dp)
                       .size(40.dp)
               ) {
                   Image(
                       imageVector = Icons.Default.Delete,
                       colorFilter = ColorFilter.tint(Color.DarkGray),
                       contentDescription = stringResource(R.string.default_delete_button),
                       modifier = Modifier.size(24.dp)
                   )
               }
               Image(
                   painter = painterResource(R.drawable.chevron_right_slim_svg),
                   colorFilter = ColorFilter.tint(Color(0xFFD8D8D8)),
                   contentDescription = null,
                   modifier = Modifier
                       .size(20.dp, 30.dp)
               )

               // The dialog is composed only while the flag is true; dismissing by tapping
               // outside, or by pressing Cancel, resets it without calling the delete callback.
               if (openDialog.value) {
                   AlertDialog(
                       onDismissRequest = { openDialog.value = false },
                       confirmButton = {
                           Button({
                               // The callback runs before the flag is cleared, so the caller
                               // receives the favorite while the dialog is still marked open.
                               onItemDeleteAction(favorite)
                               openDialog.value = false
                           }) {
                               Text(stringResource(R.string.default_ok_button))
                           }
                       },
                       dismissButton = {
                           Button(onClick = {
                               openDialog.value = false
                           }) { Text(stringResource(R.string.default_cancel_button)) }
                       },
                       title = { Text(stringResource(R.string.favorit_delete_dialog_title)) },
                       text = { Text(stringResource(R.string.favorit_delete_dialog_description)) }
                   )
               }

   }
   }
}

/**
 * Renders the row with the fixed sample favorite and no-op click and delete callbacks.
 */
@Composable
fun Default_favorite_item() {
    FavoriteListItemComposable(getTestFavorite(), {},{})
}


/**
 * The ids are kept consistent: the favorite header points at agenda item 91 and content 206,
 * matching the objects built below. With wasUpdated false, no dot is drawn; the non-empty roomName
 * makes the location line visible. The content title is shown, not the agenda name.
 */
private fun getTestFavorite(): Favorite {
    val contentObject = ContentObject(
        206,
        "Batcave_test_content_3",
        "content/206",
        "Test content 3",
        "2022-08-22T09:53:42+0200",
        "2099-12-31T23:59:59+0100",
        "default",
        "html",
        "https://cms.example/media/",
        false
    )

    val startTime = Calendar.getInstance()
    // Fixed epoch milliseconds, so the displayed time depends on the device time zone. The row's
    // bar color also depends on the current date relative to this instant.
    startTime.timeInMillis = 1792152000000

    val endTime = Calendar.getInstance()
    // Exactly 3,600,000 ms after the start, giving a one-hour event.
    endTime.timeInMillis = 1792155600000

    val agendaItemType = AgendaItemType(
        0,
        "Allgemeines",
        1307003964,
        null
    )

    val agendaItemHeader = AgendaItemHeader(
        91,
        "Test Event 3",
        "",
        startTime,
        endTime,
        1307003964,
        agendaItemType,
        null,
        false,
        0
    )

    // Named arguments make the linkage fields explicit: agendaItemId and contentId must match the
    // header and content ids above for the sample to be coherent.
    val favoriteHeader = FavoriteHeader(
        id = 0,
        agendaItemId = 91,
        contentId = 206,
        roomName = "Test Room",
        wasUpdated = false
    )

    return Favorite(
        favoriteHeader = favoriteHeader,
        content = contentObject,
        agendaItemHeader = agendaItemHeader
    )
}
