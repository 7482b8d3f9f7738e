package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A status post by a user, with optional styling and expiry time. */
@Serializable
data class Story(
    val id: String,
    @SerialName("user_id") val userId: String,
    val kind: String? = "text",
    val text: String? = null,
    @SerialName("image_path") val imagePath: String? = null,
    val bg: String? = null,
    val font: String? = null,
    val align: String? = null,
    val pos: Double? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
