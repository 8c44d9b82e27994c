package at.fenvaria.eventbert.apiclient

import com.google.gson.annotations.SerializedName

/**
 * The token endpoint's answer to a client-credentials grant.
 */
class AccessTokenResponse(
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("expires_in") val expiresIn: Long?
)
