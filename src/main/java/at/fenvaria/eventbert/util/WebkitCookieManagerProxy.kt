package at.fenvaria.eventbert.util

import net.gotev.cookiestore.WebKitSyncCookieManager

/**
 * java.net cookie manager over a CookieStore that copies every stored cookie into the WebView's
 * android.webkit.CookieManager, so HTTP code and web content share one set of cookies.
 */
typealias WebkitCookieManagerProxy = WebKitSyncCookieManager
