/*
 * Builds and sends asynchronous OkHttp requests for the report endpoints, and turns every outcome
 * into either a success callback or an ErrorDto passed to onFailure. Each request first goes
 * through allHeaders, which adds the app package, app version and SDK version. get and
 * postIgnoringResponse then build the request and hand it to enqueue or enqueueIgnoreBody. Errors
 * thrown while building reach onFailure on the caller's thread. Network results arrive later on
 * OkHttp's callback thread.
 */
package ir.melderel.billingclient.report.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.melderel.billingclient.network.JSON_MEDIA_TYPE
import ir.melderel.billingclient.network.OkHttpClientProvider
import ir.melderel.billingclient.network.errorFromHttp
import ir.melderel.billingclient.network.errorFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ReportRequestExecutor(
    private val appPackage: String,
    private val appVersionCode: String,
    private val sdkVersion: String,
) {
    /**
     * Shared client from the provider; every call this executor makes goes through it.
     */
    private val okHttpClient = OkHttpClientProvider.get()
    /**
     * serializeNulls writes null fields of posted bodies as JSON null instead of dropping them;
     * the same instance also parses responses.
     */
    internal val gson: Gson = GsonBuilder()
        .serializeNulls()
        .create()

    inline fun <reified T> get(
        url: String,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
    ) {
        try {
            val request = allHeaders(Request.Builder().url(url))
                .get()
                .build()
            // T::class.java passes the reified type on, so get<InitReportResponse>(...) parses the
            // body into that class.
            enqueue(request, onSuccess, onFailure, T::class.java)
        } catch (t: Throwable) {
            // A malformed URL makes Request.Builder.url throw, so that error reaches onFailure
            // synchronously and no call is queued.
            onFailure(errorFromThrowable(t))
        }
    }

    fun <R : Any> postIgnoringResponse(
        url: String,
        requestBody: R,
        installId: String,
        webSessionId: String?,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) {
        try {
            val builder = allHeaders(Request.Builder().url(url))
                .header("X-INSTALL-ID", installId)
            // A null webSessionId leaves the session header off entirely.
            if (webSessionId != null) {
                builder.header("X-SDK-SESSION-ID", webSessionId)
            }
            // The shared Gson serializes the body, so null fields in requestBody are sent as
            // explicit JSON nulls.
            val request = builder.post(gson.toJson(requestBody).toRequestBody(JSON_MEDIA_TYPE))
                .build()
            enqueueIgnoreBody(request, onSuccess, onFailure)
        } catch (t: Throwable) {
            onFailure(errorFromThrowable(t))
        }
    }

    fun <T> enqueue(
        request: Request,
        onSuccess: (T) -> Unit,
        onFailure: (ErrorDto) -> Unit,
        responseClass: Class<T>,
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailure(errorFromThrowable(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns below.
                response.use { r ->
                    if (!r.isSuccessful) {
                        // Non-2xx statuses are handed to errorFromHttp while the response is still
                        // open and before its body is read here.
                        onFailure(errorFromHttp(r))
                        return
                    }
                    val body = r.body.string()
                    // A 2xx reply whose body is empty or whitespace-only still counts as a
                    // failure, because there is nothing to parse.
                    if (body.isBlank()) {
                        onFailure(ErrorDto(0, "Empty response body"))
                        return
                    }
                    try {
                        // A body of literal null parses to null, and !! then throws. That throw, a
                        // parse error, or any throw from onSuccess itself is caught and passed to
                        // onFailure.
                        onSuccess(gson.fromJson(body, responseClass)!!)
                    } catch (t: Throwable) {
                        onFailure(errorFromThrowable(t))
                    }
                }
            }
        })
    }

    private fun enqueueIgnoreBody(
        request: Request,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailure(errorFromThrowable(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status decides the outcome; the body is never read and is closed by
                // use.
                response.use { r ->
                    if (r.isSuccessful) onSuccess() else onFailure(errorFromHttp(r))
                }
            }
        })
    }

    /**
     * header replaces any earlier value with the same name, so calling this twice on one builder
     * still leaves a single copy of each header.
     */
    fun allHeaders(builder: Request.Builder): Request.Builder = builder
        .header("X-APP-PACKAGE", appPackage)
        .header("X-APP-VERSION", appVersionCode)
        .header("X-SDK-VERSION", sdkVersion)
}
