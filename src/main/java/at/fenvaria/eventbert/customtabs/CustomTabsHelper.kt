package at.fenvaria.eventbert.customtabs

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient

object CustomTabsHelper {
    /**
     * The package of a browser that supports Custom Tabs, preferring the default browser; null
     * when none is installed.
     */
    fun getPackageNameToUse(context: Context): String? {
        return CustomTabsClient.getPackageName(context, null)
    }
}
