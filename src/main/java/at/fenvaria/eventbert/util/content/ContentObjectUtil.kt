package at.fenvaria.eventbert.util.content

import at.fenvaria.eventbert.data.ContentObject

object ContentObjectUtil {

    /**
     * Keeps the items that are not deleted and published now, in their order.
     */
    fun getPublishedUndeletedContent(contentList: List<ContentObject>?): ArrayList<ContentObject> {
        return ArrayList(contentList.orEmpty().filter { !it.deleted && it.isContentPublished })
    }
}
