/*
 * Holds one user's profile as decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties, with every field except id optional.
 */
package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; any other key missing from the JSON decodes as null through its
 * default, and story fields stay raw strings or a count, unparsed.
 */
@Serializable
data class Profile(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val username: String? = null,
    val phone: String? = null,
    val bio: String? = null,
    val tier: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean? = null,
    @SerialName("is_verified") val isVerified: Boolean? = null,
    // اطلاعات استوری
    @SerialName("story_text") val storyText: String? = null,
    @SerialName("story_image") val storyImage: String? = null,
    @SerialName("story_at") val storyAt: String? = null,
    @SerialName("story_bg") val storyBg: String? = null,
    @SerialName("story_font") val storyFont: String? = null,
    @SerialName("story_align") val storyAlign: String? = null,
    @SerialName("story_posts") val storyPosts: Int? = null
)
