package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of my_chats: a private chat, group or channel the viewer belongs to. */
@Serializable
data class ChatRow(
    val id: String,
    val type: String = "private",
    val title: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("peer_id") val peerId: String? = null,
    @SerialName("peer_avatar_url") val peerAvatarUrl: String? = null,
    @SerialName("peer_last_seen") val peerLastSeen: String? = null,
    @SerialName("peer_read_at") val peerReadAt: String? = null,
    @SerialName("peer_tier") val peerTier: String? = null,
    @SerialName("is_verified") val isVerified: Boolean? = null,
    @SerialName("is_business") val isBusiness: Boolean? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    val unread: Int? = null,
    val pinned: Boolean = false,
)
