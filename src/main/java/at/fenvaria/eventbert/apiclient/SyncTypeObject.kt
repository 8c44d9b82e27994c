package at.fenvaria.eventbert.apiclient

/**
 * One sync of a full sync. identifier is the type's name, followed by "_" and the item id for
 * syncs of a single blog, calendar, timeline or quiz (for example "BLOG_ITEM_3"). It keys the
 * response map, the sync flags and the sync timestamps.
 */
class SyncTypeObject(val syncType: SyncManager.SyncTypes, val itemId: Long? = null) {
    @JvmField
    val identifier: String = if (itemId == null) syncType.name else "${syncType.name}_$itemId"

    fun getIdentifier(): String = identifier
}
