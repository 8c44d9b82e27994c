/*
 * One selectable option of a challenge with an accepted flag, linked by challenge id.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "choice")
data class Choice(
    @PrimaryKey var id: Long,
    var choice: String,
    var accepted: Boolean,
    var challenge: Long
)
