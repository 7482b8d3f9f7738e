/*
 * Builds JSON POST and plain GET requests, stamps every one with install, package, app-version and
 * SDK-version headers plus an optional session header, and runs them through a shared OkHttp
 * client. The async variants enqueue the call, read and parse the body on OkHttp's worker thread,
 * then hand the result or an ErrorDto to the main thread through one handler. The sync variant
 * blocks the calling thread and reports failures by throwing. Both paths share one Gson instance
 * and one parser, so success and JSON errors are decided the same way.
 */
package ir.melderel.billingclient.web.network

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.melderel.billingclient.network.JSON_MEDIA_TYPE
import ir.melderel.billingclient.network.OkHttpClientProvider
import ir.melderel.billingclient.network.errorFromHttp
import ir.melderel.billingclient.network.errorFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.utils.Logger
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Executes HTTP requests with the X-INSTALL-ID, app and SDK headers (and X-SDK-SESSION-ID when a
 * session id is given) for all requests.
 */
class RequestExecutor(
    private val appPackage: String,
    private val appVersionCode: String,
    private val sdkVersion: String
) {
    private val okHttpClient: OkHttpClient = OkHttpClientProvider.get()
    /**
     * Public because the public inline functions below use it, and Kotlin forbids them from
     * touching non-public members; serializeNulls writes null request fields as JSON null instead
     * of dropping them.
     */
    val gson: Gson = GsonBuilder().serializeNulls().create()

    /**
     * An async handler on the main looper, so posted results are not held behind synchronization
     * barriers.
     */
    private val mainHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

    /**
     * Performs an async POST with request body to get a parsed response on the main thread.
     */
    inline fun <reified T : Any, R : Any> post(
        url: String,
        requestBody: R,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
        installId: String,
        webSessionId: String? = null
    ) {
        // Failures while building the request, such as a malformed URL, reach onFailure right away
        // on the caller's thread, not via the main handler.
        try {
            val requestBuilder = allHeaders(Request.Builder().url(url), installId)
            // header() replaces any earlier value, so the session header is set at most once.
            if (webSessionId != null) {
                requestBuilder.header("X-SDK-SESSION-ID", webSessionId)
            }
            val requestBodyJson = gson.toJson(requestBody)
            val requestBodyRequest = requestBodyJson.toRequestBody(JSON_MEDIA_TYPE)
            val request = requestBuilder.post(requestBodyRequest).build()
            // The reified T becomes a Class so the non-inline enqueue can parse into it.
            enqueue(request, onSuccess, onFailure, T::class.java)
        } catch (e: Throwable) {
            onFailure(errorFromThrowable(e))
        }
    }

    /** Same as [post] but executes synchronously and returns the parsed response. */
    inline fun <reified T : Any, R : Any> postSync(
        url: String,
        requestBody: R,
        installId: String,
        webSessionId: String? = null
    ): T {
        // Nothing here is caught: build, network, HTTP and parse errors all propagate to the
        // caller, and the call blocks, so it must not run on the main thread.
        val requestBuilder = allHeaders(Request.Builder().url(url), installId)
        if (webSessionId != null) {
            requestBuilder.header("X-SDK-SESSION-ID", webSessionId)
        }
        val requestBodyJson = gson.toJson(requestBody)
        val requestBodyRequest = requestBodyJson.toRequestBody(JSON_MEDIA_TYPE)
        val request = requestBuilder.post(requestBodyRequest).build()
        // Logs the body through its toString, not the JSON actually sent.
        Logger.d { "→ POST ${request.url} body=$requestBody" }
        return executeSync(request, T::class.java)
    }

    /**
     * Performs an async GET to get a parsed response on the main thread.
     */
    inline fun <reified T : Any> get(
        url: String,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
        installId: String,
        webSessionId: String? = null
    ) {
        try {
            val requestBuilder = allHeaders(Request.Builder().url(url), installId)
            if (webSessionId != null) {
                requestBuilder.header("X-SDK-SESSION-ID", webSessionId)
            }

            val request = requestBuilder.get().build()
            enqueue(request, onSuccess, onFailure, T::class.java)
        } catch (e: Throwable) {
            onFailure(errorFromThrowable(e))
        }
    }

    /**
     * Public for the same inline-access reason as gson; header() overwrites, so calling this twice
     * on one builder leaves one value per name.
     */
    fun allHeaders(
        requestBuilder: Request.Builder, installId: String
    ): Request.Builder = requestBuilder.header("X-INSTALL-ID", installId)
        .header("X-APP-PACKAGE", appPackage)
        .header("X-APP-VERSION", appVersionCode)
        .header("X-SDK-VERSION", sdkVersion)

    /**
     * Parses response body with gson; a failed parse or a null result is reported as invalid JSON.
     */
    private fun <T> parseResponseBody(body: String, responseClass: Class<T>): T {
        // Any parse exception is rewrapped so callers see one exception type for bad JSON.
        val parsed = try {
            gson.fromJson(body, responseClass)
        } catch (e: Throwable) {
            throw InvalidJsonResponseException("Invalid JSON response: could not parse body", e)
        }
        // Gson returns null for input such as "null", which is treated as invalid rather than
        // passed on.
        return parsed ?: throw InvalidJsonResponseException("Invalid JSON response: expected object")
    }

    fun <T> enqueue(
        request: Request, onSuccess: (T) -> Unit, onFailure: (ErrorDto) -> Unit,
        responseClass: Class<T>
    ) {
        // OkHttp runs these callbacks on its own threads, so every outcome is posted to the main
        // thread.
        okHttpClient.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) = postToMain { onFailure(errorFromThrowable(e)) }

                // use closes the response on every branch, including when parsing throws.
                override fun onResponse(call: Call, response: Response) =
                    response.use { resp ->
                        if (!resp.isSuccessful) postToMain { onFailure(errorFromHttp(resp)) }
                        else {
                            // The body is read here, before use closes the response, on the
                            // background thread.
                            val s = resp.body.string()
                            // A blank body, e.g. "" or only whitespace, fails with code 0 before
                            // Gson sees it.
                            if (s.isBlank()) postToMain {
                                onFailure(
                                    ErrorDto(
                                        0,
                                        "Empty response body"
                                    )
                                )
                            }
                            else try {
                                // Parsing runs off the main thread; only the finished value is
                                // posted.
                                val v: T = parseResponseBody(s, responseClass)
                                postToMain { onSuccess(v) }
                            } catch (e: Throwable) {
                                postToMain { onFailure(errorFromThrowable(e)) }
                            }
                        }
                    }
            },
        )
    }

    private fun postToMain(block: () -> Unit) {
        mainHandler.post { block() }
    }

    /**
     * Non-2xx responses throw HttpException built from the response; IOException from execute and
     * InvalidJsonResponseException from parsing pass through unchanged.
     */
    fun <T> executeSync(request: Request, responseClass: Class<T>): T = okHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            Logger.d { "← HTTP ${response.code} [${request.method} ${request.url}]: ${response.message}" }
            throw HttpException(errorFromHttp(response))
        }
        val responseBody = response.body.string()
        Logger.d { "← HTTP ${response.code} [${request.method} ${request.url}]: $responseBody" }
        parseResponseBody(responseBody, responseClass)
    }
}
