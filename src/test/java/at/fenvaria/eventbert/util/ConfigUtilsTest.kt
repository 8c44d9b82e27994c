/*
 * Loads the flavor build configuration into ConfigUtils' shared properties, then checks that
 * splash styles and notification icons are picked per flavor, with a default for unknown names.
 * Each test calls readFlavorBuildConfig first because the getters read the properties it fills.
 */
package at.fenvaria.eventbert.util

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import at.fenvaria.eventbert.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigUtilsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun readsFlavourConfigAndPicksSplashStyleByFlavour() {
        ConfigUtils.readFlavorBuildConfig(context)
        val flavor = ConfigUtils.getFlavorProperty(ConfigUtils.PRODUCT_FLAVOR)!!
        // The build's own flavor maps to the same logo style that unknown names fall back to.
        assertEquals(R.style.splashScreenEventbertLogo, ConfigUtils.getStyleByFlavorName(flavor))
        assertEquals(R.style.splashScreenTourbertLogo, ConfigUtils.getStyleByFlavorName("bikefex"))
        assertEquals(R.style.splashScreenMurbertLogo, ConfigUtils.getStyleByFlavorName("agimito"))
        assertEquals(R.style.splashScreenEventbertLogo, ConfigUtils.getStyleByFlavorName("unknown"))
    }

    @Test
    fun notificationIconComesFromTheFlavourOrFallsBack() {
        ConfigUtils.readFlavorBuildConfig(context)
        assertEquals(R.drawable.ic_notification_icon_eventbert, ConfigUtils.getNotificationIcon(context))
        // An icon name with no matching drawable still yields the default notification icon, and
        // an unknown key reads as null.
        ConfigUtils.flavorProperties.setProperty(ConfigUtils.NOTIFICATION_ICON_NAME, "no_such_icon")
        assertEquals(R.drawable.ic_notification_icon_eventbert, ConfigUtils.getNotificationIcon(context))
        assertEquals(null, ConfigUtils.getFlavorProperty("NO_SUCH_KEY"))
    }
}
