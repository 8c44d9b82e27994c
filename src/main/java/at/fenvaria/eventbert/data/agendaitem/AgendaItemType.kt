package at.fenvaria.eventbert.data.agendaitem

/**
 * Category of an agenda item, stored inside the agendaitem_header row.
 */
data class AgendaItemType(
    var typeId: Long,
    var title: String,
    var color: Int,
    var viewtype: String?
)
