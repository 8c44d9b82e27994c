package at.fenvaria.eventbert.data

class EventApp (
    var id: Long,
    var onBoarding: Onboarding?,
    var feedbackMail: String?,
    privacyPolicyUrl: String?,
    var title: String?,
    var custom_agenda_sync_url: String?,
    var custom_agenda_sync_credentials: String?,
    loginUrl: String?,
    loginRequired: Boolean,
    var copyright_note: String,
    var beacon_tracking_frequency: Int,
    var beacon_tracking_sync_threshold: Int,
    var beacon_tracking_max_beacon_count: Int,
    var beacon_tracking_start_date: String,
    var beacon_tracking_end_date: String
) {
    /**
     * Plain constructor parameters are exposed under snake_case names as mutable properties.
     */
    var privacy_policy_url: String? = privacyPolicyUrl
    var login_url: String? = loginUrl
    var login_required: Boolean = loginRequired
}
