/*
 * Handles the styling request result. On success it sets the styling timestamp, clears the pending
 * STYLING_ITEM flag and hands the raw list to SyncManager.saveStyling; on a thrown request failure
 * it reloads the stored styling. Results go to the full-sync handlers when reportAsFullSync is
 * set, otherwise to SyncManager.stylingCallbacks. With followUpMenuSync, the menu sync is started
 * next, passing reportAsFullSync and doIncremental on, whatever the styling outcome.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.Styling
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncStylingCallback(
    private val context: Context,
    private val reportAsFullSync: Boolean,
    private val followUpMenuSync: Boolean,
    private val doIncremental: Boolean,
    private val waitOn: AtomicBoolean
) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d(SyncManager.TAG, "onStylingSyncFailure: " + t.message)
        // Only a thrown request failure reloads styling; a non-success status in onResponse leaves
        // SyncManager.styling as it was.
        SyncManager.styling = SyncManager.readStyling(context)

        if(reportAsFullSync)
            SyncManager.fullSyncCallBackFailure(
                SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM),
                t,
                context
            )
        else {
        for (callback in SyncManager.stylingCallbacks) {
            // Listeners take a typed call, so the Call<Any> is cast without a runtime check of its
            // element type.
            callback.onStylingSyncFailure(
                call as Call<List<Styling>>,
                t
            )
        }}

        // syncMenu is called before waitOn is set; the flag is still set after this call returns,
        // whatever the menu request does.
        if(followUpMenuSync)
            SyncManager.syncMenu(context,
                reportAsFullSync, doIncremental)

        waitOn.set(true)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        Log.d(SyncManager.TAG, "onStylingSync response: " + response.code())
        if (response.isSuccessful) {
            Log.d(SyncManager.TAG, "onStylingSync successful response")

            SyncFlagManager.setStylingSyncTimestamp(Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.STYLING_ITEM, context)

            // The body is kept as an untyped list; turning it into styling data is left to
            // saveStyling.
            val json = response.body()!! as List<*>

            SyncManager.saveStyling(json, context)
            Log.d(SyncManager.TAG, "login_required==" + SyncManager.styling?.eventApp?.login_required)

            if(reportAsFullSync)
                SyncManager.fullSyncCallBackSuccess(
                    SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM),
                    response,
                    context
                )
            else {
            for (callback in SyncManager.stylingCallbacks) {
                callback.onStylingSyncSucess(
                    call as Call<List<Styling>>,
                    response as Response<List<Styling>>
                )
            }}
        } else {
            Log.d(SyncManager.TAG, "onStylingSync response failed: " + response.code())

            if(reportAsFullSync)
                SyncManager.fullSyncCallBackFailure(
                    SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM),
                    Throwable(response.code().toString()),
                    context
                )
            else {
            for (callback in SyncManager.stylingCallbacks) {
                callback.onStylingSyncFailure(
                    call as Call<List<Styling>>,
                    Throwable(response.code().toString())
                )
            }}
        }

        // Runs after both success and error statuses, matching the chaining in onFailure.
        if(followUpMenuSync)
            SyncManager.syncMenu(context,
                reportAsFullSync,
                doIncremental)

        waitOn.set(true)

    }
}
