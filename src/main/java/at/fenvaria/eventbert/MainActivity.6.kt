package at.fenvaria.eventbert

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.customtabs.CustomTabsHelper
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.EventLanguageChooserActivity
import at.fenvaria.eventbert.ui.license.LicenseActivity
import at.fenvaria.eventbert.util.FirebaseUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.util.Locale
import retrofit2.Call
import retrofit2.Response

class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback, EventAppsSyncCallback, LicenseCheckCallback {

    private var menuList: List<MenuItem> = arrayListOf()
    private var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    private var performedLicenseCheck: Boolean = false
    lateinit var builder: CustomTabsIntent.Builder
    private var licenseActivitResultLauncher: ActivityResultLauncher<Intent>? = null

    override fun onLicenseCheckSuccess(call: Call<EventCode>, response: Response<EventCode>) {
        // A missing body counts as an invalid license and leads to the license screen.
        val isLicenseValid = response.body()?.license_valid ?: false

        // Speichere den aktuellen Lizenzstatus in den Präferenzen
        PreferenceHelper.saveLicenseState(this, isLicenseValid)

        //TRACKING
        logFirebaseEvent(getString(R.string.fa_check_license))

        Log.d(this::class.java.simpleName, "on license check success - isLicenseValid: $isLicenseValid")
        if (isLicenseValid) {
            Log.d(this::class.java.simpleName, "license is valid!")
            performedLicenseCheck = true
            acquireTokenAndUpdateFCM()
        } else {
            showLicenseScreen()
        }
    }

    override fun onLicenseCheckFailure(t: Throwable) {
        Log.d(this::class.java.simpleName, "License Check failed: ${t.message}")
        // A failed check only logs. No license state is saved and no screen is shown.
        if (t.message == "404") Log.d(this::class.java.simpleName, "EventCode invalid - LicenseCheck: 404")
    }

    private fun showLicenseScreen() {
        //unregister
        SyncManager.deregisterLicenseCheckCallback(this)

        val intent = Intent(this, LicenseActivity::class.java)
        // Nothing is launched while the launcher is null.
        licenseActivitResultLauncher?.launch(intent)
    }

