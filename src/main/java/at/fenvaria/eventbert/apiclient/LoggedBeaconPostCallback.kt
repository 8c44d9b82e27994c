package at.fenvaria.eventbert.apiclient

/**
 * Listener of SyncManager.loggedBeaconPostCallback, told when logged beacons were uploaded.
 */
interface LoggedBeaconPostCallback {
    fun onSuccess()
}
