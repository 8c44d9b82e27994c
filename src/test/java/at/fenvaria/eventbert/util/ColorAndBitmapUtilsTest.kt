/*
 * Checks two utility objects under Robolectric: ColorUtils turns hex strings and packed ARGB ints
 * into Compose colors and scales alpha, and BitmapUtils writes a bitmap to a file that is then
 * read back turned upright by its EXIF orientation tag.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ColorAndBitmapUtilsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun colorStringsBecomeComposeColorsAndOpacityScalesAlpha() {
        assertEquals(Color(0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1f), ColorUtils.getComposeColor("#336699", Color.Red))
        // 0x80336699 holds alpha 0x80 in the top byte, so the expected alpha is 128/255; toInt()
        // wraps the Long into a negative Int with the same bits.
        assertEquals(Color(0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 0x80 / 255f), ColorUtils.getComposeColor(0x80336699.toInt()))
        assertEquals(Color.Red, ColorUtils.getComposeColor(null, Color.Red))
        assertEquals(0.4f, ColorUtils.addOpacityToColor(Color(0f, 0f, 0f, 0.8f), 0.5f).alpha, 0.01f)
    }

    @Test
    fun photoIsWrittenAndTurnedUprightByItsExifOrientation() {
        val file = File(context.filesDir, "photo.jpg")
        val wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        assertEquals(true, BitmapUtils.bitmapToFile(wide, file))
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }

        val upright = BitmapUtils.rectifyImage(context, file)!!
        // A 90-degree turn swaps the sides, so the 40 by 20 bitmap comes back 20 wide and 40 high.
        assertEquals(20, upright.width)
        assertEquals(40, upright.height)
    }
}
