/*
 * One stored answer text for a quiz challenge, linked by challenge id.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "answer")
data class Answer(
    @PrimaryKey var id: Long,
    var answer: String,
    var challenge: Long
)
