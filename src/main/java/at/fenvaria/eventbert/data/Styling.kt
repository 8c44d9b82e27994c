package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Colours, sizes and images of an event app, with the app's settings in eventApp. Colours are
 * strings such as "#FF0000".
 */
@Entity(tableName = "styling")
data class Styling(
    @PrimaryKey var id: Long,
    var title: String,
    var navBarTintColor: String,
    var navBarBackgroundColor: String,
    var navBarTitleColor: String,
    var navBarTitleFontSize: Int,
    var tabBarTintColor: String,
    var tabBarBackgroundColor: String,
    var tabBarBarTintColor: String,
    var tabBarItemTextColor: String,
    var tabBarItemFontSize: Int,
    var agendaEventTextColor: String,
    var agendaEventTextSize: Int,
    var agendaHourHeight: Int,
    var splashScreenBackgroundColor: String?,
    var splashScreenLogo: String?,
    var settingsButtonColor: String?,
    var statusBarDarkMode: Boolean?,
    var onboardingBackgroundColor: String?,
    var onboardingTitleColor: String?,
    var onboardingTextColor: String?,
    var agendaIgnoreTimeZones: Boolean,
    var map_view_pin_color: String?,
    var eventApp: EventApp?
)
