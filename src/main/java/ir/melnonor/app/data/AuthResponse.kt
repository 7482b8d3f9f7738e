package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply of the auth endpoints: a session on success, error_description / msg on failure. */
@Serializable
data class AuthResponse(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val user: SupaUser? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    val msg: String? = null,
)
