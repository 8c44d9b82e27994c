package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.EventCode
import retrofit2.Call
import retrofit2.Response

/**
 * Result of SyncManager.checkLicense: the event's EventCode with license_valid, or a Throwable whose
 * message is the HTTP status ("404" for an unknown event code).
 */
interface LicenseCheckCallback {
    fun onLicenseCheckSuccess(call: Call<EventCode>, response: Response<EventCode>)
    fun onLicenseCheckFailure(t: Throwable)
}
