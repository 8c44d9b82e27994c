/*
 * Shows one URL in a full-screen dialog that hosts a WebView, and routes the page's links, file
 * inputs and closing back to the app. onCreate registers two activity-result launchers,
 * onCreateView styles the close button, and setupWebView configures the WebView and attaches the
 * two inner clients. FullScreenWebViewClient intercepts navigation: deep links go through
 * DeepLinkParser, a URL ending in "dismiss" reports true to the callback and closes the dialog,
 * and load errors swap in an offline layout. FullscreenWebChromeClient handles popup windows and
 * file inputs, parking the page's ValueCallback on the fragment so the launcher results can answer
 * it. onResume loads entryUrl on the first show, or again once showOfflineLayout has blanked the
 * page.
 */
package at.fenvaria.eventbert.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.util.BitmapUtils
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.webview.FilePickerContract
import at.fenvaria.eventbert.util.webview.FilePickerRequest
import at.fenvaria.eventbert.util.webview.FullscreenWebViewFragmentCallback

import java.io.File

/**
 * Implements FullscreenWebViewFragmentCallback itself so it can pass itself as the callback to the
 * nested instances that onCreateWindow opens; its own implementation below only logs.
 */
class FullscreenWebViewFragment : DialogFragment(), FullscreenWebViewFragmentCallback,
    DialogInterface.OnDismissListener {
    val TAG = javaClass.simpleName
    /**
     * Compared with webView.url in onResume; showOfflineLayout loads the same literal, so a
     * blanked page reloads entryUrl on the next resume.
     */
    val BLANK_URL = "about:blank"

    var webView: WebView? = null
    /**
     * Holds savedInstanceState from onCreate; it is null on a first creation, and setupWebView
     * restores WebView state only when it is non-null.
     */
    var webViewBundle: Bundle? = null
    var entryUrl: String? = null
    /**
     * Set by FullscreenWebChromeClient.onShowFileChooser and answered from the launcher results
     * registered in onCreate, which is why it lives on the fragment and not on the chrome client.
     */
    private var filePathCallback: ValueCallback<Array<Uri?>?>? = null
    private var fullScreenWebViewClient: FullScreenWebViewClient? = null
    private var fullScreenWebChromeClient: FullscreenWebChromeClient? = null
    var callback: FullscreenWebViewFragmentCallback? = null

    private var filePickerLauncher: ActivityResultLauncher<FilePickerRequest>? = null
    var takePictureResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Makes onResume load entryUrl exactly once; later resumes keep whatever page is showing
     * unless it is about:blank.
     */
    var firstLoad = true

    /**
     * Both launchers are registered here because registerForActivityResult must be called before
     * the fragment is started, not at the moment a file input is tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webViewBundle = savedInstanceState
        setStyle(STYLE_NORMAL, R.style.NotificationDialog)

        /** Register for Result to Take a Picture **/
        takePictureResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    /** get the path of the resulting image **/
                    val imagePath = context!!.filesDir.toString() +
                            PreferenceManager.getDefaultSharedPreferences(
                                MyApplication.getApplicationContext()
                            ).getString("imageRequestUri", "")
                    // Rebuilds the captured file's location by appending the path that
                    // onShowFileChooser stored just before launching the camera to filesDir; the
                    // camera writes to EXTRA_OUTPUT, so the result intent carries no image of its
                    // own.
                    val file = File(imagePath)
                    /** rectify the photo **/
                    BitmapUtils.rectifyImage(requireContext(), file)
                    BitmapUtils.rectifyImage(requireContext(), file)
                    // Built the same way as in onShowFileChooser, so getUriForFile resolves the
                    // file through the same provider that the camera wrote to.
                    val authority = requireContext().packageName + ".provider"
                    // The page receives a content URI rather than a file path, because a WebView
                    // file input is answered with an array of Uris.
                    val uri = FileProvider.getUriForFile(requireContext(), authority, file)
                    /** let the actual input field of the web form know that a new image is attached **/
                    filePathCallback?.onReceiveValue(arrayOf(uri))
                } else {
                    // A cancelled capture answers null, so the page's file input works again.
                    filePathCallback?.onReceiveValue(null)
                }
            }
        /** File picker launcher to handle the result of a file picker **/
        filePickerLauncher = registerForActivityResult(
            FilePickerContract()
        ) { result ->
            /** Set the file path callback with Uri if any file was picked **/
            if (result.isNotEmpty()) {
                // Spreads the picked results into a new array for the callback; a multi-select
                // pick passes all of them at once.
                filePathCallback?.onReceiveValue(arrayOf(*result))
            } else {
                // Handle cancellation
                filePathCallback?.onReceiveValue(null)
            }
        }
    }


    /**
     * Returns the same style that onCreate passes to setStyle, so the dialog uses it wherever
     * DialogFragment asks for a theme.
     */
    override fun getTheme(): Int {
        return R.style.NotificationDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        super.onCreate(savedInstanceState)
        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.fullscreen_webview_fragment, container, false
        )

        val closeButton = view.findViewById<TextView>(R.id.closeButton)

        // A non-empty styling value must be a string that Color.parseColor accepts, such as
        // "#RRGGBB", or it throws; a null or empty value falls back to gray and white.
        if (!SyncManager.styling?.navBarBackgroundColor.isNullOrEmpty()) closeButton.setBackgroundColor(
            Color.parseColor(SyncManager.styling?.navBarBackgroundColor)
        ) else closeButton.setBackgroundColor(Color.GRAY)
        if (!SyncManager.styling?.navBarTintColor.isNullOrEmpty()) closeButton.setTextColor(
            Color.parseColor(SyncManager.styling?.navBarTintColor)
        ) else closeButton.setTextColor(Color.WHITE)

        // Closing by hand reports false, meaning no refresh; an exception from the host's callback
        // is caught so that dismiss still runs.
        closeButton.setOnClickListener {
            try {
                callback?.fullscreenWebViewFragmentCallback(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dismiss()
        }

        // Set by newInstance; requireArguments throws if the fragment was built without arguments.
        entryUrl = requireArguments().getString(CONTENT_URL)

        /** setup the web view **/
        setupWebView(requireArguments(), view)

        return view
    }

    /**
     * Configures the WebView found in the inflated layout, attaches both inner clients, and
     * restores saved state when there is any; the first load itself is left to onResume.
     */
    private fun setupWebView(arguments: Bundle?, view: View) {
        Log.d(TAG, "setup WebView")
        if (arguments != null) {
            webView = view.findViewById(R.id.fullscreenWebView)
            val contentProgressBar = view.findViewById<ProgressBar>(R.id.contentProgressBar)
            // JavaScript, automatic window opening and multiple windows together let window.open
            // and target=_blank links reach onCreateWindow. LOAD_CACHE_ELSE_NETWORK serves cached
            // copies even when they are stale, which is why onDismiss switches it off for a
            // moment.
            with(webView!!.settings) {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                loadsImagesAutomatically = true
                allowFileAccess = true
                databaseEnabled = true
                domStorageEnabled = true
                allowContentAccess = true
                setSupportMultipleWindows(true)
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                /** for whatever reason we need this to be allowed **/
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are enabled per WebView, so this call is needed for this
            // instance in addition to the global accept flag above.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            webView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Custom WebViewClient providing callbacks
            fullScreenWebViewClient =
                FullScreenWebViewClient(
                    requireContext(),
                    contentProgressBar,
                    this
                )

            // Custom WebChromeClient providing callbacks
            fullScreenWebChromeClient = FullscreenWebChromeClient(this)

            // Set the custom FullScreenWebViewClient
            webView?.webViewClient = fullScreenWebViewClient!!
            // The chrome client is what receives onCreateWindow and onShowFileChooser; without it,
            // popups and file inputs would get WebView's default handling.
            webView?.webChromeClient = fullScreenWebChromeClient
            Log.d(TAG, "cookies: " + CookieManager.getInstance().getCookie(entryUrl))

            // A recreated fragment starts again with firstLoad true, so onResume still loads
            // entryUrl once after this restore.
            if (webViewBundle != null) {
                Log.d(javaClass.simpleName, "restoreWebViewBundler")
                webView?.restoreState(webViewBundle!!)
            }
        }
    }

    /**
     * Called from both onReceivedError overloads; it blanks the WebView first so that the failed
     * page stops running behind the offline screen.
     */
    fun showOfflineLayout() {
        /** first stop webview actions **/
        webView?.loadUrl("about:blank")
        // If the fragment's view is already gone, these lookups return null and every step that
        // follows does nothing.
        val offlineLayout = this.view?.findViewById<RelativeLayout>(R.id.offlineScreenLayout)
        val mainLayout = this.view?.findViewById<ConstraintLayout>(R.id.main_layout)
        mainLayout?.visibility = View.GONE
        offlineLayout?.visibility = View.VISIBLE

        val button = offlineLayout?.findViewById<Button>(R.id.offline_screen_button)

        // Only applied when styling exists, and it uses the tab bar colors rather than the nav bar
        // colors used for the close button.
        if(SyncManager.styling != null) {
            button?.setBackgroundColor(Color.parseColor(SyncManager.styling?.tabBarBackgroundColor))
            button?.setTextColor(Color.parseColor(SyncManager.styling?.tabBarTintColor))
        }

        // Retry returns to the main layout and loads entryUrl, not the URL that failed; the
        // progress bar shown here is hidden again by onPageCommitVisible.
        button?.setOnClickListener {
            offlineLayout?.visibility = View.GONE
            mainLayout?.visibility = View.VISIBLE
            val contentProgressBar = view?.findViewById<ProgressBar>(R.id.contentProgressBar)
            contentProgressBar?.visibility = View.VISIBLE
            /** try to load the initial url again **/
            webView?.loadUrl(entryUrl!!)
        }
    }

    override fun onResume() {
        Log.d(TAG, "onResume")

        // ADJUST_RESIZE lets the keyboard shrink the dialog so form fields stay visible; onPause
        // switches back to ADJUST_NOTHING.
        requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        webView?.onResume()
        // resumeTimers and pauseTimers act on every WebView in the process, so they also resume or
        // pause the WebViews of nested instances.
        webView?.resumeTimers()
        // Stretches the dialog window to fill the screen; this runs in onResume because the window
        // exists by then.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // A WebView that has loaded nothing yet reports a null url, so the first show goes through
        // the firstLoad branch. For example, coming back from the background keeps the current
        // page, while a resume after showOfflineLayout finds about:blank and loads entryUrl again.
        if (webView?.url == BLANK_URL) {
            Log.d(javaClass.simpleName, "load url: $entryUrl")
            webView?.loadUrl(entryUrl!!)
        }else if(firstLoad){
            Log.d(javaClass.simpleName, "first load: $entryUrl")
            webView?.loadUrl(entryUrl!!)
            firstLoad = false
        }
        super.onResume()
    }

    /**
     * Mirrors onResume in reverse: the keyboard mode is reset, then timers and the WebView are
     * paused before super.
     */
    override fun onPause() {
        requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        Log.d(TAG, "onPause")
        webView?.pauseTimers()
        webView?.onPause()
        super.onPause()
    }


    /**
     * After the dialog closes, the WebView reloads once without the cache, and the cache mode is
     * put back two seconds later.
     */
    override fun onDismiss(dialog: DialogInterface) {
        Log.d(TAG, "onDismiss")
        super.onDismiss(dialog)
        /** when exiting, disable caching and reload the parent webView for refresh **/
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.reload()
        // Restore the WebView cache mode
        Handler(Looper.getMainLooper()).postDelayed({
            webView?.settings?.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        }, 2000)
        // Clearing callback means that page events arriving after the dismiss can no longer notify
        // the host.
        callback = null
    }

    /**
     * Handles popup windows and file inputs on behalf of the fragment; it keeps a reference to the
     * fragment so it can reach the fragment's launchers, context and filePathCallback.
     */
    private class FullscreenWebChromeClient(val fragment: FullscreenWebViewFragment) :
        WebChromeClient() {
        val TAG = javaClass.simpleName
        var webView: WebView? = null
        var filePathCallback: ValueCallback<Array<Uri?>?>? = null
        var fileChooserParams: FileChooserParams? = null

        /**
         * Returns false in every branch, so WebView never builds the new window itself; the target
         * is opened either as a nested dialog or through an intent.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            Log.d(javaClass.simpleName, "onCreateWindow")

            val hitTestResult = view?.hitTestResult
            val extra = hitTestResult?.extra
            var targetUrl = extra
            // For an image wrapped in a link, extra holds the image source, so
            // requestFocusNodeHref is used to fill the message data with the link's "url" instead.
            if (hitTestResult?.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                val dest = Handler(Looper.myLooper()!!).obtainMessage()
                view!!.requestFocusNodeHref(dest)
                targetUrl = dest.data.getString("url")
            }
            // Without a target URL there is nothing to open, so no window is created.
            if (targetUrl == null) {
                return false
            }

            // Hosts decide the route: a page on example.com opening example.com/b gets a nested
            // dialog, while a link to another host goes to a PDF intent or ACTION_VIEW.
            val currentWebUrl = Uri.parse(view!!.url)
            val targetUrlObj = Uri.parse(targetUrl)
            if (currentWebUrl.host == targetUrlObj.host) {
                // open in new WebView
                Log.d(TAG, "open new FullscreenWebViewFragment")
                // The nested instance reports to this fragment, and showing it through
                // childFragmentManager ties its lifecycle to this fragment.
                val newFragment = newInstance(
                    targetUrl, fragment
                )
                val transaction = fragment.childFragmentManager.beginTransaction()
                newFragment.show(transaction, "FullscreenWebViewFragment")
            } else {
                val intent = DeepLinkParser.handlePdfLink(targetUrl)
                try {
                    if (intent != null) {
                        fragment.activity?.startActivity(intent)
                    } else {
                        val uri = Uri.parse(targetUrl)
                        val newIntent = Intent(Intent.ACTION_VIEW, uri)
                        // NEW_TASK is required because the intent is started from the application
                        // context, which has no activity task of its own.
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        view.context?.applicationContext?.startActivity(newIntent)
                    }
                } catch (e: Exception) {
                    // Failures to open the link, such as no app handling it, are only logged, and
                    // the method still returns false.
                    Log.d("ContentFragment", "Cant open URL: " + e.message)
                    e.printStackTrace()
                }
            }
            return false
        }

        /**
         * Returning true promises the WebView that filePathCallback will be answered; returning
         * false hands the input back to WebView's default handling.
         */
        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri?>?>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Log.d(javaClass.simpleName, "openFileChooser")
            Log.d(
                javaClass.simpleName,
                "isCaptureEnabled: " + fileChooserParams?.isCaptureEnabled
            )
            this.webView = webView
            this.fileChooserParams = fileChooserParams
            // The dialog branches below capture the filePathCallback parameter, while the launcher
            // results registered in onCreate answer through this fragment field.
            fragment.filePathCallback = filePathCallback

            // The camera permission check gates the whole dialog, so without that permission the
            // file option is not offered either. cameraPermission starts the permission request; a
            // later tap on the input runs this again with the permission in place.
            if (fragment.cameraPermission()) {
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle(fragment.getString(R.string.dialog_image_upload_title))
                    .setMessage(fragment.getString(R.string.dialog_image_upload_message))
                    .setPositiveButton(
                        fragment.getString(R.string.dialog_image_upload_camera)
                    ) { _: DialogInterface?, _: Int ->
                        val imagePath = File(fragment.requireContext().filesDir, "images")
                        // Creates an images directory under filesDir and writes to a fixed file
                        // name, so each new capture overwrites the previous one.
                        if (!imagePath.exists()) imagePath.mkdirs()
                        val newFile = File(imagePath, "evb_image_capture.jpeg")
                        val authority = fragment.requireContext().packageName + ".provider"
                        val imageUri =
                            FileProvider.getUriForFile(fragment.requireContext(), authority, newFile)
                        val defaultSharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(
                                fragment.requireContext()
                            )
                        // Only the URI's path is stored; the result handler in onCreate appends it
                        // to filesDir. Storing it in preferences keeps it available after the
                        // camera activity returns.
                        defaultSharedPreferences.edit().putString("imageRequestUri", imageUri.path)
                            .apply()
                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                        // grant the camera apps access to the image uri
                        if (cameraIntent.resolveActivity(fragment.requireContext().packageManager) != null) {
                            // API 33 and later take the ResolveInfoFlags overload, while older
                            // versions take plain int flags; both return the camera apps matching
                            // the intent.
                            @SuppressLint("InlinedApi") val resolveInfoList =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                    MyApplication.getApplicationContext().packageManager.queryIntentActivities(
                                        cameraIntent,
                                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                                    )
                                else
                                    MyApplication.getApplicationContext().packageManager.queryIntentActivities(
                                        cameraIntent,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                            // Each matching camera package is granted read and write access to the
                            // FileProvider URI so that it can write the photo there.
                            for (resolveInfo in resolveInfoList) {
                                val packageName = resolveInfo.activityInfo.packageName
                                MyApplication.getApplicationContext().grantUriPermission(
                                    packageName,
                                    imageUri,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }
                        }
                        // The outcome arrives in the takePictureResultLauncher lambda in onCreate,
                        // which answers the callback with either the photo's URI or null.
                        fragment.takePictureResultLauncher?.launch(cameraIntent)
                    } // in case they want to choose from files
                    .setNegativeButton(
                        fragment.getString(R.string.dialog_image_upload_files)
                    ) { _: DialogInterface?, _: Int ->
                        val intent = fileChooserParams!!.createIntent()
                        // createIntent builds the picker intent from the page's own accept types
                        // and selection mode; the result is delivered to the filePickerLauncher
                        // lambda.
                        fragment.filePickerLauncher?.launch(
                            FilePickerRequest(intent, filePathCallback)
                        )
                    }
                    // Backing out of this choice answers null as well.
                    .setOnCancelListener { filePathCallback?.onReceiveValue(null) }
                    .show()
            } else {
                /** permission not available **/
                return false
            }
            // From here the answer to the page comes from the camera result, the picker result or
            // the cancel listener.
            return true
        }

    }

    /**
     * Returns true only when CAMERA is already granted; otherwise it starts an asynchronous
     * request with request code 1 and returns false at once, without waiting for the user's
     * choice.
     */
    fun cameraPermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.CAMERA),
                1
            )
            false
        } else {
            true
        }
    }


    /**
     * Drives the progress bar and the close button label from page events, swaps to the offline
     * layout on load errors, and decides which navigations are cancelled in favour of an intent or
     * an app fragment.
     */
    private class FullScreenWebViewClient(
        val context: Context,
        val progressBar: ProgressBar,
        val fragment: FullscreenWebViewFragment
    ) : WebViewClient() {
        val TAG = javaClass.simpleName
        /**
         * Set by onPageCommitVisible or by the retry in onPageFinished. Once true it stays true,
         * so the retry reload can fire at most once for this client.
         */
        var wasCommitVisibleCalled: Boolean = false
        override fun onPageFinished(view: WebView?, url: String?) {
            Log.d(TAG, "onPageFinished: $url")
            super.onPageFinished(view, url)
            Log.d(TAG, "Check if refresh is necessary")
            // For example, if a page finishes but no commit-visible event has arrived 3500 ms
            // later, the same URL is loaded again once and the flag is set so this does not
            // repeat.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!wasCommitVisibleCalled) {
                    Log.d(TAG, "Commit visible not called, re-trigger showing of page")
                    wasCommitVisibleCalled = true
                    view?.loadUrl(url!!)
                }
            }, 3500)


            if (url != null && Uri.parse(url).host == Uri.parse(SyncManager.getCurrentHostUrl(context)).host) {
                val urlSplit = url.split("/")
                Log.d(TAG, "urlSplit: $urlSplit")
                val closeButton = fragment.view?.findViewById<TextView>(R.id.closeButton)
                val urlLast: String = if (url.endsWith("/")) urlSplit[urlSplit.lastIndex - 1] else urlSplit.last()
                Log.d(TAG, "urlLast: $urlLast")
                if (urlLast == "edit" || urlLast == "new") {
                    closeButton?.text = context.getString(R.string.fullscreenWebViewFragmentCancel)
                } else {
                    closeButton?.text = context.getString(R.string.fullscreenWebViewFragmentClose)
                }
            }
            Log.d(TAG, "cookies: " + CookieManager.getInstance().getCookie(url))
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            Log.d(TAG, "onPageCommitVisible")
            // The first visible paint hides the progress bar that showOfflineLayout's retry, or
            // the layout itself, put on screen.
            progressBar.visibility = View.INVISIBLE
            wasCommitVisibleCalled = true
            super.onPageCommitVisible(view, url)
        }


        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted url: " + url)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Both helpers toggle webViewLayout and the progress bar in opposite directions;
         * requireView throws if the fragment's view has already been destroyed.
         */
        private fun showLoadingHideWebView() {
            fragment.requireView().findViewById<ConstraintLayout>(R.id.webViewLayout).visibility =
                View.INVISIBLE
            fragment.requireView().findViewById<ProgressBar>(R.id.contentProgressBar).visibility =
                View.VISIBLE
        }

        private fun hideLoadingShowWebView() {
            fragment.requireView().findViewById<ConstraintLayout>(R.id.webViewLayout).visibility =
                View.VISIBLE
            fragment.requireView().findViewById<ProgressBar>(R.id.contentProgressBar).visibility =
                View.INVISIBLE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Log.d(this::class.java.simpleName, "onReceivedError: " + error?.errorCode)

            val currentUrl = view?.url
            // Only react to errors of the currently shown url
            if (error?.errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME && currentUrl != null && currentUrl == request?.url?.toString()) {
                fragment.showOfflineLayout()
            }
        }

        /**
         * The newer overload above does not call super, so this one runs only where the framework
         * calls it directly, on older API levels; here any error except an unsupported scheme
         * shows the offline layout.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Log.d("ContentFragment", "onReceivedError - deprecated: $errorCode")
            val currentUrl = view?.url
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME && currentUrl != null) {
                fragment.showOfflineLayout()
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * HTTP errors such as a 404 are only logged, so the page shows whatever the server sent
         * instead of the offline layout.
         */
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            Log.d("ContentFragment", "onReceivedHttpError: " + errorResponse?.statusCode)
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Returning true cancels the navigation. A handled link is launched outside the WebView
         * and the current page is reloaded, and a URL whose last path segment ends in "dismiss"
         * (case-insensitive) closes the dialog with a refresh request.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading with WebResourceRequest")
            Log.d(TAG, "Request: " + request?.url)
            val handled = handleLink(request?.url?.toString())
            if (handled) {
                Log.d(TAG, "reload in shouldOverrideUrlLoading")
                view?.reload()
            }
            /**
             * check for "dismiss" in the upcoming request following a form submission
             * if the url ends with dismiss, we dismiss the fragment
             **/

            if (request?.url?.lastPathSegment?.endsWith("dismiss", true) == true) {
                Log.d(TAG, "dismiss url -> dismiss fragment and invoke callback")
                // Stops the load and pauses the page's timers before the host's callback runs and
                // the dialog closes.
                view?.stopLoading()
                view?.onPause()
                view?.pauseTimers()
                fragment.callback?.fullscreenWebViewFragmentCallback(
                    true
                )
                fragment.dismiss()
                return true
            }
            Log.d(TAG, "shouldOverrideUrlLoading result: $handled")
            return handled
        }

        /**
         * String overload for older API levels. It tests the whole URL, so "…/dismiss?x=1" does
         * not match here, while the request overload above matches it through lastPathSegment;
         * this path also does not pause the WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading with Url")
            Log.d(TAG, "URL: $url")
            val handled = handleLink(url)
            if (handled) {
                Log.d(TAG, "reload in shouldOverrideUrlLoading")
                view?.reload()
            }
            /**
             * check for "dismiss" in the upcoming request following a form submission
             * if the url ends with dismiss, we dismiss the fragment
             **/
            if (url?.endsWith("dismiss", true) == true) {
                Log.d(TAG, "dismiss url -> dismiss fragment and invoke callback")
                fragment.callback?.fullscreenWebViewFragmentCallback(
                    true
                )
                fragment.dismiss()
                return true
            }
            return handled
        }

        /**
         * Tries social media, PDF, external and app links, in that order, and stops at the first
         * match. The first three return true even if starting the activity throws, because the
         * exception is only printed.
         */
        private fun handleLink(url: String?): Boolean {
            Log.d(TAG, "Handle Link")
            // check if social media link
            val socialMediaIntent = DeepLinkParser.handleSocialMediaLinks(context, url)
            if (socialMediaIntent != null) {
                Log.d(TAG, "SocialMediaIntent")
                try {
                    fragment.requireActivity().startActivity(socialMediaIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
            // check if pdf link
            val pdfIntent = DeepLinkParser.handlePdfLink(url)
            if (pdfIntent != null) {
                Log.d(TAG, "PDF Intent")
                try {
                    // Attempt to start the activity identified by the intent
                    fragment.requireActivity().startActivity(pdfIntent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            }
            // check if external link was handled
            val externalIntent =
                DeepLinkParser.handleExternalLink(
                    context,
                    url,
                    fragment.entryUrl
                )
            if (externalIntent != null) {
                Log.d(TAG, "ExternalLink")
                try {
                    fragment.activity?.startActivity(externalIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }

            // check if app link was handled
            val handled = DeepLinkParser.handleAppLink(
                context,
                url,
                ConfigUtils.getFlavorProperty(ConfigUtils.HOST_URL)!!
            )
            // An app link counts as handled even when no fragment is pending, so the navigation is
            // still cancelled and the page is reloaded by the caller.
            if (handled && DeepLinkParser.linkFragment != null) {
                Log.d(TAG, "AppLink")
                (fragment.activity as MainActivity).addChildFragment(DeepLinkParser.getAndClearLastLinkFragment()!!)
            }

            if (!handled) {
                Log.d(TAG, "no link handling -> load in WebView")
                /** if this is no app intent, just load the url **/
            }
            // False lets the WebView load the URL itself.
            return handled
        }
    }

    /**
     * Nested instances opened by onCreateWindow report here, so their close and dismiss events are
     * only logged and do not reach this fragment's own callback.
     */
    override fun fullscreenWebViewFragmentCallback(refresh: Boolean) {
        Log.d(TAG, "fullscreen fragment callback, refresh: $refresh")
    }

    companion object {
        const val CONTENT_URL = "content_url"

        /**
         * Only the URL is kept in arguments, which survive recreation by the system; callback is a
         * plain field, so an instance the system recreates starts with it null.
         */
        fun newInstance(
            contentUrl: String?,
            callback: FullscreenWebViewFragmentCallback?
        ): FullscreenWebViewFragment {
            val fragment = FullscreenWebViewFragment().apply {
                this.callback = callback
                arguments = Bundle().apply {
                    putString(CONTENT_URL, contentUrl)
                }
            }
            return fragment
        }
    }
}
