package ir.melnonor.app.billing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * lists the in-app purchases the user currently owns, through a one-shot bind to the melderel
 * billing service. [query] blocks the calling thread for up to 6 seconds while waiting for
 * the connection and returns an empty list on any failure; the service is unbound before returning.
 */
object OwnedPurchases {
    data class Raw(
        val sku: String,
        val token: String,
        /** signature from the ledger's signature list; empty if absent */
        val signature: String,
        /** original json string exactly as melderel returned it */
        val json: String,
        val orderId: String?
    )

    /** everything this account currently owns in the inapp class, using a fresh bind. */
    fun query(context: Context): List<Raw> {
        val ctx = context.applicationContext
        /**
         * only onServiceConnected counts this down, and connection callbacks run on the main
         * thread, so calling query from the main thread always waits the full timeout and returns
         * empty.
         */
        val latch = CountDownLatch(1)
        val svc = AtomicReference<IInAppBillingService?>(null)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // a failed asInterface still releases the latch, leaving svc null so the waiter
                // returns empty at once.
                svc.set(runCatching { IInAppBillingService.Stub.asInterface(binder) }.getOrNull())
                latch.countDown()
            }
            override fun onServiceDisconnected(name: ComponentName?) { svc.set(null) }
        }
        val bound = runCatching {
            ctx.bindService(Intent(BIND_ACTION).setPackage(MARKET_PKG), conn, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        /**
         * returns before the try, so a failed bind is never unbound.
         */
        if (!bound) return emptyList()
        try {
            if (!latch.await(6, TimeUnit.SECONDS)) return emptyList()
            val s = svc.get() ?: return emptyList()
            // a null continuation token reads only the first page of purchases.
            val owned = s.getPurchases(API, ctx.packageName, TYPE, null) ?: return emptyList()
            // a missing code reads as -1, so only an explicit 0 is accepted.
            if (owned.getInt("RESPONSE_CODE", -1) != 0) return emptyList()
            val items = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").orEmpty()
            val sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").orEmpty()
            val out = ArrayList<Raw>(items.size)
            for (i in items.indices) {
                val json = items[i]
                // skipped entries still advance i, keeping the signature index aligned with the
                // data list.
                val j = runCatching { JSONObject(json) }.getOrNull() ?: continue
                val sku = j.optString("productId")
                val token = j.optString("purchaseToken")
                if (sku.isBlank() || token.isBlank()) continue
                out.add(Raw(
                    sku = sku,
                    token = token,
                    // signature list is index-aligned with data list; a missing entry becomes empty
                    signature = sigs.getOrElse(i) { "" },
                    json = json,
                    orderId = j.optString("orderId").takeIf { it.isNotBlank() }
                ))
            }
            return out
        } catch (e: Exception) {
            return emptyList()
        } finally {
            // runs after every return inside try, so a successful bind is always released.
            runCatching { ctx.unbindService(conn) }
        }
    }

    private const val BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND"
    private const val MARKET_PKG = "ir.mservices.market"
    private const val API = 3
    private const val TYPE = "inapp"
}
