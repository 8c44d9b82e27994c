package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.menuitem.MenuItem

/**
 * Orders stored menu items by their position.
 */
class MenuItemPositionComparator : Comparator<MenuItem> {
    override fun compare(a: MenuItem, b: MenuItem): Int =
        a.menuItemHeader.position.compareTo(b.menuItemHeader.position)
}
