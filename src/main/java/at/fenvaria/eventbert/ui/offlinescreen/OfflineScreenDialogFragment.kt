package at.fenvaria.eventbert.ui.offlinescreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import at.fenvaria.eventbert.R

/**
 * Tells why loading failed and offers a retry. Shown as a full-screen dialog, or inline when it is
 * added to a container. The retry button closes it and hands its retry type to the callback; the
 * optional dismiss button only closes it.
 */
class OfflineScreenDialogFragment : DialogFragment() {

    interface OfflineScreenCallback {
        fun onRetry(retryType: String)
    }

    companion object {
        const val RETRY_SYNC_TYPE_FULL = "retry_sync_type_full"
        const val RETRY_SYNC_APPS = "retry_sync_apps"
        const val RETRY_SYNC_TYPE_FCM_AND_FULL_SYNC = "retry_sync_type_fcm_and_full_sync"

        /**
         * Error codes besides these two are HTTP status codes.
         */
        const val UNDEFINDED_ERROR = -1
        const val NO_INTERNET_CONENCTION = 0

        private const val ERROR_CODE = "error_code"
        private const val RETRY_TYPE = "retry_type"
        private const val SHOW_DISMISS_BUTTON = "show_dismiss_button"
        private const val BACK_BUTTON_TEXT = "back_button_text"

        /**
         * An empty backButtonText keeps the dismiss button's default text.
         */
        fun newInstance(errorCode: Int, retryType: String, showDismissButton: Boolean, backButtonText: String = ""): OfflineScreenDialogFragment {
            val fragment = OfflineScreenDialogFragment()
            fragment.arguments = bundleOf(
                ERROR_CODE to errorCode,
                RETRY_TYPE to retryType,
                SHOW_DISMISS_BUTTON to showDismissButton,
                BACK_BUTTON_TEXT to backButtonText
            )
            return fragment
        }
    }

    private var callback: OfflineScreenCallback? = null

    fun setCallback(callback: OfflineScreenCallback) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.NotificationDialog)
        // Without a dismiss button the screen is only left by retrying.
        isCancelable = requireArguments().getBoolean(SHOW_DISMISS_BUTTON)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.offline_screen_dialog_fragment, container, false)
        val args = requireArguments()

        view.findViewById<TextView>(R.id.offline_screen_message).text = getErrorMessage(args.getInt(ERROR_CODE))
        view.findViewById<Button>(R.id.offline_screen_retry_button).setOnClickListener {
            dismissAllowingStateLoss()
            callback?.onRetry(args.getString(RETRY_TYPE)!!)
        }

        val dismissButton = view.findViewById<Button>(R.id.offline_screen_dismiss_button)
        dismissButton.visibility = if (args.getBoolean(SHOW_DISMISS_BUTTON)) View.VISIBLE else View.GONE
        val backButtonText = args.getString(BACK_BUTTON_TEXT)
        if (!backButtonText.isNullOrEmpty()) {
            dismissButton.text = backButtonText
        }
        dismissButton.setOnClickListener { dismissAllowingStateLoss() }
        return view
    }

    private fun getErrorMessage(errorCode: Int): String {
        return when (errorCode) {
            NO_INTERNET_CONENCTION -> getString(R.string.offline_screen_no_internet_text)
            UNDEFINDED_ERROR -> getString(R.string.offline_screen_undefined_error_text)
            else -> getString(R.string.offline_screen_server_error_text, errorCode)
        }
    }
}
