package at.fenvaria.eventbert.customtabs

/**
 * Type of MainActivity.customTabHelper. Custom tabs are opened through MainActivity's
 * CustomTabsIntent, so this holds nothing.
 */
class ChromeCustomTab
