/*
 * Draws one agenda row: a start time, a coloured bar, a block with type, name and first room that
 * can be tapped, an optional bookmark and a chevron shown when the item has content. The item's
 * header decides the bar and title colours. The favourite flag decides whether the bookmark slot
 * draws anything. The item's content count decides which bookmark image is used. A preview builds
 * a sample item through a private helper to show the row at design time.
 */
package at.fenvaria.eventbert.ui.agenda

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemType
import at.fenvaria.eventbert.util.ColorUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private const val CELL_DATE_FORMAT = "HH:mm"
/**
 * One shared formatter for every row, which gives 24-hour hours and minutes, for example 09:05.
 * The locale is read once, when the file is first loaded.
 */
private val cellDateFormat = SimpleDateFormat(CELL_DATE_FORMAT, Locale.getDefault())

private val PAST_TEXT_COLOR = "#878787"
private val PAST_BAR_COLOR = "#f1f1f1"
private val FUTURE_BAR_COLOR = "#d8d8d8"

@Composable
fun AgendaListItemComposable(agendaItem: AgendaItem, isFavorite: Boolean, onItemClick: (AgendaItem) -> Unit, modifier: Modifier) {

    // Keyed by isFavorite, so a changed favourite state or another item in this slot starts anew.
    val isSelected = remember(isFavorite) { mutableStateOf(isFavorite) }

    // These defaults stay when none of the three time checks below matches. The calls below pass
    // the same defaults as their second argument.
    var relevantColor = Color.DarkGray
    var relevantTextColor = Color.Black
    // The first check that holds wins, so an item that counts as now is never styled as past or
    // future.
    when {
        agendaItem.agendaItemHeader.checkIfNow() -> { //NOW
            relevantColor = ColorUtils.getComposeColor(SyncManager.styling?.navBarBackgroundColor, Color.DarkGray)
        }
        agendaItem.agendaItemHeader.checkIfInPast() -> { //PAST
            relevantColor = ColorUtils.getComposeColor(PAST_BAR_COLOR, Color.DarkGray)
            relevantTextColor = ColorUtils.getComposeColor(PAST_TEXT_COLOR, Color.Black)
        }
        agendaItem.agendaItemHeader.checkIfInFuture() -> { //FUTURE
            relevantColor = ColorUtils.getComposeColor(FUTURE_BAR_COLOR, Color.DarkGray)
        }
    }



    // Setting the height to IntrinsicSize.Max gives the row a fixed height equal to its tallest
    // child. This lets the bar below use fillMaxHeight and stretch to the full height of the text
    // block.
    Box(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max).background(Color.White)
            .padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
        Row(modifier = Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The start time is required here: the header's startTime is force-unwrapped, and a
            // null value throws.
            Text(
                text = cellDateFormat.format(agendaItem.agendaItemHeader.startTime?.time!!),
                color = Color(0xFF878787),
                style = TextStyle(fontSize = 14.sp)
            )

            // This is the vertical status bar, 4dp wide. Its colour was chosen by the time checks
            // above.
            Divider(
                modifier = Modifier.padding(start = 20.dp)
                    .width(4.dp)
                    .background(relevantColor)
                    .fillMaxHeight()
            )

            // weight(1f) gives this block whatever width the time, bar, bookmark slot and chevron
            // leave over. Because clickable comes after padding, only the area inside the padding
            // reacts to taps.
            Column(modifier = Modifier.weight(1f)
                .padding(start = 20.dp, top = 5.dp, end = 20.dp, bottom = 5.dp)
                .clickable { onItemClick(agendaItem) },
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {

                // The badge is clipped before the background is drawn, so the type colour, set to
                // 0.3 opacity, gets rounded corners.
                Box(modifier = Modifier.clip(RoundedCornerShape(5.dp)).wrapContentHeight().wrapContentWidth()
                    .background(ColorUtils.addOpacityToColor(ColorUtils.getComposeColor(agendaItem.agendaItemHeader.type.color),0.3f))
                    .padding(5.dp), contentAlignment = Alignment.TopStart) {
                    Text(text = agendaItem.agendaItemHeader.type.title, style = TextStyle(fontSize = 12.sp))
                }

                Text(text = agendaItem.agendaItemHeader.name, color = relevantTextColor, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))

                // Only the first room is shown. This check guards the force-unwrap and the [0]
                // index below.
                if(!agendaItem.rooms.isNullOrEmpty()) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Image(painter = painterResource(id = R.drawable.ic_location_arrow_light), contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            colorFilter = ColorFilter.tint(Color(0xFF878787))
                        )

                        Text(text = agendaItem.rooms!![0].agendaItemRoomHeader.title, modifier = Modifier.padding(start = 4.dp), color = Color(0xFF878787), fontSize = 14.sp)
                    }
                }

            }
            // The slot always takes 40dp plus 10dp padding on each side, 60dp in all. This keeps
            // rows aligned whether or not a bookmark is drawn in it.
            Box(modifier = Modifier.clickable {
                }.padding(10.dp).size(40.dp),
                    contentAlignment = Alignment.Center
            ){
                // Nothing is drawn in the slot unless the remembered favourite state is true.
                if(isSelected.value) {
                    val colorFilter = remember { mutableStateOf(ColorFilter.tint(Color.DarkGray)) }
                    val icon = remember { mutableStateOf(Icons.Default.FavoriteBorder) }
                    var res = R.drawable.bookmark

                    // a single content object shows the solid bookmark
                    if (agendaItem.content != null && agendaItem.content!!.size == 1) {
                        icon.value=Icons.Default.Favorite
                        res = R.drawable.bookmark_solid
                        colorFilter.value = ColorFilter.tint(Color.DarkGray)
                    }else {
                        icon.value=Icons.Default.FavoriteBorder
                        res = R.drawable.bookmark
                        colorFilter.value = ColorFilter.tint(Color.DarkGray)
                    }

                    Image(
                        painter = painterResource(id = res), contentDescription = "Favorite",
                        modifier = Modifier
                            .size(16.dp),
                        colorFilter = colorFilter.value
                    )
                }
            }
            // The chevron appears only when the item has at least one content object.
            if(!agendaItem.content.isNullOrEmpty()) {
                Image(painter = painterResource(id = R.drawable.chevron_right_slim_svg), contentDescription = null,
                    modifier = Modifier.size(width = 8.dp, height = 16.dp),
                    colorFilter = ColorFilter.tint(Color(0xFFD8D8D8))
                )
            }
        }
    }

}

