/*
 * Describes an event entry with its logo, code, current language, available languages, optional
 * guest settings and license validity.
 */
package at.fenvaria.eventbert.data

import java.util.ArrayList

class EventCode(
    var id: Int,
    var seqnbr: Int,
    var appId: String,
    var title: String,
    var logoImg: String,
    var eventCode: String,
    var language: String,
    var languages: ArrayList<Language>,
    var guestConfig: GuestConfig?,
    var license_valid: Boolean
) {

    /**
     * This is an inner class, so each instance needs an enclosing EventCode.
     */
    inner class Language(
        var appId: String,
        var eventCode: String,
        var langTitle: String,
        var language: String
    )

    inner class GuestConfig(
        title: String?
    ) {
        var startButtonTitle: String? = title
    }
}
