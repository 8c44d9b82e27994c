package at.fenvaria.eventbert.data.marketplace

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An entry of a market place. eventApp, owner and marketPlace are ids; details and customFields
 * are kept as the text they arrive in.
 */
@Entity(tableName = "marketplaceposting")
data class MarketPlacePosting(
    @PrimaryKey @ColumnInfo(name = "marketPlacePostingId") var id: Long,
    var title: String,
    var created_at: String,
    var updated_at: String,
    var deleted: Boolean,
    var description: String,
    var headerImg: String,
    var publishDate: String?,
    var unpublishDate: String?,
    var searchableFullText: String,
    var sortString: String,
    var eventApp: Long,
    var owner: Long,
    var marketPlace: Long,
    var details: String?,
    var customFields: String?
)
