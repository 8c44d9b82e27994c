/*
 * A titled hint text for one challenge, linked through the challenge id.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hint")
data class Hint(
    @PrimaryKey var id: Long,
    var title: String,
    var text: String,
    var challenge: Long
)
