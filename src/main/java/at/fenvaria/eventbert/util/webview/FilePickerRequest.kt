package at.fenvaria.eventbert.util.webview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

/**
 * A file chooser intent from the WebView together with the callback that waits for its result.
 */
class FilePickerRequest(val intent: Intent, val filePathCallback: ValueCallback<Array<Uri?>?>?)
