/*
 * Describes a post record for kotlinx.serialization, mapping snake_case JSON keys onto the
 * camelCase properties.
 */
package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and user_id must be present; an absent kind decodes as "image", and other absent fields
 * decode as null.
 */
@Serializable
data class Post(
    val id: String,
    @SerialName("user_id") val userId: String,
    val kind: String? = "image",
    val text: String? = null,
    @SerialName("image_path") val imagePath: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
