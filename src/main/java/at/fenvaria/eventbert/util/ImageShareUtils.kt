package at.fenvaria.eventbert.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import java.io.File
import kotlin.concurrent.thread

object ImageShareUtils {
    private val TAG = this::class.java.simpleName

    /**
     * Fetches the image at url (through Glide's cache) into filesDir/images and offers it to other
     * apps with ACTION_SEND, through the app's FileProvider. The fetch runs on a worker thread,
     * which also starts the chooser; a failure is only logged.
     */
    fun startShareIntentFromImageUrl(url: String, context: Context) {
        thread {
            try {
                val image = Glide.with(context.applicationContext).asFile().load(url).submit().get()
                val folder = File(context.filesDir, "images").apply { mkdirs() }
                val shared = image.copyTo(File(folder, "shared_image"), overwrite = true)
                val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", shared)
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                Log.e(TAG, "unable to share image $url", e)
            }
        }
    }
}
