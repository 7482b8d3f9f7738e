package ir.melnonor.app.data

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AuthRepo(
    private val sb: Supabase,
    private val session: SessionStore,
) {
    var user: SupaUser? = null
        private set

    /** ورود با ایمیل یا یوزرنیم. */
    suspend fun login(usernameOrEmail: String, password: String): SupaUser {
        val body = buildJsonObject {
            put("email", emailFor(usernameOrEmail))
            put("password", password)
        }.toString()
        return apply(sb.authGrant("password", body))
    }

    suspend fun signup(
        email: String,
        username: String,
        displayName: String,
        password: String,
    ): SupaUser {
        // مرحله ۱) ساخت کاربر (Edge Function)
        val createBody = buildJsonObject {
            put("action", "create")
            put("email", email.trim().lowercase())
            put("username", username.trim().lowercase())
            // A blank display name falls back to the trimmed username, keeping its original case.
            put("display_name", displayName.trim().ifBlank { username.trim() })
            put("password", password)
        }.toString()
        val createdRaw = sb.edge("signup", createBody)
        // A reply that is not a JSON object is reported as CREATE_FAILED.
        val created = runCatching {
            APP_JSON.parseToJsonElement(createdRaw).jsonObject
        }.getOrElse { throw Exception("CREATE_FAILED") }
        // Only a literal true "ok" counts; otherwise the server's error text, if any, becomes the
        // message.
        if (created["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(created["error"]?.jsonPrimitive?.contentOrNull ?: "CREATE_FAILED")
        }
        // مرحله ۲) ورود با OTP (token_hash) → سشن
        val tokenHash = created["token_hash"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("TOKEN_FAILED")
        // When the reply omits the OTP type, "magiclink" is used.
        val type = created["type"]?.jsonPrimitive?.contentOrNull ?: "magiclink"
        val otpBody = buildJsonObject {
            put("token_hash", tokenHash)
            put("type", type)
        }.toString()
        return apply(sb.verifyOtp(otpBody))
    }

    /** بازیابی سشن ذخیره‌شده. */
    suspend fun restore(): SupaUser? {
        // The saved access token is tried first and the refresh token only if it yields no user.
        // With no refresh token, null is returned and the stored session is kept; a refused refresh
        // clears it, while one that fails to reach the server throws and keeps it.
        val saved = session.load() ?: return null
        sb.accessToken = saved.access
        user = sb.authUser(saved.access)
        if (user != null) return user
        val refresh = saved.refresh ?: return null
        return try {
            val body = buildJsonObject { put("refresh_token", refresh) }.toString()
            val res = sb.authGrant("refresh_token", body)
            apply(res)
        } catch (_: AuthError) {
            session.clear()
            null
        }
    }

    suspend fun logout() {
        sb.accessToken?.let { sb.logout(it) }
        user = null
        session.clear()
    }

    /**
     * Needs an access token, else throws AuthError. When the response has no user, the profile is
     * fetched with that token.
     */
    private suspend fun apply(res: AuthResponse): SupaUser {
        val tok = res.accessToken ?: throw AuthError(res)
        sb.accessToken = tok
        val u = res.user ?: sb.authUser(tok)
        user = u
        session.save(tok, res.refreshToken, u?.id ?: "")
        return u!!
    }

    companion object {
        const val EMAIL_DOMAIN = "users.example"
        fun emailFor(input: String): String =
            if (input.contains('@')) input.trim() else "${input.trim()}@$EMAIL_DOMAIN"
    }
}
