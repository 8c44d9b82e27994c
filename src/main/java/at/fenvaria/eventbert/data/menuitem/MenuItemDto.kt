package at.fenvaria.eventbert.data.menuitem

import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz

/**
 * A menu entry as the backend sends it: its content and quizzes in full, the collections, blogs
 * and calendars it links to by id (they come with their own syncs).
 */
class MenuItemDto(
    val menuItemHeader: MenuItemHeader,
    val content: List<ContentObject>?,
    val quiz: List<Quiz>?,
    val collection: List<Long>?,
    val blog: ArrayList<Long>?,
    val calendar: ArrayList<Long>?
) {
    fun toMenuItem(): MenuItem = MenuItem(menuItemHeader, content, quiz, null, blog, calendar)
}
