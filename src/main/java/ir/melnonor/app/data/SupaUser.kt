/*
 * Deserializable user record in which only id is required; email, metadata and creation time fall
 * back to defaults when absent.
 */
package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupaUser(
    val id: String,
    val email: String? = null,
    @SerialName("user_metadata") val userMetadata: JsonObjectSurrogate = JsonObjectSurrogate(),
    @SerialName("created_at") val createdAt: String? = null,
)
