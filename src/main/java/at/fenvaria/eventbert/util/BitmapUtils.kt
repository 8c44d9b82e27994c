/*
 * Loads, orients, scales and saves bitmaps, with no mutable state kept between calls. rectifyImage
 * decodes an image file and passes it to rotateImage according to its EXIF orientation tag.
 * alignImageToTopLeftAndCropBottomRight reads the screen width through getScreenWidth and hands it
 * to getResizedBitmap for scaling. bitmapToFile writes a finished bitmap out as JPEG at quality
 * 100.
 */
package at.fenvaria.eventbert.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.DisplayMetrics
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

object BitmapUtils {

    val TAG = BitmapUtils::class.java.simpleName

    /**
     * Scales the bitmap so its width equals the screen width in pixels while keeping its aspect
     * ratio; a null bitmap throws at the !! call.
     */
    fun alignImageToTopLeftAndCropBottomRight(originalBitmap: Bitmap?, activity: Activity): Bitmap {
        val screenWidth = getScreenWidth(activity)
        val screenHeight = screenWidth / 2
        return getResizedBitmap(originalBitmap!!, screenWidth)
    }

    private fun getResizedBitmap(bm: Bitmap, newWidth: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // One factor is used for both axes, so a 2000x1500 bitmap on a 1080-pixel-wide screen
        // scales by 0.54 to 1080x810.
        val scaleWidth = newWidth.toFloat() / width

        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleWidth)
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)
    }

    private fun getScreenWidth(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    fun rectifyImage(context: Context, imageFile: File): Bitmap? {
        // If decoding by path returns null, a second attempt reads the file through a stream; a
        // missing file leaves bm null.
        var bm: Bitmap? = BitmapFactory.decodeFile(imageFile.absolutePath)
        if (bm == null) {
            try {
                bm = FileInputStream(imageFile).use { BitmapFactory.decodeStream(it) }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
        // Orientation is read through the content resolver; any exception here, including a null
        // bm reaching !!, returns bm exactly as decoded, without rotation.
        try {
            val uri = Uri.fromFile(imageFile)
            val exif = context.contentResolver.openInputStream(uri)!!.use { ExifInterface(it) }
            val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (rotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> bm = rotateImage(bm!!, 90f)
                ExifInterface.ORIENTATION_ROTATE_270 -> bm = rotateImage(bm!!, 270f)
                ExifInterface.ORIENTATION_ROTATE_180 -> bm = rotateImage(bm!!, 180f)
            }
        } catch (e: Exception) {
            // the bitmap is returned without rotation
        }

        return bm
    }

    fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Any exception while opening or writing the target, such as an unwritable path, is printed
     * and reported as false.
     */
    fun bitmapToFile(source: Bitmap, targetFile: File?): Boolean {
        return try {
            val fileStream = FileOutputStream(targetFile)
            fileStream.use { source.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }
}
