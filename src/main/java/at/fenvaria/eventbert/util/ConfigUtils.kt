/*
 * Holds per-build-flavor settings loaded from a properties resource and derives flavor-specific
 * resources from them. readFlavorBuildConfig must run first to fill the shared flavorProperties;
 * getFlavorProperty then reads keys named by the string constants, and getNotificationIcon
 * resolves an icon from one of them. getStyleByFlavorName maps a flavor name to a splash-screen
 * style without reading the properties.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.R
import java.io.IOException
import java.util.Properties

object ConfigUtils {
    val TAG: String = ConfigUtils::class.java.simpleName

    val configFileName = "flavorConfig.properties"
    /**
     * Property keys read through getFlavorProperty; each value equals the constant's own name.
     */
    val APP_NAME = "APP_NAME"
    val LAUNCHER_ICON_NAME = "LAUNCHER_ICON_NAME"
    val NOTIFICATION_ICON_NAME = "NOTIFICATION_ICON_NAME"
    val HOST_URL = "HOST_URL"
    val FLAVOR_URL = "FLAVOR_URL"
    val BASE_URL = "BASE_URL"
    val PRODUCT_FLAVOR = "PRODUCT_FLAVOR"
    val TOKEN_HOST_PROD = "TOKEN_HOST_PROD"
    val TOKEN_HOST_STG = "TOKEN_HOST_STG"
    val TOKEN_HOST_DEV = "TOKEN_HOST_DEV"
    val CLIENT_ID = "CLIENT_ID"
    val CLIENT_SECRET = "CLIENT_SECRET"
    val CLIENT_ID_DEV = "CLIENT_ID_DEV"
    val CLIENT_SECRET_DEV = "CLIENT_SECRET_DEV"
    val EVENT_CHOOSER_CLASS = "EVENT_CHOOSER_CLASS"
    val FEEDBACK_EMAIL_ADDRESS = "FEEDBACK_EMAIL_ADDRESS"
    val FEEDBACK_EMAIL_SUBJECT = "FEEDBACK_EMAIL_SUBJECT"

    /**
     * Shared by every reader and empty until readFlavorBuildConfig loads it; loading again adds or
     * overwrites keys rather than clearing the old ones.
     */
    var flavorProperties = Properties()

    /**
     * Reads the build flavor's flavorConfig.properties file and loads it into the flavor properties.
     */
    fun readFlavorBuildConfig(context: Context) {
        try {
            // The file is looked up on the classpath through the context's class loader; a missing
            // file only logs and leaves the properties unchanged.
            val istream = context.classLoader.getResourceAsStream(configFileName)

            if (istream == null) {
                Log.e(javaClass.simpleName, "UNABLE TO LOAD FLAVOR CONFIG!")
                return
            }

            istream.use { flavorProperties.load(it) }
        } catch (e: IOException) {
            Log.e(javaClass.simpleName, "UNABLE TO LOAD/OPEN FLAVOR CONFIG!")
            e.printStackTrace()
        }

    }

    /**
     * Gets a String specified by its name from the flavor config file.
     * Assumes readFlavorBuildConfig() has been called before.
     */
    fun getFlavorProperty(name: String): String? {
        var result: String? = null

        if (flavorProperties.containsKey(name))
            // A missing key returns null and logs at debug level instead of throwing.
            result = flavorProperties[name].toString()
        else
            Log.d(TAG, "KEY: " + name + " not found in properties")

        return result
    }

    /**
     * @return the style resource id
     */
    fun getStyleByFlavorName(flavor: String): Int {

        // Unknown flavor names fall back to the Eventbert splash style, the same style several
        // named flavors use.
        when (flavor) {
            "bikefex" -> return R.style.splashScreenTourbertLogo
            "tourbert" -> return R.style.splashScreenTourbertLogo
            "agimito" -> return R.style.splashScreenMurbertLogo
            "altaussee" -> return R.style.splashScreenMurbertLogo
            "freiraeume" -> return R.style.splashScreenEventbertLogo
            "groggapp" -> return R.style.splashScreenMurbertLogo
            "vertretung" -> return R.style.splashScreenMurbertLogo
            "agileaustria" -> return R.style.splashScreenEventbertLogo
            "eventbert" -> return R.style.splashScreenEventbertLogo
            "murbert" -> return R.style.splashScreenMurbertLogo
            "schienenfahrzeugtagung" -> return R.style.splashScreenEventbertLogo
            else -> return R.style.splashScreenEventbertLogo
        }

    }

    fun getNotificationIcon(context: Context): Int {
        val resourceName = getFlavorProperty(NOTIFICATION_ICON_NAME)
        // Resolves the configured name first as a drawable, then as a mipmap; getIdentifier
        // returns 0 when nothing matches, and the bundled notification icon is the final fallback.
        var resourceId = context.resources?.getIdentifier(
            resourceName,
            "drawable",
            context.packageName
        )

        if (resourceId == null || resourceId == 0) {
            resourceId =
                context.resources?.getIdentifier(resourceName, "mipmap", context.packageName)
        }

        // last and safe fallback
        if (resourceId == null || resourceId == 0)
            resourceId = R.drawable.ic_notification_icon_eventbert

        return resourceId
    }
}
