package ir.melnonor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A messages row; realtime records come without the embedded sender. */
@Serializable
data class Msg(
    val id: String,
    @SerialName("chat_id") val chatId: String = "",
    @SerialName("sender_id") val senderId: String = "",
    val sender: Sender? = null,
    val kind: String? = null,
    val body: String? = null,
    @SerialName("reply_to") val replyTo: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("file_path") val filePath: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
    val mime: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val reactions: JsonObject? = null,
    val deleted: Boolean = false,
)
