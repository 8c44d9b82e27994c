/*
 * Holds a market place's own row; MarketPlace embeds it and adds the postings linked through the
 * junction table.
 */
package at.fenvaria.eventbert.data.marketplace

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "marketplace_header")
data class MarketPlaceHeader(
    @PrimaryKey @ColumnInfo(name = "marketPlaceId") var id: Long,
    var title: String,
    var headerImg: String?,
    var searchableCustomFields: String?
)
