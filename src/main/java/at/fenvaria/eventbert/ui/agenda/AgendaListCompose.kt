/*
 * Renders an agenda as a lazy list of collapsible date sections. AgendaListComposable takes the
 * Calendar keys of sectionHeaderPositions in sorted order and draws an AgendaSectionHeader for
 * each date. When that date's Boolean flag is true, it also draws every item in the section's
 * list, with a divider between rows. Tapping a header writes the flipped flag back into the
 * snapshot map, and the list then recomposes with that section expanded or collapsed. Each row is
 * marked as a favorite by matching its agenda item id against the favorites.
 */
package at.fenvaria.eventbert.ui.agenda

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.util.ColorUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Prints the full weekday name, two-digit day, full month name and four-digit year, for example
 * "Monday, 03. June 2024" in an English locale.
 */
private const val SECTION_HEADER_DATE_FORMAT = "EEEE, dd. MMMM yyyy"
/**
 * The locale is read once, when this top-level value is created, so a later locale change does not
 * alter the header text.
 */
private val headerDateFormat = SimpleDateFormat(
    SECTION_HEADER_DATE_FORMAT,
    Locale.getDefault()
)

@Composable
fun AgendaListComposable(
    viewModel: AgendaListFragmentComposeViewModel,
    agendaItems: List<AgendaItem>,
    favorites: List<Favorite>,
    sectionHeaderPositions: SnapshotStateMap<Calendar, Pair<Boolean, ArrayList<AgendaItem>>>,
    onAgendaItemClick: (AgendaItem) -> Unit,
    modifier: Modifier
) {
    Box (
        modifier = modifier
    ) {

        // With no agendaItems nothing is drawn, even if the map still holds sections; the drawn
        // sections come only from sectionHeaderPositions.
        if (agendaItems.isNotEmpty()) {
            LazyColumn {
                // Each lazy item is one whole date section: its header plus, when expanded, all of
                // its rows and dividers. Keys come from the map's Calendar keys, which are unique,
                // in the same sorted order as the sections drawn.
                items(
                    count = sectionHeaderPositions.keys.size,
                    key = { index ->
                        sectionHeaderPositions.keys.sorted()[index]
                    }
                )
                { index ->
                    val calendar: Calendar = sectionHeaderPositions.keys.toCollection(
                        ArrayList()
                    ).sorted()[index]
                    // The Pair's first value is the expanded flag. The !! relies on calendar
                    // having just been taken from the map's own keys.
                    var visible = sectionHeaderPositions[calendar]!!.first
                    val stringHeaderDate = headerDateFormat.format(calendar.time)

                    // onClick puts a new Pair into the map rather than changing the old one, so
                    // the SnapshotStateMap sees a change and triggers recomposition. The item list
                    // is carried over as it is.
                    AgendaSectionHeader(
                        headerDate = stringHeaderDate,
                        onClick = {
                            sectionHeaderPositions[calendar] = Pair(!visible, sectionHeaderPositions[calendar]!!.second)
                            },
                        expanded = visible)

                    if (visible) {
                        // Favorite status is found by scanning all favorites for every row; a
                        // favorite whose favoriteHeader is null never matches.
                        sectionHeaderPositions[calendar]!!.second.forEach{ agendaItem ->
                            val favored = favorites.any { it.favoriteHeader?.agendaItemId == agendaItem.agendaItemHeader.id }
                            AgendaListItemComposable(agendaItem = agendaItem,
                                isFavorite = favored,
                                onItemClick = { onAgendaItemClick(agendaItem) },
                                modifier = Modifier)
                            // forEach never runs on an empty list, so last() is only reached when
                            // the list has at least one item.
                            val lastItem = sectionHeaderPositions[calendar]?.second?.last()
                            // Skips the divider after the section's final row. The check uses
                            // equality, so any row equal to the last one also gets no divider.
                            if(agendaItem != lastItem) {
                                // Light gray at 12.5% opacity keeps the divider faint.
                                val color = ColorUtils.addOpacityToColor(Color.LightGray, opacity = 0.125f)
                                Divider (
                                    modifier = Modifier
                                        .padding(start = 20.dp, end = 5.dp)
                                        .height(1.dp)
                                        .fillMaxWidth(1f)
                                        .background(color))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AgendaSectionHeader(
    headerDate: String = "",
    onClick: () -> Unit = {},
    expanded: Boolean = true
) {
    // The clickable modifier covers the whole 60dp row, so the date text and the chevron both
    // toggle the section.
    Row (
        modifier = Modifier
            .height(60.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clickable(onClick = { onClick() }),
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(
            text = headerDate,
            modifier = Modifier,
            style = TextStyle(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        )
        Spacer(Modifier.width(10.dp))
        // Shows an up chevron while the section is expanded and a down chevron while it is
        // collapsed.
        val image = if(expanded) painterResource(R.drawable.chevron_up) else painterResource(R.drawable.chevron_down)
        // The icon has no content description, and the fixed gray tint replaces the drawable's own
        // color.
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(Color(0xFF878787))
        )
    }
}
