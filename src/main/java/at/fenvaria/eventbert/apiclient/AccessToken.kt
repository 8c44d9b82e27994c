package at.fenvaria.eventbert.apiclient

/**
 * An OAuth access token. expiryTimestamp is epoch milliseconds, taken when the token arrived plus
 * expiresIn seconds.
 */
class AccessToken(val tokenType: String, val token: String, expiresIn: Long) {
    val expiryTimestamp: Long = System.currentTimeMillis() + expiresIn * 1000

    fun isValid(): Boolean = expiryTimestamp > System.currentTimeMillis()
}
