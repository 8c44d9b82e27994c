/*
 * Read-only beacon sighting without local id or sync state, built by
 * LoggedBeacon.toLoggedBeaconDto.
 */
package at.fenvaria.eventbert.data.beacon

class LoggedBeaconDto(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val signal_strength: Double,
    val device_id: String,
    val time_stamp: String,
    val eventApp: String
) {
}
