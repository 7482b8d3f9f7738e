package ir.melnonor.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the backend: REST (tables and RPC) under /rest/v1, auth under /auth/v1 and edge
 * functions under /functions/v1. Every call sends apikey and "Authorization: Bearer" (the jwt, else
 * the anon key); a non-2xx reply throws RestError with the status and body.
 */
class Supabase(val url: String, val anon: String) {
    val http = OkHttpClient()

    @Volatile var accessToken: String? = null

    private val jsonType = "application/json".toMediaType()

    private fun req(path: String, jwt: String?) = Request.Builder()
        .url("$url$path")
        .header("apikey", anon)
        .header("Authorization", "Bearer ${jwt ?: anon}")

    private suspend fun call(r: Request): String = withContext(Dispatchers.IO) {
        http.newCall(r).execute().use { res ->
            val s = res.body.string()
            if (!res.isSuccessful) throw RestError(res.code, s)
            s
        }
    }

    /** Body of the reply whatever its status (auth and edge functions answer errors as JSON). */
    private suspend fun raw(r: Request): String = withContext(Dispatchers.IO) {
        http.newCall(r).execute().use { it.body.string() }
    }

    suspend fun rpc(fn: String, body: String, jwt: String?): String =
        call(req("/rest/v1/rpc/$fn", jwt).post(body.toRequestBody(jsonType)).build())

    suspend fun select(table: String, query: String, jwt: String?): String =
        call(req("/rest/v1/$table?$query", jwt).get().build())

    suspend fun insert(pathWithQuery: String, body: String, jwt: String?): String =
        call(req("/rest/v1/$pathWithQuery", jwt).header("Prefer", "return=representation")
            .post(body.toRequestBody(jsonType)).build())

    suspend fun update(table: String, filter: String, body: String, jwt: String?): String =
        call(req("/rest/v1/$table?$filter", jwt).header("Prefer", "return=representation")
            .patch(body.toRequestBody(jsonType)).build())

    suspend fun delete(table: String, filter: String, jwt: String?): Boolean {
        call(req("/rest/v1/$table?$filter", jwt).delete().build())
        return true
    }

    suspend fun edge(fn: String, body: String): String =
        raw(req("/functions/v1/$fn", null).post(body.toRequestBody(jsonType)).build())

    suspend fun authGrant(grantType: String, body: String): AuthResponse =
        APP_JSON.decodeFromString(AuthResponse.serializer(),
            raw(req("/auth/v1/token?grant_type=$grantType", null).post(body.toRequestBody(jsonType)).build()))

    suspend fun verifyOtp(body: String): AuthResponse =
        APP_JSON.decodeFromString(AuthResponse.serializer(),
            raw(req("/auth/v1/verify", null).post(body.toRequestBody(jsonType)).build()))

    suspend fun authUser(token: String): SupaUser? = runCatching {
        APP_JSON.decodeFromString(SupaUser.serializer(), call(req("/auth/v1/user", token).get().build()))
    }.getOrNull()

    suspend fun logout(token: String) {
        runCatching { call(req("/auth/v1/logout", token).post(ByteArray(0).toRequestBody()).build()) }
    }
}
