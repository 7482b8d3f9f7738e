/*
 * Wraps a Supabase client with the chat, profile, story, room, media, purchase and admin calls the
 * app makes, each built as a PostgREST select/insert/update/delete or an RPC carrying a JSON body.
 * Every request passes the current access token through `jwt`, and responses are decoded with
 * `APP_JSON` into the app's row types. Most methods catch every failure and return a fallback
 * (null, false or an empty list). `myChats`, `messages`, `send`, `sendSticker`, `sendMedia`,
 * `fetchOne`, `profile`, `iapGrant` and `uploadImage` let errors reach the caller. Media is sent
 * in two steps: `uploadImage` stores the file and returns its storage path, which is then passed
 * to `sendMedia` or another call that takes a path.
 */
package ir.melnonor.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class ChatRepo(private val sb: Supabase) {
    /**
     * This is a getter, so the token is read again on every request, and a refreshed session takes
     * effect without rebuilding the repo.
     */
    private val jwt get() = sb.accessToken

    suspend fun myChats(): List<ChatRow> =
        APP_JSON.decodeFromString(ListSerializer(ChatRow.serializer()), sb.rpc("my_chats", "{}", jwt))

    /**
     * Sorting newest first with a limit selects the latest `limit` messages. For example, with 200
     * messages and limit 80, the newest 80 come back, and reversing them gives ascending order for
     * display.
     */
    suspend fun messages(chatId: String, limit: Int = 80): List<Msg> {
        val q = "select=*,sender:profiles!messages_sender_id_fkey(id,display_name,avatar_url,username)" +
                "&chat_id=eq.$chatId&order=created_at.desc&limit=$limit"
        val list = APP_JSON.decodeFromString(ListSerializer(Msg.serializer()), sb.select("messages", q, jwt))
        // Callers can rely on this ascending order, so appending new messages to the end of the
        // list keeps it in order.
        return list.reversed()   // oldest first
    }

    /**
     * The insert goes through the same `select` embed as `messages`, so the returned row already
     * includes its sender profile. `first()` throws when the server returns no rows.
     */
    suspend fun send(chatId: String, senderId: String, body: String, replyTo: String?): Msg {
        val row = buildJsonObject {
            put("chat_id", chatId); put("sender_id", senderId); put("kind", "text")
            // Text longer than 4026 characters is cut off silently instead of being rejected.
            put("body", body.take(4026))
            // When `replyTo` is null the key is left out entirely rather than sent as JSON null.
            if (replyTo != null) put("reply_to", replyTo)
        }
        val q = "select=*,sender:profiles!messages_sender_id_fkey(id,display_name,avatar_url,username)"
        val inserted = APP_JSON.decodeFromString(ListSerializer(Msg.serializer()), sb.insert("messages?$q", row.toString(), jwt))
        return inserted.first()
    }

    /**
     * This works like `send`, except that the emoji goes into `body` with kind "sticker" and there
     * is no length cap or reply link.
     */
    suspend fun sendSticker(chatId: String, senderId: String, emoji: String): Msg {
        val row = buildJsonObject {
            put("chat_id", chatId); put("sender_id", senderId); put("kind", "sticker"); put("body", emoji)
        }
        val q = "select=*,sender:profiles!messages_sender_id_fkey(id,display_name,avatar_url,username)"
        return APP_JSON.decodeFromString(ListSerializer(Msg.serializer()), sb.insert("messages?$q", row.toString(), jwt)).first()
    }

    suspend fun markRead(chatId: String) {
        val body = buildJsonObject { put("p_chat", chatId) }.toString()
        // Any failure is swallowed, so a failed read marker never interrupts the caller.
        runCatching { sb.rpc("mark_read", body, jwt) }
    }

    /**
     * The message is looked up by id with its sender embedded. An empty result gives null, while
     * network or decode errors propagate.
     */
    suspend fun fetchOne(id: String): Msg? =
        APP_JSON.decodeFromString(
            ListSerializer(Msg.serializer()),
            sb.select("messages", "select=*,sender:profiles!messages_sender_id_fkey(id,display_name,avatar_url,username)&id=eq.$id&limit=1", jwt)
        ).firstOrNull()

    suspend fun profile(id: String): Sender? =
        APP_JSON.decodeFromString(ListSerializer(Sender.serializer()), sb.select("profiles", "select=id,display_name,avatar_url,username&id=eq.$id&limit=1", jwt)).firstOrNull()

    /** The viewer's own state from the server, or null on failure. */
    suspend fun myState(): Profile? =
        runCatching { APP_JSON.decodeFromString(Profile.serializer(), sb.rpc("my_state", "{}", jwt)) }.getOrNull()

    /**
     * If `ids` is empty, no request is made.
     */
    suspend fun profiles(ids: List<String>): List<Profile> {
        if (ids.isEmpty()) return emptyList()
        // Each id is wrapped in double quotes and joined with commas for the PostgREST `in.(...)`
        // filter. For example, [a, b] becomes "a","b". At most 200 rows come back.
        val csv = ids.joinToString(",") { "\"$it\"" }
        return runCatching {
            APP_JSON.decodeFromString(ListSerializer(Profile.serializer()),
                sb.select("profiles", "select=id,display_name,avatar_url,username,tier,story_at&id=in.($csv)&limit=200", jwt))
        }.getOrDefault(emptyList())
    }

    /** Users (from these ids) that currently have a story, newest first. */
    suspend fun stories(ids: List<String>): List<Profile> {
        if (ids.isEmpty()) return emptyList()
        val csv = ids.joinToString(",") { "\"$it\"" }
        return runCatching {
            APP_JSON.decodeFromString(ListSerializer(Profile.serializer()),
                sb.select("profiles", "select=id,display_name,avatar_url,story_text,story_image,story_at,story_bg,story_font,story_align,story_posts&id=in.($csv)&story_at=not.is.null&order=story_at.desc&limit=60", jwt))
        }.getOrDefault(emptyList())
    }

    /** Creates a room. Returns the new chat id, or null. */
    suspend fun createRoom(type: String, title: String, members: List<String> = emptyList(),
                           business: Boolean = false): String? = runCatching {
        val body = buildJsonObject {
            put("p_type", type); put("p_title", title)
            // `members` is sent as a JSON array of strings, and it is an empty array when no
            // members are given.
            put("p_members", JsonArray(members.map { JsonPrimitive(it) }))
            put("p_business", business)
        }.toString()
        // The RPC reply is trimmed of surrounding quotes. A result of 10 or fewer characters is
        // treated as no id and yields null.
        sb.rpc("create_room", body, jwt).trim('"').takeIf { it.length > 10 }
    }.getOrNull()

    suspend fun adsList(): List<AdRow> = runCatching {
        APP_JSON.decodeFromString(ListSerializer(AdRow.serializer()),
            sb.rpc("ads_list", buildJsonObject { put("p_limit", 60) }.toString(), jwt))
    }.getOrDefault(emptyList())

    /** Joins a public room by its id. */
    suspend fun joinPublicRoom(chatId: String): Boolean = runCatching {
        // The reply body is ignored, so success means only that the RPC call did not throw.
        sb.rpc("join_public_room", buildJsonObject { put("p_chat", chatId) }.toString(), jwt); true
    }.getOrDefault(false)

    /**
     * Only stories whose `expires_at` is later than the server's current time are returned, oldest
     * first, with a cap of 200 across all users.
     */
    suspend fun storyFeed(ids: List<String>): List<Story> {
        if (ids.isEmpty()) return emptyList()
        val csv = ids.joinToString(",") { "\"$it\"" }
        return runCatching {
            APP_JSON.decodeFromString(ListSerializer(Story.serializer()),
                sb.select("stories", "select=*&user_id=in.($csv)&expires_at=gt.now()&order=created_at.asc&limit=200", jwt))
        }.getOrDefault(emptyList())
    }

    suspend fun storyAdd(kind: String, text: String?, imagePath: String?, bg: String?, font: String?, align: String?, pos: Double): Boolean = runCatching {
        // Every parameter is sent even when it is null, as JSON null, so the RPC always receives
        // the full set of keys.
        val b = buildJsonObject {
            put("p_kind", kind); put("p_text", text); put("p_image_path", imagePath)
            put("p_bg", bg); put("p_font", font); put("p_align", align); put("p_pos", pos)
        }.toString()
        sb.rpc("story_add", b, jwt); true
    }.getOrDefault(false)

    suspend fun storyDel(id: String): Boolean = runCatching {
        sb.rpc("story_del", buildJsonObject { put("p_id", id) }.toString(), jwt); true
    }.getOrDefault(false)

    /** Your role in a room, or null if the RPC errs. */
    suspend fun chatRole(chatId: String): String? = runCatching {
        val r = sb.rpc("chat_role_info", buildJsonObject { put("p_chat", chatId) }.toString(), jwt)
        // Calling `toString()` on a string element gives its quoted JSON text, and `trim` removes
        // those quotes. A missing `role` key gives null.
        APP_JSON.parseToJsonElement(r).jsonObject["role"]?.toString()?.trim('"')
    }.getOrNull()

    suspend fun roomMembers(chatId: String): List<RoomMember> = runCatching {
        APP_JSON.decodeFromString(ListSerializer(RoomMember.serializer()),
            sb.rpc("room_members", buildJsonObject { put("p_chat", chatId) }.toString(), jwt))
    }.getOrDefault(emptyList())

    suspend fun setMemberRole(chatId: String, userId: String, role: String): Boolean = runCatching {
        sb.rpc("room_set_role", buildJsonObject { put("p_chat", chatId); put("p_user", userId); put("p_role", role) }.toString(), jwt); true
    }.getOrDefault(false)

    suspend fun removeMember(chatId: String, userId: String): Boolean = runCatching {
        sb.rpc("room_remove_member", buildJsonObject { put("p_chat", chatId); put("p_user", userId) }.toString(), jwt); true
    }.getOrDefault(false)

    /**
     * Unlike `updateProfile`, every field is sent, with null ones as JSON null. How the server
     * treats a null `p_*` value decides whether it clears the field or leaves it unchanged.
     */
    suspend fun updateRoom(chatId: String, title: String? = null, bio: String? = null, handle: String? = null, isPublic: Boolean? = null, avatarPath: String? = null): Boolean = runCatching {
        sb.rpc("update_room", buildJsonObject {
            put("p_chat", chatId); put("p_title", title); put("p_bio", bio)
            put("p_handle", handle); put("p_is_public", isPublic); put("p_avatar_url", avatarPath)
        }.toString(), jwt); true
    }.getOrDefault(false)

    suspend fun react(msgId: String, emoji: String): JsonObject? = runCatching {
        val b = buildJsonObject { put("p_message", msgId); put("p_emoji", emoji) }.toString()
        // The raw JSON object from the RPC is returned for the caller to read. Any failure gives
        // null.
        APP_JSON.parseToJsonElement(sb.rpc("message_react", b, jwt)).jsonObject
    }.getOrNull()

    suspend fun forward(msgId: String, toChatId: String): Boolean = runCatching {
        val b = buildJsonObject { put("p_msg", msgId); put("p_chat", toChatId) }.toString()
        sb.rpc("forward_message", b, jwt); true
    }.getOrDefault(false)

    suspend fun deleteMessage(msgId: String): Boolean = runCatching {
        // This is a soft delete. The row is kept and marked `deleted`, while its text and file
        // path are set to null.
        sb.update("messages", "id=eq." + msgId, """{"deleted":true,"body":null,"file_path":null}""", jwt); true
    }.getOrDefault(false)

    // ── Profile posts ──
    suspend fun myPosts(uid: String): List<Post> = runCatching {
        APP_JSON.decodeFromString(
            ListSerializer(Post.serializer()),
            sb.select("profile_posts", "select=*&user_id=eq.$uid&order=created_at.desc&limit=60", jwt)
        )
    }.getOrDefault(emptyList())

    /**
     * The kind is "image" whenever `imagePath` is set, even if `text` is also given. Otherwise it
     * is "text".
     */
    suspend fun addPost(uid: String, text: String?, imagePath: String?): Post? = runCatching {
        val row = buildJsonObject {
            put("user_id", uid)
            put("kind", if (imagePath != null) "image" else "text")
            put("text", text); put("image_path", imagePath)
        }
        APP_JSON.decodeFromString(ListSerializer(Post.serializer()),
            sb.insert("profile_posts?select=*", row.toString(), jwt)).firstOrNull()
    }.getOrNull()

    suspend fun deletePost(id: String): Boolean = runCatching {
        // Whatever `sb.delete` returns is passed through, and any exception becomes false.
        sb.delete("profile_posts", "id=eq." + id, jwt)
    }.getOrDefault(false)

    /** Sets your own phone; returns the stored value, or null. */
    suspend fun setPhone(phone: String?): String? = runCatching {
        val r = sb.rpc("set_my_phone", buildJsonObject { put("p_phone", phone) }.toString(), jwt)
        // Same quote stripping as `chatRole`. Passing a null phone sends JSON null.
        APP_JSON.parseToJsonElement(r).jsonObject["phone"]?.toString()?.trim('"')
    }.getOrNull()

    /** Finds users matching the query. */
    suspend fun findUsers(q: String): List<FoundUser> = runCatching {
        APP_JSON.decodeFromString(ListSerializer(FoundUser.serializer()),
            sb.rpc("find_user", buildJsonObject { put("p_query", q) }.toString(), jwt))
    }.getOrDefault(emptyList())

    /** Opens a 1:1 DM by peer id. Returns the chat id, or null. */
    suspend fun openDm(otherId: String): String? = runCatching {
        val r = sb.rpc("open_dm", buildJsonObject { put("p_other", otherId) }.toString(), jwt)
        // Same length check as `createRoom`, applied to the quoted id the RPC returns.
        r.trim('"').takeIf { it.length > 10 }
    }.getOrNull()

    /**
     * Only non-null fields go into the patch, so a null argument leaves that column as it is.
     */
    suspend fun updateProfile(uid: String, displayName: String?, bio: String?): Profile? {
        val patch = buildJsonObject { displayName?.let { put("display_name", it) }; bio?.let { put("bio", it) } }
        // This call is outside `runCatching`, so request errors propagate. Only a decode failure
        // or an empty result turns into null.
        val s = sb.update("profiles", "id=eq." + uid, patch.toString(), jwt)
        return runCatching {
            APP_JSON.decodeFromString(ListSerializer(Profile.serializer()), s).firstOrNull()
        }.getOrNull()
    }

    /**
     * Same error handling as `updateProfile`: update errors are thrown, and decode failures give
     * null.
     */
    suspend fun updateAvatar(uid: String, path: String): Profile? {
        val patch = buildJsonObject { put("avatar_url", path) }
        val s = sb.update("profiles", "id=eq." + uid, patch.toString(), jwt)
        return runCatching {
            APP_JSON.decodeFromString(ListSerializer(Profile.serializer()), s).firstOrNull()
        }.getOrNull()
    }

    /** Streams the file from disk and reports upload progress (bytes sent, total). */
    suspend fun uploadImage(file: File, uid: String, mime: String, onProgress: (Long, Long) -> Unit = { _, _ -> }): String {
        // The file's own extension is used when it is one to five letters or digits, lowercased.
        // For example, "IMG.JPEG" gives "jpeg". Otherwise the MIME type decides; for instance a
        // file "scan" with "application/pdf" gives "pdf".
        val ext = file.name.substringAfterLast('.', "").lowercase()
            .takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() } && it.length <= 5 } ?: when {
            // The checks run in order, so "image/png" matches "png" before the general "image"
            // case. Any other image type becomes "jpg", and anything else becomes "bin".
            mime.contains("png") -> "png"; mime.contains("webp") -> "webp"
            mime.contains("gif") -> "gif"; mime.contains("pdf") -> "pdf"
            mime.contains("image") -> "jpg"; else -> "bin"
        }
        // The millisecond timestamp is the only thing that makes the name unique per user. Two
        // uploads in the same millisecond share a path, and `x-upsert` lets the second one
        // overwrite the first.
        val path = "media/$uid/${System.currentTimeMillis()}.${ext}"
        val total = file.length()
        val fileBody = file.asRequestBody(mime.toMediaType())
        // This request body wraps `fileBody` and keeps its content type and length, so the
        // multipart part still declares a size.
        val progressBody = object : RequestBody() {
            override fun contentType() = fileBody.contentType()
            override fun contentLength() = total
            override fun writeTo(sink: BufferedSink) {
                // `sent` is local to `writeTo`, so if OkHttp writes the body again, counting
                // restarts from zero.
                var sent = 0L
                // The buffered wrapper passes data down in chunks, and each chunk reaching `write`
                // adds to the running total. `onProgress` runs on the thread doing the write.
                val counting = object : ForwardingSink(sink) {
                    override fun write(source: Buffer, byteCount: Long) {
                        super.write(source, byteCount)
                        sent += byteCount
                        onProgress(sent, total)
                    }
                }.buffer()
                fileBody.writeTo(counting)
                // Flushing pushes the last buffered bytes through the counter, so the final
                // callback reports `sent` equal to `total`.
                counting.flush()
            }
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", path.substringAfterLast('/'), progressBody).build()
        // `execute()` blocks, so the call runs on the IO dispatcher rather than the caller's
        // context.
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("${sb.url}/storage/v1/object/$path")
                .header("apikey", sb.anon)
                .header("Authorization", "Bearer ${jwt ?: ""}")
                .header("x-upsert", "true")
                .post(multipart).build()
            // `use` closes the response. A non-2xx status throws `RestError` with the status code
            // and body text.
            sb.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw RestError(r.code, r.body?.string() ?: "")
            }
        }
        // The return value is the storage object path, not a URL.
        return path
    }

    /** Your recent purchase receipts. */
    suspend fun myPurchases(): List<JsonObject> = runCatching {
        // Only object elements of the returned array are kept. A failure gives an empty list.
        APP_JSON.parseToJsonElement(
            sb.select("iap_purchases", "select=sku,tier,days,created_at&order=created_at.desc&limit=20", jwt)
        ).jsonArray.mapNotNull { it as? JsonObject }
    }.getOrDefault(emptyList())

    /** Sends a purchase to the server for granting; returns the server's JSON reply. */
    suspend fun iapGrant(sku: String, token: String?, signature: String?,
                         payload: String?, order: String?): JsonObject {
        val body = buildJsonObject {
            put("p_sku", sku); put("p_token", token); put("p_signature", signature)
            put("p_payload", payload); put("p_order", order)
        }.toString()
        return APP_JSON.parseToJsonElement(sb.rpc("iap_grant", body, jwt)).jsonObject
    }

    suspend fun sendMedia(chatId: String, senderId: String, kind: String, path: String,
                          fileName: String?, size: Long?, mime: String?, w: Int?, h: Int?): Msg {
        // Optional media fields are left out when null, so the server fills in its own values for
        // those columns.
        val row = buildJsonObject {
            put("chat_id", chatId); put("sender_id", senderId); put("kind", kind)
            put("file_path", path)
            if (fileName != null) put("file_name", fileName)
            if (size != null) put("file_size", size)
            if (mime != null) put("mime", mime)
            if (w != null) put("width", w)
            if (h != null) put("height", h)
        }
        val q = "select=*,sender:profiles!messages_sender_id_fkey(id,display_name,avatar_url,username)"
        return APP_JSON.decodeFromString(ListSerializer(Msg.serializer()), sb.insert("messages?$q", row.toString(), jwt)).first()
    }

    // ── Admin console ──
    suspend fun adminStats(): JsonObject = runCatching {
        // Any failure gives an empty JSON object instead of null.
        APP_JSON.parseToJsonElement(sb.rpc("admin_stats", "{}", jwt)).jsonObject
    }.getOrDefault(JsonObject(emptyMap()))

    suspend fun adminBroadcast(title: String, body: String): Boolean = runCatching {
        sb.rpc("admin_broadcast", buildJsonObject {
            put("p_title", title); put("p_body", body)
            // The `null as ...` casts select a nullable `put` overload, so these keys are sent
            // explicitly as JSON null.
            put("p_link_url", null as String?); put("p_link_label", null as String?)
            put("p_file_path", null as String?)
            put("p_file_name", null as String?); put("p_file_size", null as Number?)
        }.toString(), jwt)
        true
    }.getOrDefault(false)
}
