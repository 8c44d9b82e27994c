package at.fenvaria.eventbert.data

/**
 * The onboarding of an event app (EventApp.onBoarding). A higher version than the one last viewed
 * shows it again; strict_mode keeps the pager on the legal page until its text is accepted.
 */
class Onboarding(
    var version: Int?,
    var strict_mode: Boolean?,
    var pages: ArrayList<OnboardingPage>?
)
