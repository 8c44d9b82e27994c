/*
 * Links a favorited content object to its agenda item, which is either found by id in the shared
 * SyncManager list or passed in directly. References sort by the item's start time.
 */
package at.fenvaria.eventbert.data

import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.agendaitem.AgendaItem

class FavoriteReference : Comparable<FavoriteReference> {
    var wasUpdated = false

    var contentId: Long = 0

    var agendaItemId: Long = 0

    var agendaItem: AgendaItem? = null

    /**
     * Copies the last item in SyncManager.agendaItemList whose header id matches. If the list is
     * null or nothing matches, agendaItem stays null.
     */
    constructor(contentId: Long, agendaItemId: Long) {
        this.contentId = contentId
        this.agendaItemId = agendaItemId
        if (SyncManager.agendaItemList != null) {
            for (agendaItem in SyncManager.agendaItemList!!) {
                if (agendaItem.agendaItemHeader.id == agendaItemId) {
                    this.agendaItem = agendaItem.copy()
                }
            }
        }

        // keep only the referenced content object (or none) on the copied item
        var targetContentObject: ContentObject? = null
        if (this.agendaItem?.content != null) {
            for (contentObject in this.agendaItem?.content!!) {
                if (contentObject.id == contentId) {
                    targetContentObject = contentObject
                }
            }
        }

        val contentObjectList : ArrayList<ContentObject> = ArrayList<ContentObject>()
        if (targetContentObject != null) {
            contentObjectList.add(targetContentObject)
        }

        // Assigns a new list to the copy, so the item in the shared list keeps its content. The
        // copy holds one entry or none.
        this.agendaItem?.content = contentObjectList
    }

    /**
     * Uses the given item as it is, without copying it or trimming its content.
     */
    constructor(contentId: Long, agendaItem: AgendaItem) {
        this.contentId = contentId
        this.agendaItem = agendaItem
        this.agendaItemId = agendaItem.agendaItemHeader.id
    }

    /**
     * References with a start time sort before those without one, two without one are equal.
     * Otherwise they sort in ascending start-time order.
     */
    override fun compareTo(other: FavoriteReference): Int {
        if (other.agendaItem?.agendaItemHeader?.startTime == null)
            return if (this.agendaItem?.agendaItemHeader?.startTime == null) 0 else -1
        else if (this.agendaItem?.agendaItemHeader?.startTime  == null)
            return 1
        else if (this.agendaItem?.agendaItemHeader?.startTime != null) {
            // Both start times are present here, so the order follows their natural comparison.
            return this.agendaItem!!.agendaItemHeader.startTime!!
                .compareTo(other.agendaItem?.agendaItemHeader?.startTime)
        } else
            return 0
    }
}
