package at.fenvaria.eventbert.data.agendaitem

/**
 * Ties an agenda item id to a content id. When omitted, id defaults to 0 and wasUpdated to false.
 */
data class FavoriteHeader(
    val id: Long = 0,
    var agendaItemId: Long,
    var contentId: Long,
    var roomName: String,
    var wasUpdated: Boolean = false,
)
