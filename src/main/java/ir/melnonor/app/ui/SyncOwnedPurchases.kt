/*
 * Asks the store for owned purchases on the IO dispatcher, stores each as a receipt, then applies
 * it and consumes it when applying succeeds. Afterwards it refreshes the profile and posts a toast
 * about the outcome.
 */
package ir.melnonor.app.ui

import ir.melnonor.app.billing.OwnedPurchases
import ir.melnonor.app.data.Profile
import ir.melnonor.app.data.ReceiptQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-applies purchases already owned on the store account. */
internal suspend fun MainViewModel.syncOwnedPurchases(announce: Boolean) {
    // A failed query counts as an empty list, so it takes the nothing-found path.
    val owned = withContext(Dispatchers.IO) {
        try {
            OwnedPurchases.query(ctx)
        } catch (_: Throwable) {
            emptyList()
        }
    }
    if (owned.isEmpty()) {
        if (announce) {
            _iapToast.value = "خریدی روی این حساب مایکت پیدا نشد"
        }
        return
    }

    var applied = 0
    owned.forEach { op ->
        val receipt = ReceiptQueue.Receipt(
            sku = op.sku,
            token = op.token,
            signature = op.signature,
            payload = op.json,
            order = op.orderId,
        )
        // best-effort persistence
        try {
            ctx.receipts.add(receipt)
        } catch (_: Throwable) {
            // ignore
        }
        // a positive result consumes the purchase; only 1 counts as newly applied
        val result = applyReceipt(receipt, announce = false)
        if (result > 0) {
            if (result == 1) {
                applied++
            }
            // A purchase is consumed only after a positive apply result, so a failed apply leaves
            // it owned for a later sync.
            ctx.billing.consumeRaw(op.json, op.signature)
        }
    }

    // If the profile refresh fails, the current _me value stays and the success toast still shows.
    if (applied > 0) {
        val profile: Profile? = try {
            repo.myState()
        } catch (_: Throwable) {
            null
        }
        if (profile != null) {
            _me.value = profile
        }
        _iapToast.value = "اشتراک فعال شد ✓"
    } else if (announce) {
        // Reached when no purchase returned 1, and shown only when announce is set.
        _iapToast.value = "\u0647\u0645\u0647\u0654 خریدها از قبل فعال بودند"
    }
}
