package at.fenvaria.eventbert.data.menuitem

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.collection.CollectionHeader

/**
 * A menu entry with what it links to. Blogs and calendars are given by id. The counts of undeleted
 * blogs, calendars, map view items and agenda items are filled in by MenuItemDao.getAllMenuItems
 * and stay 0 on items not read from the database.
 */
data class MenuItem(
    @Embedded var menuItemHeader: MenuItemHeader,
    @Relation(
        parentColumn = "menuItemId",
        entityColumn = "contentId",
        associateBy = Junction(MenuItemContentCrossReference::class)
    )
    var content: List<ContentObject>?,
    @Relation(
        parentColumn = "menuItemId",
        entityColumn = "quizId",
        associateBy = Junction(MenuItemQuizCrossReference::class)
    )
    var quiz: List<Quiz>?,
    @Relation(
        entity = CollectionHeader::class,
        parentColumn = "menuItemId",
        entityColumn = "collectionId",
        associateBy = Junction(MenuItemCollectionCrossReference::class)
    )
    var collection: List<Collection>?,
    @Relation(
        entity = MenuItemBlogCrossReference::class,
        parentColumn = "menuItemId",
        entityColumn = "menuItemId",
        projection = ["blogId"]
    )
    var blog: List<Long>?,
    @Relation(
        entity = MenuItemCalendarCrossReference::class,
        parentColumn = "menuItemId",
        entityColumn = "menuItemId",
        projection = ["calendarId"]
    )
    var calendar: List<Long>?
) {
    var numberOfUndeletedBlog: Int = 0
    var numberOfUndeletedCalendar: Int = 0
    var numberOfUndeletedMapViewItems: Int = 0
    var numberOfUndeletedAgendaItems: Int = 0

    val numberOfUndeletedContents: Int
        get() = content?.count { !it.deleted } ?: 0
    val numberOfUndeletedQuiz: Int
        get() = quiz?.count { !it.deleted } ?: 0
    val numberOfUndeletedCollections: Int
        get() = collection?.count { !it.collectionHeader.deleted } ?: 0

    /**
     * A local entry (such as settings) that links to nothing.
     */
    @Ignore
    constructor(title: String, icon: String, type: String, id: Int) : this(
        MenuItemHeader(id.toLong(), title, icon, 0, type, null, -1, null, false, null, null, null, false),
        null, null, null, null, null
    )

    fun hasTimelineItem(): Boolean = menuItemHeader.time_line != -1L
}
