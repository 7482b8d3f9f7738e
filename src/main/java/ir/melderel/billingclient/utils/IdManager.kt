/*
 * Holds an install ID read or created through SharedPreferencesHelper, plus a random session ID
 * that each init call replaces. Both getters throw IllegalStateException until init has run.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper
import java.util.UUID

internal object IdManager {

    private lateinit var appContext: Context

    /**
     * Lazy, so the helper is built only after init has assigned appContext; touching it earlier
     * throws for the uninitialized lateinit.
     */
    private val sharedPreferencesHelper: SharedPreferencesHelper by lazy { SharedPreferencesHelper(appContext) }


    private var _installId: String? = null
    val installId: String
        get() = _installId
            ?: throw IllegalStateException("Call IdManager.init() first")


    private var _sdkSessionId: String? = null
    val sdkSessionId: String
        get() = _sdkSessionId
            ?: throw IllegalStateException("Call IdManager.init() first")


    @JvmStatic
    fun init(context: Context) {
        // The application context is kept rather than the caller's context, because this singleton
        // outlives any single component.
        appContext = context.applicationContext

        _installId = sharedPreferencesHelper.getOrCreateInstallId()
        _sdkSessionId = UUID.randomUUID().toString()
    }
}
