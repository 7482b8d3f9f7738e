/*
 * Stores the last web purchase and an install id in one private preferences file. save, load and
 * remove act on the three purchase keys together. remove leaves the install id in place.
 */
package ir.melderel.billingclient.web.helpers

import android.content.Context
import java.util.UUID

/**
 * Keeps the last web purchase (sku, session and payment ids) for consumeSync, and the install id.
 * A missing value reads as "".
 */
class SharedPreferencesHelper(context: Context) {
    private val prefs = context.getSharedPreferences("melderel_web_payment", Context.MODE_PRIVATE)

    data class SavedPurchase(val skuId: String, val sessionId: String, val paymentId: String)

    fun save(skuId: String, sessionId: String, paymentId: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load right after a save in this process sees the new values.
        prefs.edit().putString(SKU, skuId).putString(SESSION, sessionId).putString(PAYMENT, paymentId).apply()
    }

    fun load(): SavedPurchase = SavedPurchase(
        skuId = prefs.getString(SKU, "").orEmpty(),
        sessionId = prefs.getString(SESSION, "").orEmpty(),
        paymentId = prefs.getString(PAYMENT, "").orEmpty(),
    )

    fun remove() {
        prefs.edit().remove(SKU).remove(SESSION).remove(PAYMENT).apply()
    }

    fun getOrCreateInstallId(): String =
        prefs.getString(INSTALL_ID, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(INSTALL_ID, it).apply() }

    private companion object {
        const val SKU = "skuId"
        const val SESSION = "sessionId"
        const val PAYMENT = "paymentId"
        const val INSTALL_ID = "installId"
    }
}
