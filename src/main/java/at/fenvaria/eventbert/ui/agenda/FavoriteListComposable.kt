/*
 * Renders the favorites as a lazy list grouped into collapsible sections, one per calendar day of
 * their start times. On each recomposition the list collected from the view model is scanned, with
 * nextDailyHeader comparing days, to map each section's first row index to its date. Each row then
 * either draws a FavoriteSectionHeader above itself or finds the section it falls in. Expanded
 * state lives in a remembered map keyed by section start index, which the header toggles.
 */
package at.fenvaria.eventbert.ui.agenda

import androidx.compose.foundation.Image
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
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.agendaitem.Favorite

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Full weekday name, two-digit day, full month name and four-digit year.
 */
private const val SECTION_HEADER_DATE_FORMAT = "EEEE, dd. MMMM yyyy"

/**
 * Built once with the locale that is default at that moment, so headers keep that language even if
 * the locale changes later.
 */
private val headerDateFormat = SimpleDateFormat(SECTION_HEADER_DATE_FORMAT, Locale.getDefault())

@Composable
fun FavoriteListComposable(
    viewModel: FavoriteFragmentComposeViewModel,
    onFavoriteClick: (favorite: Favorite) -> Unit,
    onDeleteAction: (favorite: Favorite) -> Unit,
    modifier: Modifier
) {
    // Until the flow first emits, the empty list makes the empty-state message show.
    val favorites = viewModel.favoriteFlow.collectAsState(emptyList())
    // Not remembered, so it is rebuilt from the current list on every recomposition; insertion
    // order is ascending row index, which the lookups below rely on.
    val keys = mutableMapOf<Int, Calendar?>()

    // A missing entry means expanded; only header clicks write entries.
    val isSectionExpanded = remember { mutableStateMapOf<Int, Boolean>() }
    favorites.value.forEachIndexed { index, favorite ->
        if (keys.isNotEmpty()) {
            // This is the current section's start date, not the previous row's, so each row is
            // compared with its section's day.
            val previousKey = keys.values.last()

            if (nextDailyHeader(
                    previousKey,
                    favorite.agendaItemHeader?.startTime
                )
            ) {
                // Only non-null dates get stored here and in the first-key branch, which is what
                // lets the header's !! on the date hold.
                keys[index] = favorite.agendaItemHeader?.startTime
            }
        } else if (favorite.agendaItemHeader?.startTime != null) {
            // Rows with no start time before the first dated one get no section header.
            keys[index] = favorite.agendaItemHeader?.startTime
        }
    }

    // show the list...
    Box(
        modifier = Modifier.then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        if (favorites.value.isNotEmpty()) {
            // ...if available
            LazyColumn {
                // Each item key needs a non-null favoriteHeader id; a null id throws here.
                items(favorites.value.size, key = { favorites.value[it].favoriteHeader?.id!! }) {
                    val item = favorites.value[it]

                    if (!keys.containsKey(it)) {
                        val keys = keys.keys.toList()
                        // start index of the section this item belongs to
                        val sectionStartIndex =
                            keys.find { index -> index == keys.last() || (it >= index && it < keys[keys.indexOf(index) + 1]) } ?: -1

                        // No entry for -1 is ever written, so rows without any section always
                        // show.
                        if (isSectionExpanded[sectionStartIndex] ?: true) {
                            FavoriteListItemComposable(
                                item,
                                {
                                    viewModel.markAsRead(item)
                                    onFavoriteClick(item)
                                },
                                { onDeleteAction(item) }
                            )
                        }
                    } else {
                        val isExpanded = isSectionExpanded[it] ?: true
                        val headerDate = headerDateFormat.format(keys[it]!!.time)

                        // The header stays visible when collapsed, so its own row and the
                        // section's other rows can be reopened from it.
                        FavoriteSectionHeader(
                            headerDate,
                            { isSectionExpanded[it] = !isExpanded },
                            isExpanded
                        )

                        if (isExpanded) {
                            FavoriteListItemComposable(
                                item,
                                {
                                    // Marks the favorite read before the caller handles the click.
                                    viewModel.markAsRead(item)
                                    onFavoriteClick(item)
                                },
                                { onDeleteAction(item) }
                            )
                        }
                    }
                }
            }
        } else {
            // ...or show the empty state message
            FavoriteEmptyStateComposable()
        }
    }
}

@Composable
fun FavoriteSectionHeader(
    headerDate: String = "Freitag, 16. Oktober 2026",
    onClick: () -> Unit,
    expanded: Boolean = true
) {
    Row(
        modifier = Modifier
            .height(60.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = headerDate, modifier = Modifier)

        Spacer(Modifier.width(10.dp))

        // Down chevron while expanded, up chevron while collapsed.
        val icon = if (expanded) {
            painterResource(R.drawable.chevron_down)
        } else {
            painterResource(R.drawable.chevron_up)
        }

        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(Color(0xFF878787))
        )
    }
}

/**
 * Returns true only when both dates are present and differ in day, month or year, each read in its
 * own Calendar's time zone. A null on either side returns false, so an undated row joins the
 * current section.
 */
private fun nextDailyHeader(
    prevDay: Calendar?,
    currentDay: Calendar?
): Boolean {
    return if (prevDay != null && currentDay != null) {
        val prevDayOfMonth = prevDay.get(Calendar.DAY_OF_MONTH)
        val prevMonth = prevDay.get(Calendar.MONTH)
        val prevYear = prevDay.get(Calendar.YEAR)

        val currentDayOfMonth = currentDay.get(Calendar.DAY_OF_MONTH)
        val currentMonth = currentDay.get(Calendar.MONTH)
        val currentYear = currentDay.get(Calendar.YEAR)

        prevDayOfMonth != currentDayOfMonth
                || prevMonth != currentMonth
                || prevYear != currentYear
    } else {
        false
    }
}
