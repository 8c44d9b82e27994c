package at.fenvaria.eventbert.data.agendaitem

/**
 * Links one agenda item to one content object by their ids.
 */
data class FavoriteCrossReference (
    val agendaItemId: Long,
    val contentId: Long
)
