package at.fenvaria.eventbert.data

/**
 * One page of the onboarding, shown in step order unless deleted. action names what the page asks
 * for: "info", "tracking", "location", "push", "bluetooth" or "legal".
 */
class OnboardingPage(
    var step: Int,
    var deleted: Boolean?,
    var image: String?,
    var title: String,
    var description: String,
    var action: String
)
