/*
 * Builds the agenda screen's state from the database: non-deleted agenda items with their
 * non-deleted rooms, the favourites, and a map of per-day sections that each carry an expanded
 * flag. updateAgenda nests two database flows, so any emission of either one rebuilds the rooms,
 * the sorted list and the section map. A section is collapsed by default when its key time lies
 * before now. onFragmentStopped or onRestoreInstanceState can park saved flags in
 * savedHeaderStateMap, and the next rebuild applies them once and then clears them.
 */
package at.fenvaria.eventbert.ui.agenda

import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.database.DatabaseHandler
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class AgendaListFragmentComposeViewModel: ViewModel()  {
    private val _agendaFlow = MutableStateFlow<List<AgendaItem>>(emptyList())
    val agendaFlow: StateFlow<List<AgendaItem>> get() = _agendaFlow
    private val _favoriteFlow = MutableStateFlow<List<Favorite>>(emptyList())
    val favoriteFlow: StateFlow<List<Favorite>> get() = _favoriteFlow

    /**
     * Each key is the start Calendar of the first item of a day in sorted order, and each value
     * pairs the expanded flag with that day's items. Being a snapshot state map, every clear and
     * put is seen by Compose readers.
     */
    private val _sectionHeaders = mutableStateMapOf<Calendar, Pair<Boolean, ArrayList<AgendaItem>>>()
    val sectionHeaders: SnapshotStateMap<Calendar, Pair<Boolean, ArrayList<AgendaItem>>> get() = _sectionHeaders

    /**
     * Flags are matched to rebuilt sections by Calendar equality, so a flag only takes effect if a
     * section with an equal key is rebuilt.
     */
    var savedHeaderStateMap: HashMap<Calendar, Boolean>? = null

    fun updateAgenda() {
        // The collection runs in viewModelScope, so it stops when the ViewModel is cleared.
        viewModelScope.launch {
            // The favourites' collect never ends: a new agenda list cancels it and starts it anew.
            DatabaseHandler.getDB().agendaItemDao().getAllNonDeletedAgendaItemsAsFlow()
                .collectLatest { rawList: List<AgendaItem> ->
                    DatabaseHandler.getDB().favoriteDao().getFavoritesFlow().collect { favorites ->

                        _favoriteFlow.value = favorites

                        // This sits inside the favourites collect, so the room lookups run again
                        // on every favourites emission, and they mutate the shared AgendaItem
                        // objects.
                        for (agendaItem in rawList) {
                            // Attach the non-deleted rooms to each agenda item
                            val roomIds =
                                DatabaseHandler.getDB().roomDao().getRoomIdsForAgendaItemAsync(
                                    agendaItem.agendaItemHeader.id
                                )
                            val rooms = ArrayList<AgendaItemRoom>()
                            for (roomId in roomIds) {
                                val room =
                                    DatabaseHandler.getDB().roomDao().getRoomByIdAsync(roomId.toLong())
                                // A deleted room is dropped, so an item whose rooms are all
                                // deleted gets an empty list.
                                if (!room.agendaItemRoomHeader.deleted) {
                                    rooms.add(room)
                                }
                            }
                            agendaItem.rooms = rooms
                        }

                        // Sort all items and group them into one section per day
                        val sortedList: List<AgendaItem> = rawList.sorted()
                        var listOfAgendaItemsForSection: ArrayList<AgendaItem> = arrayListOf()
                        var lastSectionHeader: Calendar? = null

                        // The map is rebuilt from scratch, so a day that no longer has items
                        // disappears.
                        _sectionHeaders.clear()

                        Log.d(javaClass.simpleName, "sortedList: ${sortedList.size}")
                        val currentDate = Calendar.getInstance()
                        var startedInPast = false
                        // Example: items at 1 Mar 09:00, 1 Mar 14:00 and 2 Mar 10:00 give a
                        // section keyed 1 Mar 09:00 holding two items, then a section keyed 2 Mar
                        // 10:00 that is stored after the loop.
                        for (agendaItem in sortedList) {
                            startedInPast = false

                            if (_sectionHeaders.isEmpty()) {
                                // first section starts with the first item
                                lastSectionHeader = agendaItem.agendaItemHeader.startTime
                                listOfAgendaItemsForSection.add(agendaItem)
                                startedInPast = lastSectionHeader?.time?.before(currentDate.time) == true
                                var expanded = !startedInPast
                                // The list is stored by reference, so items appended later still
                                // show in this section, and a later put with the same key only
                                // replaces the pair.
                                _sectionHeaders.put(lastSectionHeader!!, Pair(expanded, listOfAgendaItemsForSection))
                                continue
                            }

                            // A null start time returns false, so that item joins the current
                            // section.
                            if (nextAgendaDailyHeader(lastSectionHeader, agendaItem.agendaItemHeader?.startTime)) {
                                startedInPast = lastSectionHeader?.time?.before(currentDate.time) == true
                                var expanded = !startedInPast
                                _sectionHeaders.put(lastSectionHeader!!, Pair(expanded, listOfAgendaItemsForSection))

                                // init next section
                                listOfAgendaItemsForSection = arrayListOf()
                                lastSectionHeader = agendaItem.agendaItemHeader.startTime
                                listOfAgendaItemsForSection.add(agendaItem)

                            } else {
                                // next agenda is already on last Date, just add to current section
                                listOfAgendaItemsForSection.add(agendaItem)
                            }
                        }
                        // This stores the section still open when the loop ends, which the loop
                        // never stores itself.
                        lastSectionHeader?.let {
                            Log.d(javaClass.simpleName, "lastSectionHeader: $it")
                            startedInPast = it.time?.before(currentDate.time) == true
                            var expanded = !startedInPast
                            _sectionHeaders.put(it, Pair(expanded, listOfAgendaItemsForSection))
                        }

                        // This is published after the sections are built, so both reflect the same
                        // list.
                        _agendaFlow.value = sortedList

                        // Example: a saved true for a past day re-expands it over its default of
                        // false, and saved keys with no rebuilt section are skipped.
                        savedHeaderStateMap?.let { stateMap ->
                            for (headerDate in stateMap.keys) {
                                val expanded = stateMap[headerDate]!!
                                val items = _sectionHeaders[headerDate]?.second ?: continue
                                _sectionHeaders[headerDate] = Pair(expanded, items)
                            }
                        }
                        // The flags are applied once, so later emissions fall back to the
                        // time-based defaults.
                        savedHeaderStateMap = null
                    }
                }
        }
    }

    /**
     * Checks whether both dates are set and fall on different calendar days.
     */
    private fun nextAgendaDailyHeader(
        previousAgendaItemHeaderDate: Calendar?,
        currentAgendaItemHeaderDate: Calendar?
    ): Boolean {
        if (previousAgendaItemHeaderDate != null && currentAgendaItemHeaderDate != null) {
            val currentAgendaItemDay: Int = currentAgendaItemHeaderDate.get(Calendar.DATE)
            val currentAgendaItemMonth: Int = currentAgendaItemHeaderDate.get(Calendar.MONTH)
            val currentAgendaItemYear: Int = currentAgendaItemHeaderDate.get(Calendar.YEAR)

            val previousAgendaItemDay = previousAgendaItemHeaderDate.get(Calendar.DATE)
            val previousAgendaItemMonth = previousAgendaItemHeaderDate.get(Calendar.MONTH)
            val previousAgendaItemYear = previousAgendaItemHeaderDate.get(Calendar.YEAR)
            // Day, month and year are read in each Calendar's own time zone, so 31 Jan and 31 Mar
            // count as different days because their months differ.
            return ((currentAgendaItemDay != previousAgendaItemDay) || (currentAgendaItemMonth != previousAgendaItemMonth) || (currentAgendaItemYear != previousAgendaItemYear))
        } else {
            return false
        }
    }

    /**
     * Only the flags are saved, and a missing pair counts as collapsed; onRestoreInstanceState
     * reads the same key back.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val stateMap = HashMap<Calendar, Boolean>()
        for (date in _sectionHeaders.keys) {
            val expanded = _sectionHeaders[date]?.first ?: false
            stateMap[date] = expanded
        }
        outState.putSerializable("sectionHeaders", stateMap)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // The safe cast yields null for anything but a HashMap, and then any flags already pending
        // are kept.
        val stateMap = savedInstanceState?.getSerializable("sectionHeaders") as? HashMap<Calendar, Boolean>
        if (stateMap != null) {
            savedHeaderStateMap = stateMap
        }
    }

    /**
     * This takes the same snapshot as onSaveInstanceState but keeps it in memory for the next
     * rebuild.
     */
    fun onFragmentStopped() {
        val stateMap = HashMap<Calendar, Boolean>()
        for (date in _sectionHeaders.keys) {
            val expanded = _sectionHeaders[date]?.first ?: false
            stateMap[date] = expanded
        }
        savedHeaderStateMap = stateMap
    }

}
