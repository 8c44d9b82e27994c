package at.fenvaria.eventbert.data

import java.util.ArrayList

data class Quiz(
    var id: Long,
    var title: String,
    var text: String,
    var image: String?,
    var success_level: Int = 0,
    var challenges: ArrayList<Challenge>?,
    var deleted: Boolean
)
