/*
 * Room access for menu items: loads every menu item header together with four counts computed in
 * SQL, and upserts headers and each kind of link row (content, quiz, collection, blog, calendar)
 * in separate calls. A blocking variant of the load runs it on a worker thread behind a one-count
 * latch.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemHeader
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class MenuItemDao {
    /**
     * Menu items with their links. Blogs and calendars count only when linked and not deleted;
     * map view items and agenda items are not linked to menu items, so all undeleted ones count.
     */
    @Transaction
    @Query(
        "SELECT *, " +
            "(SELECT COUNT(*) FROM MenuItemBlogCrossReference AS ref INNER JOIN blog_header ON ref.blogId = blog_header.blogId " +
            "WHERE ref.menuItemId = menuitem_header.menuItemId AND blog_header.deleted = 0) AS numberOfUndeletedBlog, " +
            "(SELECT COUNT(*) FROM MenuItemCalendarCrossReference AS ref INNER JOIN eventbertcalendar_header ON ref.calendarId = eventbertcalendar_header.calendarId " +
            "WHERE ref.menuItemId = menuitem_header.menuItemId AND eventbertcalendar_header.deleted = 0) AS numberOfUndeletedCalendar, " +
            "(SELECT COUNT(*) FROM mapviewitem_header WHERE deleted = 0) AS numberOfUndeletedMapViewItems, " +
            "(SELECT COUNT(*) FROM agendaitem_header WHERE deleted = 0) AS numberOfUndeletedAgendaItems " +
            "FROM menuitem_header"
    )
    /**
     * Each count is a subquery per menu item row; only the blog and calendar counts depend on that
     * row's menuItemId. Example: a menu item linked to three blogs, one marked deleted, gets
     * numberOfUndeletedBlog 2; with five undeleted map view items stored, every menu item gets
     * numberOfUndeletedMapViewItems 5.
     */
    abstract fun getAllMenuItems(): List<MenuItem>

    /**
     * Writing a header does not write its links; each relation needs its own insert call below.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemHeader: MenuItemHeader)

    /**
     * Each link overload replaces a stored row with the same key and adds new pairs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemContentCrossReference: MenuItemContentCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemQuizCrossReference: MenuItemQuizCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemCollectionCrossReference: MenuItemCollectionCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemBlogCrossReference: MenuItemBlogCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemCalendarCrossReference: MenuItemCalendarCrossReference)

    /**
     * Blocks until the query has run on a worker thread.
     */
    fun getAllMenuItemsAsync(): List<MenuItem> {
        // Starting from an empty list means the caller gets an empty list, not an exception, when
        // the query throws on the worker.
        var menuItems: List<MenuItem> = ArrayList()
        CountDownLatch(1).apply {
            thread {
                try {
                    menuItems = getAllMenuItems()
                } finally {
                    // finally opens the latch even on failure; without it await would never
                    // return.
                    countDown()
                }
            }
            await()
        }
        return menuItems
    }
}
