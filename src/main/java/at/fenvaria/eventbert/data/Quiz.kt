/*
 * Room entity for the quiz table; id is stored in the quizId column, and success_level defaults to
 * 0.
 */
package at.fenvaria.eventbert.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.ArrayList

@Entity(tableName = "quiz")
data class Quiz(
    @PrimaryKey @ColumnInfo(name = "quizId") var id: Long,
    var title: String,
    var text: String,
    var image: String?,
    var success_level: Int = 0,
    var challenges: ArrayList<Challenge>?,
    var deleted: Boolean
)
