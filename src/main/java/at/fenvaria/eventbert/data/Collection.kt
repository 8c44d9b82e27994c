package at.fenvaria.eventbert.data

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference

/**
 * A content collection with the quiz linked to it, if any.
 */
data class Collection(
    @Embedded var collectionHeader: CollectionHeader,
    @Relation(
        parentColumn = "collectionId",
        entityColumn = "quizId",
        associateBy = Junction(CollectionQuizCrossReference::class)
    )
    var quiz: Quiz?
)
