package at.fenvaria.eventbert.data.timeline

/**
 * The user who wrote a timeline posting; stored inside the posting row.
 */
data class Author(
    var id: Long,
    var first_name: String?,
    var last_name: String?,
    var email: String?,
    var profile_img: String?
)
