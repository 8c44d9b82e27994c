package at.fenvaria.eventbert.util.webview

/**
 * Told when a FullscreenWebViewFragment closes; refresh is true when its page asked for it.
 */
interface FullscreenWebViewFragmentCallback {
    fun fullscreenWebViewFragmentCallback(refresh: Boolean)
}
