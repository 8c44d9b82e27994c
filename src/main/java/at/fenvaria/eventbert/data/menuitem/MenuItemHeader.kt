package at.fenvaria.eventbert.data.menuitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One entry of the app's menu. position orders the entries; time_line is the id of the item's
 * timeline, or -1 when it has none.
 */
@Entity(tableName = "menuitem_header")
data class MenuItemHeader(
    @PrimaryKey @ColumnInfo(name = "menuItemId") var id: Long,
    var title: String,
    var icon: String?,
    @ColumnInfo(name = "seqnbr") var position: Int,
    var type: String,
    var url: String?,
    var time_line: Long,
    var headerImg: String?,
    var deleted: Boolean,
    var quiz_position: String?,
    var publishDate: String?,
    var unpublishDate: String?,
    var disable_pull_to_refresh: Boolean
)
