package at.fenvaria.eventbert

import androidx.fragment.app.Fragment

/**
 * Navigation the hosting activity offers its fragments: a child screen is pushed onto the current
 * tab's container.
 */
interface NavControllerInterface {
    fun addChildFragment(fragment: Fragment)
}
