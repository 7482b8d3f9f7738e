/*
 * Holds one ad record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties through SerialName.
 */
package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; every other key may be absent and then decodes as null.
 */
@Serializable
data class AdRow(
    val id: String,
    val title: String? = null,
    val handle: String? = null,
    val bio: String? = null,
    @SerialName("ad_text") val adText: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_business") val isBusiness: Boolean? = null,
)
