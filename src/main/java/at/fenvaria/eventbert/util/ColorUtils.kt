/*
 * Converts color strings and packed ARGB ints into Compose colors, and scales a Compose color's
 * alpha.
 */
package at.fenvaria.eventbert.util

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color

object ColorUtils {

    fun getComposeColor(colorString: String?, fallbackColor: Color): Color {
        if (colorString.isNullOrEmpty()) return fallbackColor
        // parseColor throws IllegalArgumentException for strings it cannot read; the shifts then
        // unpack ARGB, so "#80FF0000" gives red 1.0 and alpha 128/255, about 0.5.
        val androidColor = AndroidColor.parseColor(colorString)
        val red = (androidColor shr 16) and 0xFF
        val green = (androidColor shr 8) and 0xFF
        val blue = androidColor and 0xFF
        val alpha = (androidColor shr 24) and 0xFF

        return Color(red / 255f, green / 255f, blue / 255f, alpha / 255f)
    }

    fun getComposeColor(androidColor: Int): Color {
        return Color(
            AndroidColor.red(androidColor) / 255f,
            AndroidColor.green(androidColor) / 255f,
            AndroidColor.blue(androidColor) / 255f,
            AndroidColor.alpha(androidColor) / 255f
        )
    }

    fun addOpacityToColor(color: Color, opacity: Float): Color {
        // Alpha 0.8 with opacity 0.5 gives 0.4; results outside 0..1 are clamped.
        return Color(color.red, color.green, color.blue, (color.alpha * opacity).coerceIn(0f, 1f))
    }
}
