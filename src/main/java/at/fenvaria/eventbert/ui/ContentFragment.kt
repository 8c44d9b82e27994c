package at.fenvaria.eventbert.ui

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.fenvaria.eventbert.EVBBaseFragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.OnBackPressed

/**
 * Shows a content page in a WebView. Pull to refresh reloads it unless disabled; back goes through
 * the page history first. Links to other apps, PDFs, other hosts and in-app screens are handed on
 * like in FullscreenWebViewFragment.
 */
class ContentFragment : EVBBaseFragment(), OnBackPressed {
    val TAG = javaClass.simpleName

    var webView: WebView? = null
    var entryUrl: String? = null
    private var lastReminderDeepLink: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.content_fragment, container, false)
        val args = requireArguments()
        entryUrl = args.getString(CONTENT_URL)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, args.getString(TITLE))
        if (args.getBoolean(FRAGMENT_BACK)) {
            (activity as MainActivity).setToolbarStyle(toolbar, true)
        }

        val progressBar = view.findViewById<ProgressBar>(R.id.contentProgressBar)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isEnabled = !args.getBoolean(DISABLE_PULL_TO_REFRESH)
        swipeRefreshLayout.setOnRefreshListener { webView?.reload() }

        webView = view.findViewById(R.id.contentWebView)
        with(webView!!.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.INVISIBLE
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true && error?.errorCode != ERROR_UNSUPPORTED_SCHEME) {
                    showOfflineLayout()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleLink(request?.url?.toString())
            }
        }
        webView!!.loadUrl(entryUrl!!)
        return view
    }

    /**
     * True when the link was handed to another app or screen, so the WebView must not load it.
     */
    private fun handleLink(url: String?): Boolean {
        Log.d(TAG, "handleLink: $url")
        // External pages keep their own host in the WebView; event pages open other hosts outside.
        val baseUrl = if (requireArguments().getBoolean(IS_EXTERNAL_LINK)) entryUrl else SyncManager.getCurrentHostUrl(requireContext())
        val intent = DeepLinkParser.handleSocialMediaLinks(requireContext(), url)
            ?: DeepLinkParser.handlePdfLink(url)
            ?: DeepLinkParser.handleExternalLink(requireContext(), url, baseUrl)
        if (intent != null) {
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        val handled = DeepLinkParser.handleAppLink(requireContext(), url, ConfigUtils.getFlavorProperty(ConfigUtils.HOST_URL)!!)
        DeepLinkParser.getAndClearLastLinkFragment()?.let { (activity as MainActivity).addChildFragment(it) }
        return handled
    }

    private fun showOfflineLayout() {
        val offlineLayout = view?.findViewById<View>(R.id.offlineScreenLayout) ?: return
        webView?.visibility = View.INVISIBLE
        offlineLayout.visibility = View.VISIBLE
        offlineLayout.findViewById<Button>(R.id.offline_screen_button).setOnClickListener {
            offlineLayout.visibility = View.GONE
            webView?.visibility = View.VISIBLE
            webView?.loadUrl(entryUrl!!)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reminder links opened on this page ask for the notification permission through it.
        DeepLinkParser.callingFragment = this
    }

    override fun onPause() {
        if (DeepLinkParser.callingFragment == this) DeepLinkParser.callingFragment = null
        super.onPause()
    }

    fun setLastReminderDeepLink(link: String) {
        lastReminderDeepLink = link
    }

    /**
     * A granted notification permission sets the reminder whose link asked for it.
     */
    override fun onPermissionRequestResult(permission: String, isGranted: Boolean) {
        val link = lastReminderDeepLink
        if (permission == Manifest.permission.POST_NOTIFICATIONS && isGranted && link != null) {
            DeepLinkParser.handleFavoriteAction(link, requireContext())
        }
        lastReminderDeepLink = null
    }

    override fun onMultiplePermissionRequestResult(permissions: Map<String, Boolean>) {
    }

    override fun onBackPressed(): Boolean {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return false
    }

    companion object {
        const val TITLE = "title"
        const val CONTENT_URL = "content_url"
        const val FRAGMENT_BACK = "showBackButton"
        const val DISABLE_PULL_TO_REFRESH = "disable_pull_to_refresh"
        const val IS_EXTERNAL_LINK = "is_external_link"

        /**
         * fragmentBack shows the back arrow (every caller that opens the page on top of another
         * screen passes true). collectionId (the id of the collection the page shows) and isBlog
         * are taken from the callers that have them; the page itself shows the collection or the
         * post.
         */
        fun newInstance(
            title: String?,
            content: String?,
            collectionId: Long?,
            fragmentBack: Boolean?,
            disablePullToRefresh: Boolean,
            isExternalLink: Boolean = false,
            isBlog: Boolean = false
        ): ContentFragment {
            return ContentFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(CONTENT_URL, content)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                    putBoolean(DISABLE_PULL_TO_REFRESH, disablePullToRefresh)
                    putBoolean(IS_EXTERNAL_LINK, isExternalLink)
                }
            }
        }
    }
}
