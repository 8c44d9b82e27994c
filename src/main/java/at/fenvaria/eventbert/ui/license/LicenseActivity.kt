/*
 * Shows a blocking license screen that can close only through a valid license check or, outside
 * whitelabel builds, an event-switch request. The activity registers itself with SyncManager in
 * onCreate and deregisters in onDestroy. In between, the retry button starts a check and locks the
 * buttons, and one of the two callbacks unlocks them again. A body with license_valid true saves
 * the state and finishes with RESULT_OK. Any other answer saves false and keeps the screen open.
 */
package at.fenvaria.eventbert.ui.license

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.util.PreferenceHelper
import retrofit2.Call
import retrofit2.Response

/**
 * Screen for license validation.
 *
 * To close the license screen successfully, a valid license is needed.
 */
class LicenseActivity : AppCompatActivity(), LicenseCheckCallback {

    companion object {
        /**
         * Result code sent back when the user asks to switch events, so the caller can tell it
         * apart from RESULT_OK.
         */
        val RESULT_EVENT_SWITCH = 321
    }

    var retryButton: Button? = null
    var eventSwitchButton: Button? = null
    var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_screen)

        // Registered before any check can start so that results reach this activity.
        SyncManager.registerLicenseCheckCallback(this)

        retryButton = findViewById(R.id.license_screen_retry_button)
        eventSwitchButton = findViewById(R.id.license_screen_event_switch_button)
        progressBar = findViewById(R.id.license_screen_progress_bar)

        // In whitelabel builds the switch button is hidden, leaving a valid license as the only
        // way to close the screen.
        if(PreferenceHelper.isWhitelabelApp(this)) {
            eventSwitchButton?.visibility = View.GONE
        } else {
            eventSwitchButton?.visibility = View.VISIBLE
        }

        retryButton?.setOnClickListener {
            // Locking the buttons first stops a second check or an event switch from being started
            // while one is pending.
            setCheckInProgress(true)
            SyncManager.checkLicense(this)
        }
        eventSwitchButton?.setOnClickListener {
            setResult(RESULT_EVENT_SWITCH)
            finish()
        }
        // back navigation is disabled on this screen
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        SyncManager.deregisterLicenseCheckCallback(this)
    }

    private fun setCheckInProgress(toggle: Boolean) {
        if (toggle) {
            retryButton?.isEnabled = false
            eventSwitchButton?.isEnabled = false
            progressBar?.visibility = View.VISIBLE
        } else {
            retryButton?.isEnabled = true
            eventSwitchButton?.isEnabled = true
            progressBar?.visibility = View.GONE
        }
    }

    override fun onLicenseCheckSuccess(call: Call<EventCode>, response: Response<EventCode>) {
        Log.d(javaClass.simpleName, "onLicenseCheckSuccess: ${response.code()}")
        Log.d(
            javaClass.simpleName,
            "onLicenseCheck - is license valid: ${response.body()?.license_valid}"
        )
        setCheckInProgress(false)
        // Comparing with true treats a missing body or a null flag as an invalid license.
        if (response.body()?.license_valid == true) {
            PreferenceHelper.saveLicenseState(this, true)
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            PreferenceHelper.saveLicenseState(this, false)
        }
    }

    override fun onLicenseCheckFailure(t: Throwable) {
        Log.d(javaClass.simpleName, "onLicenseCheckFailure: ${t.message}")
        // A failed request leaves the stored license state unchanged and only re-enables the
        // buttons for another retry.
        setCheckInProgress(false)
    }
}
