package ir.melnonor.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable store for purchase receipts, kept in shared preferences until they
 * are explicitly removed. Token-keyed dedupe makes a re-queued receipt a safe
 * no-op.
 */
class ReceiptQueue(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ritm_receipts", Context.MODE_PRIVATE)

    data class Receipt(
        val sku: String,
        val token: String,
        val signature: String?,
        val payload: String?,
        val order: String?,
    )

    /** Persist a receipt; no-op if a receipt with the same [token] is already queued. */
    fun add(r: Receipt) {
        val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("token") == r.token) return // already queued
        }
        arr.put(JSONObject().apply {
            put("sku", r.sku)
            put("token", r.token)
            // Absent optional fields are stored as empty strings, and all() turns any blank value
            // back into null.
            put("signature", r.signature ?: "")
            put("payload", r.payload ?: "")
            put("order", r.order ?: "")
        })
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so the
        // next read sees it.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    /** All queued receipts, oldest first. */
    fun all(): List<Receipt> {
        val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        val out = mutableListOf<Receipt>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val sku = o.optString("sku")
            val token = o.optString("token")
            // Entries with a blank sku or token are skipped here but stay in storage.
            if (sku.isNotBlank() && token.isNotBlank()) {
                out.add(
                    Receipt(
                        sku = sku,
                        token = token,
                        signature = o.optString("signature").ifBlank { null },
                        payload = o.optString("payload").ifBlank { null },
                        order = o.optString("order").ifBlank { null },
                    ),
                )
            }
        }
        return out
    }

    /** Drop the queued receipt with the given [token]. */
    fun remove(token: String) {
        val arr = JSONArray(prefs.getString(KEY, "[]") ?: "[]")
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Every entry with this token is removed, and entries that are not JSON objects are
            // dropped on rewrite.
            if (o.optString("token") != token) kept.put(o)
        }
        prefs.edit().putString(KEY, kept.toString()).apply()
    }

    /**
     * Counts only readable receipts, not raw stored entries.
     */
    fun size(): Int = all().size

    private companion object {
        const val KEY = "pending"
    }
}
