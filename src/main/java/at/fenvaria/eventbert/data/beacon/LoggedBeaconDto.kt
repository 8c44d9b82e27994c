package at.fenvaria.eventbert.data.beacon

class LoggedBeaconDto(
    uuid: String,
    major: Int,
    minor: Int,
    signal_strength: Double,
    device_id: String,
    time_stamp: String,
    eventApp: String
) {
}
