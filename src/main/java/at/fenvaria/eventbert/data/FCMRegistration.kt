package at.fenvaria.eventbert.data

/**
 * This device at the backend's push service: its Firebase token and the event it follows. id is
 * assigned by the backend when the device is first posted.
 */
class FCMRegistration(
    var id: Long? = null,
    var registration_id: String,
    var event_app: String?,
    var type: String = "android",
    var active: Boolean = true
)
