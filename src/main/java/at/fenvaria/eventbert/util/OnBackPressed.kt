package at.fenvaria.eventbert.util

/**
 * Implemented by child fragments that handle the back button themselves. Returns true when the
 * press was consumed.
 */
interface OnBackPressed {
    fun onBackPressed(): Boolean
}
