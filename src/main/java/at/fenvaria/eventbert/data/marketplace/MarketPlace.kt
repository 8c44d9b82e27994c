package at.fenvaria.eventbert.data.marketplace

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * A market place with its postings.
 */
data class MarketPlace(
    @Embedded var marketPlaceHeader: MarketPlaceHeader,
    @Relation(
        parentColumn = "marketPlaceId",
        entityColumn = "marketPlacePostingId",
        associateBy = Junction(MarketPlacePostingCrossReference::class)
    )
    var postings: List<MarketPlacePosting>?
)
