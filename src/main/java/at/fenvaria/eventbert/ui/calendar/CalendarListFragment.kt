/*
 * Shows calendars from the database as one Compose list: each calendar header has a switch and is
 * followed by its events as date rows. onCreateView loads each id's calendar, drops deleted ones
 * and sorts the rest by seqnbr. Per calendar, events that are deleted or have no start date are
 * dropped, and the rest are sorted by their parsed start. The switch writes the subscription
 * through PreferenceHelper. A tapped event goes to openContent, which pushes a ContentFragment
 * through MainActivity. One shared isoFormat parser serves both the sorting and the displayed
 * start.
 */
package at.fenvaria.eventbert.ui.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.compose.StyledTopBar
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.content.ContentObjectUtil
import com.google.gson.reflect.TypeToken
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat
import java.lang.reflect.Type

/**
 * The given calendars with their events in time order. A switch per calendar subscribes to it,
 * which schedules a reminder for each of its events; tapping an event opens its content.
 */
class CalendarListFragment : Fragment() {

    companion object {
        val ID_LIST = "id_list"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"

        /**
         * The JSON form of a list of calendar ids, e.g. "[3,5]".
         */
        val EVENTBERT_CALENDAR_LIST_TYPE: Type = object : TypeToken<ArrayList<Long>>() {}.type

        /**
         * idList is stored as a long array. A null fragmentBack means no back arrow.
         */
        fun newInstance(title: String?, idList: List<Long>, fragmentBack: Boolean?) =
            CalendarListFragment().apply {
                arguments = Bundle().apply {
                    putLongArray(ID_LIST, idList.toLongArray())
                    putString(TITLE, title)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                }
            }
    }

    /**
     * A strict ISO parser without milliseconds. A startDate in any other form makes parseMillis or
     * parseDateTime throw.
     */
    private val isoFormat = ISODateTimeFormat.dateTimeNoMillis()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Ids with no calendar in the database are skipped by mapNotNull. The remaining calendars
        // keep the order given by seqnbr, not the order of the id list.
        val calendars = args.getLongArray(ID_LIST)!!.asList()
            .mapNotNull { DatabaseHandler.getCalendarWithEventsById(it, requireContext()) }
            .filter { !it.calendarHeader.deleted }
            .sortedBy { it.calendarHeader.seqnbr }
        val onBack: (() -> Unit)? = if (args.getBoolean(FRAGMENT_BACK)) { { requireActivity().onBackPressed() } } else null
        return ComposeView(requireContext()).apply {
            setContent {
                Scaffold(topBar = { StyledTopBar(args.getString(TITLE) ?: "", onBack) }) { padding ->
                    LazyColumn(Modifier.padding(padding)) {
                        for (calendar in calendars) {
                            item { CalendarHeader(calendar) }
                            // The events are filtered and sorted inside the LazyColumn builder, so
                            // this repeats whenever the list content is rebuilt. The startDate !=
                            // null check guarantees that parseMillis here and parseDateTime in
                            // CalendarEventRow get a value. Earlier millis sort first.
                            items(calendar.calendarEvents.orEmpty()
                                .filter { !it.calendarEventHeader.deleted && it.calendarEventHeader.startDate != null }
                                .sortedBy { isoFormat.parseMillis(it.calendarEventHeader.startDate) }) { event ->
                                CalendarEventRow(event)
                                Divider()
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun CalendarHeader(calendar: EventbertCalendar) {
        val id = calendar.calendarHeader.id
        // remember seeds the switch from the stored subscription when this header enters
        // composition. After that, the local state and the preferences are changed together.
        var subscribed by remember { mutableStateOf(PreferenceHelper.isCalendarSubscribed(id, requireContext())) }
        val label = stringResource(R.string.calendar_subscribe)
        Row(Modifier.fillMaxWidth().padding(20.dp, 16.dp, 20.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(calendar.calendarHeader.title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Switch(
                checked = subscribed,
                onCheckedChange = {
                    if (it) PreferenceHelper.subscribeToCalendar(calendar, requireContext())
                    else PreferenceHelper.unsubscribeToCalendar(calendar, requireContext())
                    subscribed = it
                },
                modifier = Modifier.semantics { contentDescription = "$label ${calendar.calendarHeader.title}" }
            )
        }
    }

    @Composable
    private fun CalendarEventRow(event: CalendarEvent) {
        val header = event.calendarEventHeader
        // Without an offset-parsing option, Joda returns the start in the device's default time
        // zone, so the printed time is local to the device.
        val start = isoFormat.parseDateTime(header.startDate)
        Column(Modifier.fillMaxWidth().clickable { openContent(event) }.padding(20.dp, 8.dp)) {
            // All-day events show only the day pattern dd.MM.yyyy; timed events also show a
            // 24-hour HH:mm.
            Text(DateTimeFormat.forPattern(if (header.allDay) "dd.MM.yyyy" else "dd.MM.yyyy HH:mm").print(start), fontSize = 14.sp)
            Text(header.title, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * The first published content of the event opens; without one the tap does nothing.
     */
    private fun openContent(event: CalendarEvent) {
        // Only the first published content opens, even when there are several, unlike the list the
        // map and room screens open.
        val content = ContentObjectUtil.getPublishedUndeletedContent(event.content).firstOrNull() ?: return
        (activity as MainActivity).addChildFragment(
            ContentFragment.newInstance(event.calendarEventHeader.title, content.contentUrl, null, true, false)
        )
    }
}
