// Stand-in for the Supabase backend, test/dev only. One loopback server (127.0.0.1, free port) that
// answers what the app sends: auth under /auth/v1 (password and refresh_token grants, user, logout,
// verify), the "signup" edge function, PostgREST-style tables and RPCs under /rest/v1, storage under
// /storage/v1 and the Phoenix realtime websocket under /realtime/v1. Every reply is computed from an
// in-memory state seeded from stubs/supabase/seed.json; nothing is kept on disk.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

/**
 * Serves the app's Supabase calls from in-memory tables that start() loads from the seed file;
 * start() must run before url is read. The HTTP dispatcher and the websocket listener guard all
 * state with one lock. handle routes each request by path to auth, the signup function, RPCs,
 * tables or storage. caller() maps a bearer token to a user id through the access map that
 * session() fills. Every message insert, from the table API or from an RPC, goes through
 * postMessage, which also pushes the row to the joined sockets of the chat's members.
 */
class SupabaseStub(private val seed: File = File("stubs/supabase/seed.json")) {
    private val server = MockWebServer()
    lateinit var url: String
        private set
    /** The market stand-in's public key (base64 X.509): iap_grant accepts only purchases it signed. */
    @Volatile var marketKey: String? = null

    private val lock = Any()
    private val tables = mutableMapOf<String, MutableList<MutableMap<String, JsonElement>>>()
    private val access = mutableMapOf<String, Pair<String, Long>>()    // access token -> user id, expiry (ms)
    private val refresh = mutableMapOf<String, String>()               // refresh token -> user id
    private val otps = mutableMapOf<String, String>()                  // token_hash -> user id
    private val files = mutableMapOf<String, Pair<String, ByteArray>>() // "media/<uid>/<name>" -> mime, bytes
    private val sockets = mutableMapOf<WebSocket, String?>()           // joined socket -> user id

    private class Fail(val status: Int, val body: JsonObject) : Exception(body.toString())

