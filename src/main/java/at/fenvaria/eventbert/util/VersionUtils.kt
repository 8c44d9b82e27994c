/*
 * Reads this app's own version from the package manager: the version code narrowed from the long
 * code to an Int, and the version name, which may be null.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

object VersionUtils {
    private fun getPackageInfo(context: Context): PackageInfo {
        return context.packageManager.getPackageInfo(context.packageName, 0)
    }

    fun getVersionCode(context: Context): Int {
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context)).toInt()
    }

    fun getVersionName(context: Context): String? {
        return getPackageInfo(context).versionName
    }
}