    override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
        // On an unsuccessful response or a null body, this callback starts no sync.
        if (response.isSuccessful && response.body() != null) {
            // An empty event list means a normal startup.
            if (ArrayList(response.body()!!).isEmpty()) {
                checkTokenAndStartInitialSync()
            } else {
                val eventCodeAppList: List<EventCode> = ArrayList(response.body()!!)
                //check if the stored eventcode is in our list
                var foundEventCode = false

                // Always true here, because the empty case was handled above.
                if (eventCodeAppList.isNotEmpty()) {
                    val originalEventCode = PreferenceHelper.getOriginalEventCode(this)
                    for (eventCode in eventCodeAppList) {
                        // The match ignores case, and an entry with a null eventCode never
                        // matches. The first match ends the loop through one of the breaks.
                        if (eventCode.eventCode?.equals(originalEventCode, ignoreCase = true) == true) {
                            foundEventCode = true
                            if (eventCode.languages.isNullOrEmpty()) {
                                checkTokenAndStartInitialSync()
                                break
                            } else {
                                //use the url for fetching the event-code-token
                                if (eventCode.languages?.size == 1) {
                                    val languageShort = eventCode.languages?.first()?.language
                                    // Throws if the single language entry has no eventCode.
                                    val fullEventCode = eventCode.languages?.first()?.eventCode!!
                                    PreferenceHelper.setChosenLanguage(
                                        languageShort,
                                        this
                                    )
                                    // The flavor URL is set before the URL reset and the Firebase
                                    // flavor key. The initial sync runs last, after all three.
                                    SyncManager.setFlavorUrl(fullEventCode, this)
                                    SyncManager.resetUrl(
                                        this,
                                        SyncManager.getValidToken(this)?.token
                                    )
                                    FirebaseUtils.setFirebaseFlavorKey(this)
                                    checkTokenAndStartInitialSync()
                                    break
                                } else {
                                    //multiple languages => let the user select one or more languages
                                    val languageIntent = Intent(
                                        this,
                                        EventLanguageChooserActivity::class.java
                                    )

                                    //no back-button here
                                    languageIntent.putExtra("back_button", false)

                                    //give the chooser-activity the info on select one or more languages
                                    languageIntent.putExtra(
                                        "event_code_languages",
                                        Gson().toJson(eventCode.languages)
                                    )

                                    //remember that the language chooser has been shown
                                    PreferenceHelper.setLanguageChooserShownFlag(true, this)
                                    // No sync is started on this path. Only the chooser is
                                    // launched, and then the loop stops.
                                    languageChooserResultLauncher?.launch(languageIntent)
                                    break
                                }
                            }
                        }
                    }
                    //startup-normally
                    if (!foundEventCode) {
                        // The stored event code is not in the list, so start normally.
                        checkTokenAndStartInitialSync()
                    }
                }
            }
        }
    }

    override fun onEventAppsSyncFailure(call: Call<List<EventCode>>, t: Throwable) {
        Log.d(this::class.simpleName.toString(), "Error retrieving event codes: ${t.message}")
        t.printStackTrace()
        // Failing to fetch event codes falls back to a normal startup.
        checkTokenAndStartInitialSync()
    }

    fun updateFCM() {
        // Runs asynchronously. On failure the stored token and the device registration are left
        // untouched.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d(this::class.java.simpleName, "Fetching FCM token failed " + task.exception)
                return@OnCompleteListener
            } else {
                val firebaseToken = task.result?.toString()
                // Logs only whether a token arrived, not its value.
                Log.d(this::class.java.simpleName, "firebaseToken received: " + (firebaseToken != null))
                val settings: SharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this)
                val settingsEditor = settings.edit()
                // apply() updates the in-memory preferences at once, so the value is visible
                // before the device update is triggered. A null token removes the key.
                settingsEditor.putString("fcm_token", firebaseToken).apply()
                SyncManager.updateFCMDevice(applicationContext)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun isMenuInitialized(): Boolean {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        // After initMenu the menu is never empty, because either Settings or More is always added.
        return bottomNavigationView.menu.size() != 0
    }

    fun initMenu(): Menu {
        Log.d(this::class.java.simpleName, "initMenu")

        //reset the saved fragment states
        resetSavedFragmentStates()

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = bottomNavigationView.menu
        // Clear first so a refresh does not duplicate entries.
        menu.clear()
        // The list is then sorted by header position ascending. sortedBy is stable, so equal
        // positions keep database order.
        menuList = DatabaseHandler.getCompleteMenuItems(this)

        //sort the menu
        menuList = menuList.sortedBy { it.menuItemHeader.position }

        var hasAddedExtraMenuItem = false
        // Builds at most five bottom slots. The first four visible items take slots one to four.
        // The fifth visible item is replaced by a "more" entry, and later items are not added.
        // Example: 7 visible items give 4 items plus More; 3 visible items give 3 items plus
        // Settings.
        menuList.forEach { menuItem ->
            if (checkIfMenuItemShouldBeShown(menuItem)) {
                if (menu.size() < 1) { //first icon
                    // Resource names cannot contain hyphens, so "map-pin" looks up "map_pin". A
                    // null icon name gives -1 and no icon.
                    val iconName = menuItem.menuItemHeader.icon?.replace("-", "_")
                    var iconId = iconName?.let {
                        this.resources.getIdentifier(
                            iconName, "drawable",
                            this.packageName
                        )
                    } ?: -1

                    // A "Feedbackr" title, in any case, always uses the bundled feedbackr icon.
                    if (menuItem.menuItemHeader.title.lowercase(Locale.ROOT) == "Feedbackr".lowercase(
                            Locale.ROOT
                        )
                    ) {
                        iconId =
                            R.drawable.feedbackr
                    }

                    val menuItemInfo =
                        menu.add(
                            Menu.NONE,
                            menuItem.menuItemHeader.id.toInt(),
                            Menu.NONE,
                            menuItem.menuItemHeader.title
                        )

                    if (iconId != -1) menuItemInfo.setIcon(iconId)
                } else if (menu.size() == 4) { //fifth slot -> add the overflow-menu if there are more than 4 menu entries
                    // Always true when this branch is reached, because five visible items imply at
                    // least five in the list. menuList.size counts hidden items too.
                    if (menuList.size > 4) {
                        hasAddedExtraMenuItem = true
                        val overlayMenuItem =
                            menu.add(
                                Menu.NONE,
                                R.id.navigation_more,
                                Menu.NONE,
                                getString(R.string.title_more_fragment)
                            )
                        overlayMenuItem.setIcon(R.drawable.ic_more_horiz_black_24dp)
                    }
                } else if (menu.size() < 4) {
                    val iconName = menuItem.menuItemHeader.icon?.replace("-", "_")
                    var iconId = iconName?.let {
                        this.resources.getIdentifier(
                            iconName, "drawable",
                            this.packageName
                        )
                    } ?: -1

                    if (menuItem.menuItemHeader.title.lowercase(Locale.ROOT) == "Feedbackr".lowercase(
                            Locale.ROOT
                        )
                    ) {
                        iconId =
                            R.drawable.feedbackr
                    }

                    val menuItemInfo =
                        menu.add(
                            Menu.NONE,
                            menuItem.menuItemHeader.id.toInt(),
                            Menu.NONE,
                            menuItem.menuItemHeader.title
                        )
                    if (iconId != -1) menuItemInfo.setIcon(iconId)
                }
            }
        }
        // Settings goes in the last slot only when no "more" entry was added, so the bar never
        // holds more than five entries.
        if (!hasAddedExtraMenuItem) { //no overflow-menu added - so add settings
            val settingsMenuItem =
                menu.add(Menu.NONE, R.id.navigation_settings, Menu.NONE, getString(R.string.settings_title))
            settingsMenuItem.setIcon(R.drawable.cog)
        }

        bottomNavigationView.invalidate()

        //autoselect the first icon on the left when the menu is initialized / refreshed
        this.bottomNavigationView.selectedItemId = this.bottomNavigationView.menu.getItem(0).itemId
        // The splash screen is hidden only once the menu exists and the first item is selected.
        hideSplashScreen()
        return menu
    }

    fun checkIfMenuItemShouldBeShown(item: MenuItem): Boolean {
        // Deleted items are hidden before any type check.
        if (item.menuItemHeader.deleted) {
            Log.d(
                this::class.java.simpleName,
                "Menu item marked as deleted: " + item.menuItemHeader.title
            )
            return false
        }
        val menuItemTypes: List<String> =
            SyncManager.MenuItemTypes.values().map { type -> type.name.uppercase(Locale.ROOT) }
        // Types are compared ignoring case. Unknown types are never shown.
        if (!menuItemTypes.contains(item.menuItemHeader.type.uppercase(Locale.ROOT))
        ) {
            Log.d(
                this::class.java.simpleName,
                "Unknown menuItem type: ${item.menuItemHeader.title}/${item.menuItemHeader.type}"
            )
            return false
        }
        when (item.menuItemHeader.type.uppercase(Locale.ROOT)) {
            SyncManager.MenuItemTypes.CONTENT.name.uppercase(Locale.ROOT) -> {
                // Content is shown if it has undeleted contents or a URL.
                if (item.numberOfUndeletedContents == 0 && item.menuItemHeader.url.isNullOrEmpty()) return false
            }
            SyncManager.MenuItemTypes.QUIZ.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedQuiz == 0) return false
            SyncManager.MenuItemTypes.COLLECTION.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedCollections == 0) return false
            SyncManager.MenuItemTypes.BLOG.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedBlog == 0) return false
            SyncManager.MenuItemTypes.CALENDAR.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedCalendar == 0) return false
            SyncManager.MenuItemTypes.MAP.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedMapViewItems == 0) return false
            // Agenda is shown even with zero agenda items.
            SyncManager.MenuItemTypes.AGENDA.name.uppercase(Locale.ROOT) -> {
                //agenda entries are always shown
                item.numberOfUndeletedAgendaItems
                return true
            }
            SyncManager.MenuItemTypes.TIME_LINE.name.uppercase(Locale.ROOT) -> if (!item.hasTimelineItem()) return false
            // Favourites never get a bottom-bar slot.
            SyncManager.MenuItemTypes.FAVOURITES.name.uppercase(Locale.ROOT) -> return false
        }
        // Known types that pass their checks are shown.
        return true
    }

    private fun setStyling() {
        // The custom tab toolbar color is set only when a tab bar tint exists.
        if (SyncManager.styling?.tabBarBarTintColor != null){
            val colorSchemeParams = CustomTabColorSchemeParams.Builder().
            setToolbarColor(Color.parseColor(SyncManager.styling?.tabBarBarTintColor)).
            build()
            builder.setDefaultColorSchemeParams(colorSchemeParams)

        }
        // Built after the color scheme so the intent carries it.
        customTabIntent = builder.build()
        val packageName = CustomTabsHelper.getPackageNameToUse(this)
        Log.d(this::class.java.simpleName, "customTabPackage: $packageName")
        // Without a resolved package, the system picks the browser.
        if (packageName != null){
            customTabIntent.intent.setPackage(packageName)
        }
        val bottomNavigationView = findViewById<View>(R.id.navigation) as BottomNavigationView
        bottomNavigationView.setBackgroundColor(Color.parseColor(SyncManager.styling?.tabBarBarTintColor))
        bottomNavigationView.itemTextColor = makeTextSelector()
        bottomNavigationView.itemIconTintList = makeIconSelector()
        bottomNavigationView.invalidate()

    }

    fun makeIconSelector(): ColorStateList {
        val itemTextColor: ColorStateList

        // The first matching state wins. Checked items get tabBarTintColor, and enabled unchecked
        // items get tabBarItemTextColor.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(+android.R.attr.state_enabled, -android.R.attr.state_checked)
        )

        val colors = intArrayOf(
            Color.parseColor(SyncManager.styling?.tabBarTintColor),
            Color.parseColor(SyncManager.styling?.tabBarItemTextColor)
        )

        itemTextColor = ColorStateList(states, colors)

        return itemTextColor
    }
}
