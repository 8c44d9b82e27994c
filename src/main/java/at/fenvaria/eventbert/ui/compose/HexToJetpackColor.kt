package at.fenvaria.eventbert.ui.compose

import androidx.compose.ui.graphics.Color

object HexToJetpackColor {
    /**
     * The colour of a "#RRGGBB" or "#AARRGGBB" text, or null for null or a text that is no colour.
     */
    fun getColor(hex: String?): Color? {
        if (hex == null) return null
        return try {
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
