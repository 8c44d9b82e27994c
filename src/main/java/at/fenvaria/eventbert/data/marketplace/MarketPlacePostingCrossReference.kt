/*
 * Junction table behind MarketPlace's postings: each row pairs a market place with one posting,
 * and the foreign keys tie both ids to existing rows.
 */
package at.fenvaria.eventbert.data.marketplace

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The primary key keeps each pair once; the reversed index serves lookups by posting.
 */
@Entity(
    primaryKeys = ["marketPlaceId", "marketPlacePostingId"],
    foreignKeys = [
        ForeignKey(entity = MarketPlaceHeader::class, parentColumns = ["marketPlaceId"], childColumns = ["marketPlaceId"]),
        ForeignKey(entity = MarketPlacePosting::class, parentColumns = ["marketPlacePostingId"], childColumns = ["marketPlacePostingId"])
    ],
    indices = [Index(value = ["marketPlacePostingId", "marketPlaceId"], name = "marketPlacePostingCrossRefIndex")]
)
data class MarketPlacePostingCrossReference(
    val marketPlaceId: Long,
    val marketPlacePostingId: Long
)
