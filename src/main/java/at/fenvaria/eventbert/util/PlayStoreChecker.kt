package at.fenvaria.eventbert.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PlayStoreChecker {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * True when the Play Store installed this app, as the package manager records it. An unknown
     * install source counts as not from the Play Store.
     */
    fun isInstalledFromPlayStore(context: Context): Boolean {
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return installer == PLAY_STORE_PACKAGE
    }
}
