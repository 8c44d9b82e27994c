/*
 * Junction through which MenuItem loads its quizzes, pairing menu item and quiz ids that foreign
 * keys tie to existing rows.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.Quiz

/**
 * The reversed index serves lookups that start from quizId.
 */
@Entity(
    primaryKeys = ["menuItemId", "quizId"],
    foreignKeys = [
        ForeignKey(entity = MenuItemHeader::class, parentColumns = ["menuItemId"], childColumns = ["menuItemId"]),
        ForeignKey(entity = Quiz::class, parentColumns = ["quizId"], childColumns = ["quizId"])
    ],
    indices = [Index(value = ["quizId", "menuItemId"], name = "menuItemQuizCrossRefIndex")]
)
data class MenuItemQuizCrossReference(
    val menuItemId: Long,
    val quizId: Long
)