/**
 * The preview passes false for the favourite flag and a click handler that does nothing, so the
 * bookmark slot stays empty.
 */
@Preview
@Composable
fun Default_agenda_item() {
    val agendaItem = getTestAgendaItem()
    AgendaListItemComposable(agendaItem, false, {}, Modifier)
}

/**
 * The sample has exactly one content object and one room. So the room line and the chevron show,
 * and the solid bookmark would be used if the row were marked as a favourite.
 */
private fun getTestAgendaItem(): AgendaItem {
    val content = ContentObject(
        206,
        "Batcave_test_content_3",
        "content/206",
        "Test content 3",
        "2022-08-22T09:53:42+0200",
        "2099-12-31T23:59:59+0100",
        "default",
        "html",
        "https://dev-server.example/media/",
        false)

    val startTime = Calendar.getInstance()
    // The value is in seconds and is multiplied by a Long, 1000L, to get milliseconds. As an Int,
    // 1792152000 × 1000 would overflow.
    startTime.timeInMillis= (1792152000 * 1000L)
    val endTime = Calendar.getInstance()
    // The end time is 3600 seconds after the start. Whether the row looks now, past or future
    // depends on the device clock compared with these two times.
    endTime.timeInMillis= (1792155600 * 1000L)
    val type = AgendaItemType(
        0,
        "Allgemeines",
        1307003964,
        null
    )

    // The header's start time must not be null, because the row force-unwraps it when it formats
    // the time.
    val header: AgendaItemHeader = AgendaItemHeader(
        91,
        "DER SM - Balancek\u00fcnstler zwischen Teamsekret\u00e4r und eierlegender Wollmilchsau - Beyond Now. Testing multiline title to see available space.",
        "",
        startTime,
        endTime,
        1307003964,
        type,
        null,
        false,
        0
    )

    val roomHeader = AgendaItemRoomHeader(
        0,
        "Room One",
        null,
        "Test description",
        null,
        null,
        false
    )

    val room = AgendaItemRoom(
        roomHeader,
        null
    )

    // The lists are filled one element at a time and passed to AgendaItem as they are.
    val contents: ArrayList<ContentObject> = arrayListOf()
    contents.add(content)
    val rooms: ArrayList<AgendaItemRoom> = arrayListOf()
    rooms.add(room)
    return AgendaItem(
        header,
        contents,
        rooms
    )
}
