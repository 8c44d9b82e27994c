/*
 * Handles the result of the menu request. A successful response sets the menu sync timestamp,
 * clears the pending MENU_ITEMS flag, stores the returned items, and then queues and runs the
 * per-item sub-syncs. A failure reloads the stored menu from the database instead. Either outcome
 * is reported once: to SyncManager's full-sync handlers when reportAsFullSync is set, otherwise to
 * every listener in SyncManager.menuCallbacks. The shared waitOn flag is set to true only after
 * all of this, so whoever waits on it sees SyncManager's state already updated.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import at.fenvaria.eventbert.database.DatabaseHandler
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncMenuCallback(
    private val context: Context,
    private val reportAsFullSync: Boolean,
    private val waitOn: AtomicBoolean,
    private val doIncremental: Boolean
) : Callback<Any> {

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d(SyncManager.TAG, "menu sync on failure: " + t.message)

        // On failure, SyncManager.menuList falls back to the menu items already stored on the
        // device, sorted with MenuItemPositionComparator.
        SyncManager.menuList = DatabaseHandler.getCompleteMenuItems(context)
        // Keeps the fallback list in position order; the ?. leaves menuList null if the database
        // read returned null.
        SyncManager.menuList = SyncManager.menuList?.sortedWith(MenuItemPositionComparator())

        if(reportAsFullSync)
            SyncManager.fullSyncCallBackFailure(
                SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS),
                t,
                context
            )
        else {
            for (callback in SyncManager.menuCallbacks) {
                callback.onMenuSyncFailure(call, t)
            }
        }
        // Set only after the fallback list is loaded and the failure has been reported, so a
        // waiter never sees a half-updated menuList.
        waitOn.set(true)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {

        Log.d(
            SyncManager.TAG,
            "menuSync successful - elements:" + (response.body() as List<*>?)?.size + " / " + (response.body() as List<*>?)?.toString()
        )
        Log.d(SyncManager.TAG, "code: " + response.code())

        if (response.isSuccessful) {

            // Records the current time as the last successful menu sync and clears the pending
            // MENU_ITEMS flag before the new data is stored.
            SyncFlagManager.setMenuItemSyncTimestamp(Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.MENU_ITEMS, context)

            // Unchecked cast of the body to a list of MenuItemDto; the !! throws if a successful
            // response carries no body.
            val dtos: List<MenuItemDto> = response.body()!! as List<MenuItemDto>

            SyncManager.saveMenuItems(dtos, context)

            val menuItems: MutableList<MenuItem> = mutableListOf()
            for(dto in dtos){
                menuItems.add(dto.toMenuItem())
            }

            // Builds the sub-syncs from SyncManager.menuList, not from dtos, and needs that list
            // to be non-null at this point; the result is appended to the shared full-sync queue
            // and executed right after, honouring doIncremental.
            val syncsToTransmit = SyncManager.createSyncListBasedOnMenuItems(
                SyncManager.menuList!!,
                context)

            SyncManager.syncsToBeExecutedInFullSync.addAll(syncsToTransmit)

            SyncManager.executeMenuItemSubSyncs(context, doIncremental)

            if(reportAsFullSync)
                SyncManager.fullSyncCallBackSuccess(
                    SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS),
                    response,
                    context
                )
            else {
                for (callback in SyncManager.menuCallbacks) {
                    callback.onMenuSyncSucess(call, response)
                }
            }
        } else {
            Log.d(SyncManager.TAG, "response code: " + response.message())
            val cookies = response.headers().values("Set-Cookie")
            Log.d(SyncManager.TAG, "cookies: $cookies")
            Log.d(SyncManager.TAG, "sync menu errorCode: " + response.code())
            Log.d(SyncManager.TAG, "sync menu error msg: " + response.message())

            // The failure carries the HTTP status as its message, so a 503 response reaches the
            // handlers as Throwable("503").
            if(reportAsFullSync)
                SyncManager.fullSyncCallBackFailure(
                    SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS),
                    Throwable(response.code().toString()),
                    context
                )
            else {
                for (callback in SyncManager.menuCallbacks) {
                    callback.onMenuSyncFailure(
                        call,
                        Throwable(response.code().toString())
                    )
                }
            }
        }
        // Reached after both the success and the error branch, so the waiter is released whatever
        // the status was.
        waitOn.set(true)
    }
}
