/*
 * Wraps an IabHelper billing client behind a StateFlow of IapUi screen state and a SharedFlow of
 * one-off IapEvent outcomes. start() builds the helper once and runs its asynchronous setup. buy()
 * either launches the purchase flow directly or, before setup reports ready, stores the sku and
 * activity and calls start(); the setup callback later replays them through firePending(). A
 * successful purchase is added to ReceiptQueue before the Bought event is emitted.
 */
package ir.melnonor.app.billing

import android.app.Activity
import android.content.Context
import ir.melderel.billingclient.IabHelper
import ir.melderel.billingclient.util.Purchase
import ir.melnonor.app.data.ReceiptQueue
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class BillingManager(context: Context, private val queue: ReceiptQueue) {

    /**
     * Only the application context is kept, so the manager holds no Activity; an activity waiting
     * for setup is held weakly in pendingActivity.
     */
    private val appContext: Context = context.applicationContext
    private var helper: IabHelper? = null
    /**
     * Guards start() so a repeated call, including the one buy() makes while waiting, creates no
     * second helper; it is never reset, so start() does nothing after a failed setup.
     */
    private var started = false
    private var pendingSku: String? = null
    private var pendingActivity: WeakReference<Activity>? = null

    private val _ui = MutableStateFlow(IapUi())
    val ui: StateFlow<IapUi> = _ui.asStateFlow()

    /**
     * tryEmit never suspends: up to four events can wait for a slow collector, and an event
     * emitted with no collector is not kept.
     */
    private val _events = MutableSharedFlow<IapEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<IapEvent> = _events.asSharedFlow()

    fun start() {
        if (started) return
        started = true
        val h = try {
            IabHelper(appContext, "YOUR_MELDEREL_PUBLIC_KEY").also { it.enableDebugLogging(false) }
        } catch (e: Exception) {
            _ui.value = _ui.value.copy(ready = false, available = false, error = "کتابخانهٔ پرداخت مایکت بارگذاری نشد")
            return
        }
        helper = h
        try {
            h.startSetup { result ->
                if (result.isSuccess) {
                    _ui.value = _ui.value.copy(ready = true, available = true, message = null)
                    // A successful setup replays any buy() that arrived before the helper was
                    // ready.
                    firePending()
                } else {
                    _ui.value = _ui.value.copy(ready = false, available = false, busy = false, message = friendly(result.response))
                    pendingSku = null; pendingActivity = null
                }
            }
        } catch (e: Exception) {
            _ui.value = _ui.value.copy(ready = false, available = false, busy = false, message = "اتصال به سرویس پرداخت مایکت برقرار نشد")
            pendingSku = null
        }
    }

    fun buy(activity: Activity, sku: String) {
        val h = helper
        if (h == null) {
            _ui.value = _ui.value.copy(error = "پرداخت درون‌برنامه‌ای در دسترس نیست")
            return
        }
        if (!_ui.value.ready) {
            // Remember the request and fire it once setup finishes
            pendingSku = sku
            pendingActivity = WeakReference(activity)
            _ui.value = _ui.value.copy(busy = true, message = "در حال اتصال به مایکت…", error = null)
            start()
            return
        }
        launch(activity, sku)
    }

    private fun firePending() {
        val sku = pendingSku ?: return
        // The activity may have been collected since buy(); in that case busy is cleared and the
        // request is dropped.
        val act = pendingActivity?.get()
        pendingSku = null; pendingActivity = null
        if (act == null) { _ui.value = _ui.value.copy(busy = false); return }
        launch(act, sku)
    }

    private fun launch(activity: Activity, sku: String) {
        val h = helper ?: return
        _ui.value = _ui.value.copy(busy = true, message = null, error = null)
        try {
            h.launchPurchaseFlow(activity, sku, { result, purchase ->
                _ui.value = _ui.value.copy(busy = false)
                if (result.isSuccess && purchase != null) {
                    // A queue failure is swallowed so the Bought event still fires; a null sku or
                    // token is stored as an empty string.
                    runCatching {
                        queue.add(ReceiptQueue.Receipt(purchase.sku ?: "", purchase.token ?: "", purchase.signature, purchase.originalJson, purchase.orderId))
                    }
                    _events.tryEmit(IapEvent.Bought(purchase))
                } else if (result.response == 7) {
                    _events.tryEmit(IapEvent.AlreadyOwned)
                } else {
                    _events.tryEmit(IapEvent.Failed(result.response, friendly(result.response)))
                }
            }, "ritenger")
        } catch (e: Exception) {
            _ui.value = _ui.value.copy(busy = false, error = "باز کردن صفحهٔ پرداخت ناموفق بود")
        }
    }

    fun consume(purchase: Purchase) {
        // The consume callback ignores its result and any exception is swallowed, so the caller
        // gets no confirmation.
        runCatching { helper?.consumeAsync(purchase) { _, _ -> } }
    }

    fun consumeRaw(json: String?, signature: String?) {
        if (json.isNullOrBlank()) return
        runCatching {
            // Rebuilds a Purchase from stored JSON; blank JSON has already returned, and a null
            // signature becomes an empty string.
            val p = Purchase(json, signature.orEmpty(), "inapp")
            helper?.consumeAsync(p) { _, _ -> }
        }
    }

    fun clearMessage() { _ui.value = _ui.value.copy(message = null) }
    fun clearError() { _ui.value = _ui.value.copy(error = null) }
    fun markBusy(busy: Boolean) { _ui.value = _ui.value.copy(busy = busy) }

    /**
     * Unmapped codes, for example 2, fall to the else branch, which puts the raw code in the
     * message.
     */
    private fun friendly(code: Int): String = when (code) {
        1 -> "پرداخت لغو شد"
        3 -> "مایکت روی این دستگاه در دسترس نیست"
        4 -> "این پلن در مایکت فعال نیست"
        5 -> "خطای تنظیمات پرداخت"
        7 -> "این پلن قبلاً خریداری شده — «بازیابی خرید» را بزن"
        -1005 -> "پرداخت لغو شد"
        -1003 -> "امضای خرید تأیید نشد"
        -1100 -> "اتصال به مایکت برقرار نشد"
        else -> "پرداخت ناموفق بود (کد $code)"
    }
}
