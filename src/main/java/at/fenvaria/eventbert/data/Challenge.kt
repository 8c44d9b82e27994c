package at.fenvaria.eventbert.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion

/**
 * One step of a quiz. Hints and answer options are stored as JSON. The optional regions say where
 * the challenge becomes active and where it is answered; their column prefixes are kept as the
 * stored schema spells them.
 */
@Entity(tableName = "challenge")
data class Challenge(
    @PrimaryKey var id: Long,
    var title: String,
    var image: String,
    var type: String,
    var getReadyMessage: String,
    var hideTitle: Boolean,
    var text: String,
    var question: String,
    var points: Int,
    var seqnbr: Int,
    var successMessage: String,
    var failMessage: String,
    var hints: List<Hint>,
    var estimation_answers: List<EstimationAnswer>,
    var choices: List<Choice>,
    var answers: List<Answer>,
    var deleted: Boolean,
    @Embedded(prefix = "active_region_") var active_region: Region?,
    @Embedded(prefix = "anser_region_") var answer_region: Region?,
    @Embedded(prefix = "active_beacon_") var active_beacon: BeaconRegion?,
    @Embedded(prefix = "answer_region_") var answer_beacon: BeaconRegion?
)