    fun start(): SupabaseStub {
        for ((k, v) in Json.parseToJsonElement(seed.readText()).jsonObject) {
            if (v is JsonArray) tables[k] = v.map { it.jsonObject.toMutableMap() }.toMutableList()
        }
        t("messages").forEach { it.putIfAbsent("deleted", JsonPrimitive(false)); it.putIfAbsent("reactions", JsonObject(emptyMap())) }
        t("stories").forEach { it.putIfAbsent("created_at", JsonPrimitive(now())); it.putIfAbsent("expires_at", JsonPrimitive(now(24 * 3600))) }
        t("profiles").forEach { syncStory(it.s("id")!!) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${server.port}"
        return this
    }

    fun stop() = server.close()

    // ── helpers ──
    private fun t(name: String) = tables.getOrPut(name) { mutableListOf() }
    private fun Map<String, JsonElement>.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun Map<String, JsonElement>.b(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
    private fun prof(id: String?) = t("profiles").firstOrNull { it.s("id") == id }
    private fun chat(id: String?) = t("chats").firstOrNull { it.s("id") == id }
    private fun member(chatId: String?, uid: String?) = t("members").firstOrNull { it.s("chat_id") == chatId && it.s("user_id") == uid }
    private fun role(chatId: String?, uid: String?) = member(chatId, uid)?.s("role")
    private fun uuid() = UUID.randomUUID().toString()
    private fun now(plusSeconds: Long = 0): String = FMT.format(Instant.now().plusSeconds(plusSeconds))
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun pg(status: Int, code: String, message: String) = Fail(status, buildJsonObject {
        put("code", code); put("message", message); put("details", null as String?); put("hint", null as String?)
    })
    private fun raise(message: String) = pg(400, "P0001", message)

    private fun signedByMarket(payload: String?, signature: String?): Boolean = runCatching {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(marketKey!!)))
        Signature.getInstance("SHA1withRSA").run { initVerify(key); update(payload!!.toByteArray()); verify(Base64.getDecoder().decode(signature!!)) }
    }.getOrDefault(false)
    private fun rls(table: String, status: Int = 403) = pg(status, "42501", "new row violates row-level security policy for table \"$table\"")
    private fun json(status: Int, body: JsonElement?) = MockResponse.Builder().code(status)
        .apply { if (body != null) addHeader("Content-Type", "application/json").body(body.toString()) }.build()
    private fun bodyOf(req: RecordedRequest): JsonElement =
        req.body?.utf8()?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) } ?: JsonObject(emptyMap())

    /** The signed-in user of a request, null for the anon key; an unknown or expired token is refused. */
    private fun caller(req: RecordedRequest): String? {
        val bearer = req.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        if (bearer.isNullOrEmpty() || bearer == req.headers["apikey"]) return null
        val (uid, exp) = access[bearer] ?: throw pg(401, "PGRST301", "JWT expired")
        if (exp < System.currentTimeMillis()) throw pg(401, "PGRST301", "JWT expired")
        prof(uid)?.put("last_seen", JsonPrimitive(now()))
        return uid
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val path = req.url.encodedPath
        if (path == "/realtime/v1/websocket") return MockResponse.Builder().webSocketUpgrade(Realtime()).build()
        return try {
            synchronized(lock) {
                when {
                    path.startsWith("/auth/v1/") -> auth(req, path.removePrefix("/auth/v1/"))
                    path == "/functions/v1/signup" -> signup(bodyOf(req).jsonObject)
                    path.startsWith("/rest/v1/rpc/") -> json(200, rpc(path.removePrefix("/rest/v1/rpc/"), caller(req), bodyOf(req).jsonObject)
                        ?: return@synchronized json(204, null))
                    path.startsWith("/rest/v1/") -> table(req, path.removePrefix("/rest/v1/"), caller(req))
                    path.startsWith("/storage/v1/object/public/") -> download(path.removePrefix("/storage/v1/object/public/"))
                    path.startsWith("/storage/v1/object/") -> upload(req, path.removePrefix("/storage/v1/object/"))
                    else -> throw pg(404, "PGRST000", "not found: $path")
                }
            }
        } catch (f: Fail) {
            json(f.status, f.body)
        }
    }

    // ── auth ──
    private fun userJson(uid: String) = buildJsonObject {
        val a = t("auth_users").first { it.s("id") == uid }
        put("id", uid); put("email", a.s("email")); put("created_at", a.s("created_at"))
        put("user_metadata", buildJsonObject { put("username", prof(uid)?.s("username")); put("display_name", prof(uid)?.s("display_name")) })
    }

    private fun session(uid: String): MockResponse {
        // Access tokens are random hex strings looked up in the access map, not signed JWTs as
        // Supabase Auth issues, so a client cannot decode claims such as sub or exp from them.
        val tok = uuid().replace("-", "") + uuid().replace("-", "")
        val ref = uuid().replace("-", "")
        access[tok] = uid to System.currentTimeMillis() + 3600_000
        refresh[ref] = uid
        // The session has no expires_at, which Supabase Auth also returns, so a client here can
        // only derive the expiry from expires_in (3600).
        return json(200, buildJsonObject {
            put("access_token", tok); put("token_type", "bearer"); put("expires_in", 3600)
            put("refresh_token", ref); put("user", userJson(uid))
        })
    }

    private fun authError(status: Int, error: String, description: String) =
        json(status, buildJsonObject { put("error", error); put("error_description", description) })

    private fun auth(req: RecordedRequest, path: String): MockResponse {
        val body = bodyOf(req).jsonObject
        return when (path) {
            "token" -> when (req.url.queryParameter("grant_type")) {
                "password" -> {
                    // A "<username>@users.example" address (login by username) finds the user by username.
                    val email = body.s("email")?.trim()?.lowercase().orEmpty()
                    val byName = t("profiles").firstOrNull { p -> "${p.s("username")}@users.example" == email }
                    val a = t("auth_users").firstOrNull { it.s("email") == email }
                        ?: t("auth_users").firstOrNull { it.s("id") == byName?.s("id") }
                    if (a == null || sha256(a.s("salt") + body.s("password")) != a.s("hash"))
                        authError(400, "invalid_grant", "Invalid login credentials")
                    else session(a.s("id")!!)
                }
                "refresh_token" -> refresh.remove(body.s("refresh_token"))?.let { session(it) }
                    ?: authError(400, "invalid_grant", "Invalid Refresh Token: Refresh Token Not Found")
                else -> authError(400, "unsupported_grant_type", "unsupported grant type")
            }
            "verify" -> otps.remove(body.s("token_hash"))?.let { session(it) }
                ?: json(403, buildJsonObject { put("code", 403); put("error_code", "otp_expired"); put("msg", "Email link is invalid or has expired") })
            "user", "logout" -> {
                val uid = runCatching { caller(req) }.getOrNull()
                    ?: return json(401, buildJsonObject { put("code", 401); put("error_code", "bad_jwt"); put("msg", "invalid JWT") })
                if (path == "user") json(200, userJson(uid)) else {
                    // Logout drops the access token at once, so later REST calls with it get 401.
                    // With Supabase, the JWT stays accepted by the REST API until it expires.
                    access.remove(req.headers["Authorization"]!!.removePrefix("Bearer ").trim())
                    refresh.values.removeAll { it == uid }
                    json(204, null)
                }
            }
            else -> throw pg(404, "PGRST000", "not found: /auth/v1/$path")
        }
    }

    /** The "signup" edge function: action "create" makes the user and returns a one-time token_hash. */
    private fun signup(b: JsonObject): MockResponse {
        fun fail(code: String) = json(400, buildJsonObject { put("ok", false); put("error", code) })
        if (b.s("action") != "create") return fail("BAD_ACTION")
        val email = b.s("email")?.trim()?.lowercase().orEmpty()
        val username = b.s("username")?.trim()?.lowercase().orEmpty()
        val name = b.s("display_name")?.trim().orEmpty()
        val password = b.s("password").orEmpty()
        when {
            !Regex("[a-z0-9_]{3,32}").matches(username) -> return fail("BAD_USERNAME")
            name.isBlank() -> return fail("BAD_NAME")
            password.length < 6 -> return fail("BAD_PASSWORD")
            t("auth_users").any { it.s("email") == email } -> return fail("EMAIL_TAKEN")
            t("profiles").any { it.s("username") == username } -> return fail("USERNAME_TAKEN")
        }
        val uid = uuid()
        val salt = uuid().take(8)
        t("auth_users").add(mutableMapOf("id" to JsonPrimitive(uid), "email" to JsonPrimitive(email),
            "salt" to JsonPrimitive(salt), "hash" to JsonPrimitive(sha256(salt + password)), "created_at" to JsonPrimitive(now())))
        t("profiles").add(mutableMapOf("id" to JsonPrimitive(uid), "username" to JsonPrimitive(username),
            "display_name" to JsonPrimitive(name), "is_admin" to JsonPrimitive(false), "is_verified" to JsonPrimitive(false)))
        val tokenHash = sha256(uuid())
        otps[tokenHash] = uid
        return json(200, buildJsonObject { put("ok", true); put("user_id", uid); put("token_hash", tokenHash); put("type", "magiclink") })
    }

    // ── tables (PostgREST style: select, filters col=op.value, order, limit) ──
    private fun readable(table: String, row: Map<String, JsonElement>, me: String?) = me != null && when (table) {
        "messages" -> member(row.s("chat_id"), me) != null
        "iap_purchases" -> row.s("user_id") == me
        else -> true
    }

    private fun writable(table: String, row: Map<String, JsonElement>, me: String?) = when (table) {
        "messages" -> row.s("sender_id") == me
        "profiles" -> row.s("id") == me
        "profile_posts" -> row.s("user_id") == me
        else -> false
    }

    /**
     * Only eq, neq, gt, gte, lt, lte, in, is and not are understood; operators PostgREST supports,
     * such as like, ilike or cs, get a 400 here. Values compare as numbers only when both sides
     * parse as doubles and as strings otherwise, while PostgreSQL compares by column type.
     */
    private fun matches(v: String?, f: String): Boolean {
        val op = f.substringBefore('.')
        val arg = f.substringAfter('.').let { if (it == "now()") now() else it }
        val cmp = v?.let { a -> a.toDoubleOrNull()?.let { x -> arg.toDoubleOrNull()?.let { x.compareTo(it) } } ?: a.compareTo(arg) }
        return when (op) {
            "eq" -> v == arg
            "neq" -> v != arg
            "gt" -> cmp != null && cmp > 0
            "gte" -> cmp != null && cmp >= 0
            "lt" -> cmp != null && cmp < 0
            "lte" -> cmp != null && cmp <= 0
            "in" -> v in arg.removeSurrounding("(", ")").split(',').map { it.trim().trim('"') }
            "is" -> if (arg == "null") v == null else v == arg
            "not" -> !matches(v, arg)
            else -> throw pg(400, "PGRST100", "unknown operator: $op")
        }
    }

    /** Splits a select list at top-level commas ("a,b,s:t!fk(x,y)"). */
    private fun splitTop(s: String): List<String> {
        val out = mutableListOf<String>(); var depth = 0; val cur = StringBuilder()
        for (c in s) {
            if (c == ',' && depth == 0) { out += cur.toString(); cur.clear(); continue }
            if (c == '(') depth++ else if (c == ')') depth--
            cur.append(c)
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out.map { it.trim() }
    }

    private fun project(table: String, row: Map<String, JsonElement>, select: String?): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for (item in splitTop(select ?: "*")) when {
            item == "*" -> out.putAll(row)
            '(' in item -> {
                // alias:table!<table>_<column>_fkey(cols) embeds the row the column points at
                val head = item.substringBefore('(')
                val rel = head.substringAfter(':').substringBefore('!')
                // The relation is followed only through an explicit !<table>_<column>_fkey hint,
                // matched against the target's id. PostgREST can infer it from the foreign key
                // without a hint, but here the column name comes out empty and no foreign key is
                // followed.
                val col = head.substringAfter('!', "").removePrefix("${table}_").removeSuffix("_fkey")
                val target = t(rel).firstOrNull { it.s("id") == row.s(col) }
                out[head.substringBefore(':').substringBefore('!')] = target?.let { project(rel, it, item.substringAfter('(').removeSuffix(")")) } ?: JsonNull
            }
            else -> out[item] = row[item] ?: JsonNull
        }
        return JsonObject(out)
    }

    private fun table(req: RecordedRequest, name: String, me: String?): MockResponse {
        if (name !in TABLES) throw pg(404, "42P01", "relation \"public.$name\" does not exist")
        val u = req.url
        val params = u.queryParameterNames.associateWith { u.queryParameter(it).orEmpty() }
        val select = params["select"]
        // Every other query parameter is taken as a column filter, so PostgREST's or=(...) and
        // and=(...) are read as columns named or and and. The Prefer header, which PostgREST reads
        // for count and return options, is never looked at.
        val filters = params.filterKeys { it !in setOf("select", "order", "limit", "offset") }
        fun pick() = t(name).filter { row -> readable(name, row, me) && filters.all { (c, f) -> matches(row.s(c), f) } }
        return when (req.method) {
            "GET" -> {
                var rows = pick()
                params["order"]?.split(',')?.reversed()?.forEach { o ->
                    val c = o.substringBefore('.')
                    // Sorting compares values as strings, so numbers order lexicographically ("10"
                    // before "9"). Nulls go last in both directions, where PostgreSQL puts them
                    // first for desc, and the nullsfirst and nullslast modifiers are ignored.
                    rows = if (".desc" in o) rows.sortedByDescending { it.s(c) ?: "" } else rows.sortedBy { it.s(c) ?: "\uffff" }
                }
                rows = rows.drop(params["offset"]?.toIntOrNull() ?: 0).take(params["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
                json(200, JsonArray(rows.map { project(name, it, select) }))
            }
            "POST" -> {
                val body = bodyOf(req)
                val items = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
                // The inserted rows are always returned. PostgREST answers 201 with no body unless
                // Prefer asks for return=representation.
                json(201, JsonArray(items.map { project(name, insert(name, it, me), select) }))
            }
            "PATCH" -> {
                val patch = bodyOf(req).jsonObject
                val allowed = EDITABLE[name].orEmpty()
                if (me == null) throw rls(name, 401)
                if (!allowed.containsAll(patch.keys)) throw pg(403, "42501", "permission denied for table $name")
                val hits = pick().filter { writable(name, it, me) }
                hits.forEach { it.putAll(patch) }
                // The changed rows always come back with 200. PostgREST answers 204 with no body
                // unless Prefer asks for return=representation.
                json(200, JsonArray(hits.map { project(name, it, select) }))
            }
            "DELETE" -> {
                if (me == null) throw rls(name, 401)
                val hits = pick().filter { writable(name, it, me) }
                t(name).removeAll { r -> hits.any { it === r } }
                json(204, null)
            }
            else -> throw pg(405, "PGRST000", "method not allowed")
        }
    }

    private fun insert(name: String, o: JsonObject, me: String?): MutableMap<String, JsonElement> {
        if (me == null) throw rls(name, 401)
        return when (name) {
            "messages" -> {
                if (o.s("sender_id") != me) throw rls(name)
                postMessage(o.filterKeys { it in MSG_COLS }.toMutableMap(), me)
            }
            "profile_posts" -> {
                if (o.s("user_id") != me) throw rls(name)
                val row = o.filterKeys { it in setOf("user_id", "kind", "text", "image_path") }.toMutableMap()
                row["id"] = JsonPrimitive(uuid()); row["created_at"] = JsonPrimitive(now())
                row.also { t(name).add(it) }
            }
            else -> throw rls(name)
        }
    }

    /** Stores a message from [me] (member; in a channel only owner/admin) and pushes it to the chat's members. */
    private fun postMessage(row: MutableMap<String, JsonElement>, me: String): MutableMap<String, JsonElement> {
        val chatId = row.s("chat_id")
        val r = role(chatId, me) ?: throw rls("messages")
        if (chat(chatId)?.s("type") == "channel" && r != "owner" && r != "admin") throw raise("CHANNEL_READ_ONLY")
        row["id"] = JsonPrimitive(uuid()); row["sender_id"] = JsonPrimitive(me)
        row.putIfAbsent("kind", JsonPrimitive("text"))
        row["created_at"] = JsonPrimitive(now()); row["deleted"] = JsonPrimitive(false); row["reactions"] = JsonObject(emptyMap())
        t("messages").add(row)
        val frame = buildJsonObject {
            put("topic", TOPIC); put("event", "postgres_changes"); put("ref", null as String?)
            put("payload", buildJsonObject {
                put("postgres_changes", JsonArray(listOf(buildJsonObject {
                    put("event", "INSERT"); put("schema", "public"); put("table", "messages"); put("record", JsonObject(row))
                })))
            })
        }.toString()
        sockets.forEach { (ws, uid) -> if (uid != null && member(chatId, uid) != null) ws.send(frame) }
        return row
    }

    /** Mirrors a user's newest live story onto the profile's story_* columns. */
    private fun syncStory(uid: String) {
        val p = prof(uid) ?: return
        val live = t("stories").filter { it.s("user_id") == uid && (it.s("expires_at") ?: "") > now() }.sortedBy { it.s("created_at") }
        val last = live.lastOrNull()
        p["story_at"] = last?.get("created_at") ?: JsonNull
        p["story_text"] = last?.get("text") ?: JsonNull
        p["story_image"] = last?.get("image_path") ?: JsonNull
        p["story_bg"] = last?.get("bg") ?: JsonNull
        p["story_font"] = last?.get("font") ?: JsonNull
        p["story_align"] = last?.get("align") ?: JsonNull
        p["story_posts"] = JsonPrimitive(live.size)
    }

    // ── RPC ──
    private fun rpc(fn: String, me: String?, a: JsonObject): JsonElement? {
        if (fn == "ads_list") return JsonArray(t("ads").mapNotNull { ad ->
            val c = chat(ad.s("chat_id"))?.takeIf { it.b("is_public") } ?: return@mapNotNull null
            buildJsonObject {
                put("id", c.s("id")); put("title", c.s("title")); put("handle", c.s("handle")); put("bio", c.s("bio"))
                put("ad_text", ad.s("ad_text")); put("avatar_url", c.s("avatar_url")); put("is_business", c.b("is_business"))
            }
        }.take(a.s("p_limit")?.toIntOrNull() ?: 60))
        val uid = me ?: throw raise("AUTH_REQUIRED")
        val chatId = a.s("p_chat")
        fun manager() { if (role(chatId, uid) !in setOf("owner", "admin")) throw raise("NOT_ALLOWED") }
        return when (fn) {
            "my_chats" -> JsonArray(t("members").filter { it.s("user_id") == uid }.mapNotNull { m -> chat(m.s("chat_id"))?.let { chatRow(it, m, uid) } }
                .sortedByDescending { it.s("last_message_at") ?: "" })
            "mark_read" -> { (member(chatId, uid) ?: throw raise("NOT_MEMBER"))["read_at"] = JsonPrimitive(now()); null }
            "my_state" -> JsonObject(prof(uid)!!)
            "create_room" -> {
                val type = a.s("p_type"); val title = a.s("p_title")?.trim().orEmpty()
                if (type != "group" && type != "channel") throw raise("BAD_TYPE")
                if (title.isBlank()) throw raise("BAD_TITLE")
                val id = uuid()
                t("chats").add(mutableMapOf("id" to JsonPrimitive(id), "type" to JsonPrimitive(type), "title" to JsonPrimitive(title),
                    "is_public" to JsonPrimitive(false), "is_business" to JsonPrimitive(a.b("p_business")), "created_at" to JsonPrimitive(now())))
                addMember(id, uid, "owner")
                (a["p_members"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }.distinct()
                    .filter { it != uid && prof(it) != null }.forEach { addMember(id, it, "member") }
                JsonPrimitive(id)
            }
            "join_public_room" -> {
                if (chat(chatId)?.b("is_public") != true) throw raise("NOT_PUBLIC")
                if (member(chatId, uid) == null) addMember(chatId!!, uid, "member"); null
            }
            "story_add" -> {
                val id = uuid()
                t("stories").add(mutableMapOf("id" to JsonPrimitive(id), "user_id" to JsonPrimitive(uid),
                    "kind" to (a["p_kind"] ?: JsonPrimitive("text")), "text" to (a["p_text"] ?: JsonNull), "image_path" to (a["p_image_path"] ?: JsonNull),
                    "bg" to (a["p_bg"] ?: JsonNull), "font" to (a["p_font"] ?: JsonNull), "align" to (a["p_align"] ?: JsonNull),
                    "pos" to (a["p_pos"] ?: JsonNull), "created_at" to JsonPrimitive(now()), "expires_at" to JsonPrimitive(now(24 * 3600))))
                syncStory(uid); JsonPrimitive(id)
            }
            "story_del" -> { t("stories").removeAll { it.s("id") == a.s("p_id") && it.s("user_id") == uid }; syncStory(uid); null }
            "chat_role_info" -> buildJsonObject { put("role", role(chatId, uid)); put("type", chat(chatId)?.s("type")) }
            "room_members" -> {
                member(chatId, uid) ?: throw raise("NOT_MEMBER")
                JsonArray(t("members").filter { it.s("chat_id") == chatId }.sortedBy { listOf("owner", "admin", "member").indexOf(it.s("role")) }.map { m ->
                    val p = prof(m.s("user_id"))
                    buildJsonObject {
                        put("user_id", m.s("user_id")); put("display_name", p?.s("display_name")); put("username", p?.s("username"))
                        put("avatar_url", p?.s("avatar_url")); put("role", m.s("role"))
                    }
                })
            }
            "room_set_role" -> {
                manager()
                val r = a.s("p_role"); if (r != "admin" && r != "member") throw raise("BAD_ROLE")
                val m = member(chatId, a.s("p_user"))?.takeIf { it.s("role") != "owner" } ?: throw raise("NOT_ALLOWED")
                m["role"] = JsonPrimitive(r); null
            }
            "room_remove_member" -> {
                manager()
                val m = member(chatId, a.s("p_user"))?.takeIf { it.s("role") != "owner" } ?: throw raise("NOT_ALLOWED")
                t("members").remove(m); null
            }
            "update_room" -> {
                manager()
                val c = chat(chatId)!!
                // an empty handle means none: it is never taken
                a.s("p_handle")?.takeIf { it.isNotEmpty() }?.let { h -> if (t("chats").any { it !== c && it.s("handle") == h }) throw raise("HANDLE_TAKEN") }
                mapOf("p_title" to "title", "p_bio" to "bio", "p_handle" to "handle", "p_is_public" to "is_public", "p_avatar_url" to "avatar_url")
                    .forEach { (p, col) -> a[p]?.takeIf { it !is JsonNull }?.let { c[col] = it } }
                null
            }
            "message_react" -> {
                val m = t("messages").firstOrNull { it.s("id") == a.s("p_message") && member(it.s("chat_id"), uid) != null } ?: throw raise("NOT_MEMBER")
                val emoji = a.s("p_emoji") ?: throw raise("BAD_EMOJI")
                // reactions: emoji -> ids of the users who chose it; a second tap takes yours back
                val map = (m["reactions"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
                val users = (map[emoji] as? JsonArray).orEmpty().map { it.jsonPrimitiveContent() }.toMutableList()
                if (!users.remove(uid)) users.add(uid)
                if (users.isEmpty()) map.remove(emoji) else map[emoji] = JsonArray(users.map { JsonPrimitive(it) })
                JsonObject(map).also { m["reactions"] = it }
            }
            "forward_message" -> {
                val src = t("messages").firstOrNull { it.s("id") == a.s("p_msg") && member(it.s("chat_id"), uid) != null && !it.b("deleted") }
                    ?: throw raise("NOT_MEMBER")
                val row = src.filterKeys { it in MSG_COLS }.toMutableMap()
                row["chat_id"] = JsonPrimitive(chatId); row.remove("reply_to")
                JsonPrimitive(postMessage(row, uid).s("id"))
            }
            "set_my_phone" -> {
                val phone = a.s("p_phone")?.filter { !it.isWhitespace() }?.ifEmpty { null }
                if (phone != null && !Regex("09[0-9]{9}").matches(phone)) throw raise("BAD_PHONE")
                prof(uid)!!["phone"] = JsonPrimitive(phone)
                buildJsonObject { put("phone", phone) }
            }
            "find_user" -> {
                val q = a.s("p_query")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
                if (q.length < 2) JsonArray(emptyList()) else JsonArray(t("profiles").filter {
                    it.s("id") != uid && (it.s("username").orEmpty().contains(q) || it.s("display_name").orEmpty().lowercase().contains(q))
                }.take(20).map { p ->
                    buildJsonObject { put("id", p.s("id")); put("username", p.s("username")); put("display_name", p.s("display_name")); put("avatar_url", p.s("avatar_url")) }
                })
            }
            "open_dm" -> {
                val other = a.s("p_other")?.takeIf { it != uid && prof(it) != null } ?: throw raise("BAD_USER")
                val existing = t("chats").firstOrNull { it.s("type") == "private" && member(it.s("id"), uid) != null && member(it.s("id"), other) != null }
                val id = existing?.s("id") ?: uuid().also { id ->
                    t("chats").add(mutableMapOf("id" to JsonPrimitive(id), "type" to JsonPrimitive("private"), "created_at" to JsonPrimitive(now())))
                    addMember(id, uid, "member"); addMember(id, other, "member")
                }
                JsonPrimitive(id)
            }
            "iap_grant" -> {
                val sku = a.s("p_sku"); val token = a.s("p_token")
                val (tier, days) = SKUS[sku] ?: throw raise("UNKNOWN_SKU")
                if (token.isNullOrBlank()) throw raise("BAD_TOKEN")
                if (!signedByMarket(a.s("p_payload"), a.s("p_signature"))) throw raise("BAD_SIGNATURE")
                val used = t("iap_purchases").firstOrNull { it.s("token") == token }
                if (used != null) {
                    if (used.s("user_id") != uid) throw raise("TOKEN_ALREADY_USED")
                    return buildJsonObject { put("tier", prof(uid)!!.s("tier")); put("until", prof(uid)!!.s("tier_until")); put("restored", true) }
                }
                val p = prof(uid)!!
                val from = p.s("tier_until")?.let { Instant.parse(it) }?.takeIf { it.isAfter(Instant.now()) } ?: Instant.now()
                val until = FMT.format(from.plusSeconds(days * 86400L))
                t("iap_purchases").add(mutableMapOf("id" to JsonPrimitive(uuid()), "user_id" to JsonPrimitive(uid), "sku" to JsonPrimitive(sku),
                    "tier" to JsonPrimitive(tier), "days" to JsonPrimitive(days), "token" to JsonPrimitive(token),
                    "order_id" to JsonPrimitive(a.s("p_order")), "created_at" to JsonPrimitive(now())))
                p["tier"] = JsonPrimitive(tier); p["tier_until"] = JsonPrimitive(until)
                buildJsonObject { put("tier", tier); put("days", days); put("until", until); put("restored", false) }
            }
            "admin_stats" -> {
                if (!prof(uid)!!.b("is_admin")) throw raise("ADMIN_ONLY")
                buildJsonObject {
                    put("users", t("profiles").size); put("chats", t("chats").size)
                    put("groups", t("chats").count { it.s("type") == "group" }); put("channels", t("chats").count { it.s("type") == "channel" })
                    put("messages", t("messages").size); put("purchases", t("iap_purchases").size)
                    put("online", t("profiles").count { (it.s("last_seen") ?: "") > now(-120) })
                }
            }
            "admin_broadcast" -> {
                if (!prof(uid)!!.b("is_admin")) throw raise("ADMIN_ONLY")
                // Sent into the system announcements channel, which every user belongs to.
                val c = t("chats").firstOrNull { it.b("is_system") } ?: mutableMapOf<String, JsonElement>("id" to JsonPrimitive(uuid()),
                    "type" to JsonPrimitive("channel"), "title" to JsonPrimitive("اطلاعیه‌ها"), "is_system" to JsonPrimitive(true),
                    "created_at" to JsonPrimitive(now())).also { t("chats").add(it) }
                val cid = c.s("id")!!
                member(cid, uid)?.put("role", JsonPrimitive("owner")) ?: addMember(cid, uid, "owner")
                t("profiles").forEach { p -> if (member(cid, p.s("id")) == null) addMember(cid, p.s("id")!!, "member") }
                val text = listOfNotNull(a.s("p_title")?.takeIf { it.isNotBlank() }, a.s("p_body"), a.s("p_link_url")).joinToString("\n\n")
                postMessage(mutableMapOf("chat_id" to JsonPrimitive(cid), "kind" to JsonPrimitive("text"), "body" to JsonPrimitive(text)), uid)
                buildJsonObject { put("sent", t("members").count { it.s("chat_id") == cid }) }
            }
            else -> throw pg(404, "PGRST202", "Could not find the function public.$fn")
        }
    }

    private fun JsonElement.jsonPrimitiveContent() = (this as JsonPrimitive).content

    private fun addMember(chatId: String, uid: String, role: String) {
        t("members").add(mutableMapOf("chat_id" to JsonPrimitive(chatId), "user_id" to JsonPrimitive(uid), "role" to JsonPrimitive(role)))
    }

    private fun chatRow(c: Map<String, JsonElement>, m: Map<String, JsonElement>, me: String): JsonObject {
        val cid = c.s("id")
        val msgs = t("messages").filter { it.s("chat_id") == cid }
        val peer = if (c.s("type") == "private") t("members").firstOrNull { it.s("chat_id") == cid && it.s("user_id") != me } else null
        val pp = prof(peer?.s("user_id"))
        val readAt = m.s("read_at") ?: ""
        return buildJsonObject {
            put("id", cid); put("type", c.s("type")); put("title", pp?.s("display_name") ?: c.s("title"))
            put("avatar_url", c.s("avatar_url")); put("peer_id", pp?.s("id")); put("peer_avatar_url", pp?.s("avatar_url"))
            put("peer_last_seen", pp?.s("last_seen")); put("peer_read_at", peer?.s("read_at")); put("peer_tier", pp?.s("tier"))
            put("is_verified", (pp ?: c).b("is_verified")); put("is_business", c.b("is_business"))
            put("last_message_at", msgs.maxOfOrNull { it.s("created_at")!! } ?: c.s("created_at"))
            put("unread", msgs.count { it.s("sender_id") != me && !it.b("deleted") && it.s("created_at")!! > readAt })
            put("pinned", m.b("pinned"))
        }
    }

    // ── storage (bucket "media"; each user writes under media/<own id>/) ──
    private fun upload(req: RecordedRequest, objPath: String): MockResponse {
        val me = caller(req) ?: throw Fail(401, buildJsonObject { put("statusCode", "401"); put("error", "Unauthorized"); put("message", "Invalid JWT") })
        val parts = objPath.split('/')
        if (parts.size < 3 || parts[0] != "media" || parts[1] != me)
            throw Fail(403, buildJsonObject { put("statusCode", "403"); put("error", "Unauthorized"); put("message", "new row violates row-level security policy") })
        val ct = req.headers["Content-Type"].orEmpty()
        val raw = req.body ?: okio.ByteString.EMPTY
        // Any upload overwrites the object at its path, whatever the method. Supabase Storage
        // refuses an existing path on POST unless x-upsert is true.
        files[objPath] = if (ct.startsWith("multipart/")) {
            MultipartReader(Buffer().write(raw), ct.substringAfter("boundary=").trim('"')).use { r ->
                val part = r.nextPart() ?: throw Fail(400, buildJsonObject { put("statusCode", "400"); put("error", "Bad Request"); put("message", "no file") })
                (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
            }
        } else ct to raw.toByteArray()
        return json(200, buildJsonObject { put("Key", objPath); put("Id", uuid()) })
    }

    private fun download(objPath: String): MockResponse {
        val (mime, bytes) = files[objPath]
            ?: throw Fail(404, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") })
        return MockResponse.Builder().code(200).addHeader("Content-Type", mime).body(Buffer().write(bytes)).build()
    }

    // ── realtime (Phoenix vsn 1.0.0): join, access_token, heartbeat; INSERT pushes in postMessage ──
    private inner class Realtime : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = Json.parseToJsonElement(text).jsonObject
            val payload = o["payload"] as? JsonObject ?: JsonObject(emptyMap())
            // The join payload's postgres_changes config is never read, and pushes always carry
            // the fixed TOPIC. A joined member socket therefore gets every message INSERT in its
            // chats, whatever it subscribed to, whereas Supabase Realtime sends only changes
            // matching the subscription.
            val ok = synchronized(lock) {
                when (o.s("event")) {
                    "phx_join" -> { sockets[webSocket] = payload.s("access_token")?.let { access[it]?.first }; true }
                    "access_token" -> o.s("topic") == TOPIC && access[payload.s("access_token")]?.first?.also { if (webSocket in sockets) sockets[webSocket] = it } != null
                    "phx_leave" -> { sockets.remove(webSocket); true }
                    else -> o.s("topic") == "phoenix"   // heartbeat
                }
            }
            webSocket.send(buildJsonObject {
                put("topic", o.s("topic")); put("event", "phx_reply"); put("ref", o.s("ref"))
                put("payload", buildJsonObject { put("status", if (ok) "ok" else "error"); put("response", JsonObject(emptyMap())) })
            }.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            synchronized(lock) { sockets.remove(webSocket) }
        }
    }

    private companion object {
        val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        const val TOPIC = "realtime:public:messages"
        val TABLES = setOf("messages", "profiles", "stories", "profile_posts", "iap_purchases")
        val EDITABLE = mapOf("messages" to setOf("deleted", "body", "file_path"), "profiles" to setOf("display_name", "bio", "avatar_url"))
        val MSG_COLS = setOf("chat_id", "kind", "body", "reply_to", "file_path", "file_name", "file_size", "mime", "width", "height")
        val SKUS = mapOf("ritm_starter_30" to ("starter" to 30), "ritm_pro_30" to ("pro" to 30), "ritm_ultra_30" to ("ultra" to 30))
    }
}
