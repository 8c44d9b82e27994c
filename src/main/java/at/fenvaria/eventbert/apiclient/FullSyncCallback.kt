package at.fenvaria.eventbert.apiclient

/**
 * Result of a full sync. responseMap holds, under each SyncTypeObject.identifier, the retrofit
 * Response of that sync, or the Throwable it failed with. onFullSyncSuccess gets every queued sync;
 * onFullSyncFailure gets the ones that failed.
 */
interface FullSyncCallback {
    fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>)
    fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>)
}
