package at.fenvaria.eventbert.ui

import at.fenvaria.eventbert.data.EventCode

/**
 * Orders the events of the chooser list by their sequence number.
 */
class EventCodeComparator : Comparator<EventCode> {
    override fun compare(first: EventCode, second: EventCode): Int = first.seqnbr.compareTo(second.seqnbr)
}
