package at.fenvaria.eventbert.util.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import androidx.activity.result.contract.ActivityResultContract

/**
 * Starts the chooser intent of a FilePickerRequest and returns the picked URIs; an empty array
 * means nothing was picked.
 */
class FilePickerContract : ActivityResultContract<FilePickerRequest, Array<Uri>>() {

    override fun createIntent(context: Context, input: FilePickerRequest): Intent = input.intent

    override fun parseResult(resultCode: Int, intent: Intent?): Array<Uri> {
        val uris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent) ?: return arrayOf()
        return arrayOf(*uris)
    }
}
