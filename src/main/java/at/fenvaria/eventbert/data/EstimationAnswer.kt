package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An estimate between minValue and maxValue earns points.
 */
@Entity(tableName = "estimation_answer")
data class EstimationAnswer(
    @PrimaryKey var id: Long,
    var minValue: Double,
    var maxValue: Double,
    var points: Int,
    var challenge: Long
)
