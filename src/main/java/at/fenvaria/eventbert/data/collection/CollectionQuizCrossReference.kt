/*
 * Links collections to quizzes, one row per pair, and the foreign keys tie each id to an existing
 * collection header or quiz row.
 */
package at.fenvaria.eventbert.data.collection

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.Quiz

/**
 * The reversed index lets lookups start from quizId.
 */
@Entity(
    primaryKeys = ["collectionId", "quizId"],
    foreignKeys = [
        ForeignKey(entity = CollectionHeader::class, parentColumns = ["collectionId"], childColumns = ["collectionId"]),
        ForeignKey(entity = Quiz::class, parentColumns = ["quizId"], childColumns = ["quizId"])
    ],
    indices = [Index(value = ["quizId", "collectionId"], name = "collectionQuizCrossRefIndex")]
)
data class CollectionQuizCrossReference(
    val collectionId: Long,
    val quizId: Long
)
