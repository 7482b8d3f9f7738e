package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melderel.billingclient.util.Purchase
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.billing.IapEvent
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.Profile
import ir.melnonor.app.data.ReceiptQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val ctx = application as RitengerApp
    private val repo = ChatRepo(ctx)

    private val _me = MutableStateFlow<Profile?>(null)

    private val _tier = MutableStateFlow<String?>(null)

    /** متن وضعیت IAP (موفقیت/شکست) برای نمایش به کاربر. */
    private val _iapToast = MutableStateFlow<String?>(null)

    companion object

    /**
     * «بازیابی خریدها»: فرستادن رسیدهای صف، همگام‌سازی خریدهای موجود و
     * پرسش از سرور دربارهٔ اشتراک فعال.
     */
    fun restorePurchases() {
        viewModelScope.launch {
            ctx.billing.markBusy(true)
            try {
                flushReceipts()
                syncOwnedPurchases()
                // A failed fetch counts as an empty list, so network errors show the "no active
                // purchase" message.
                val list = runCatching { repo.myPurchases() }.getOrDefault(emptyList())
                if (list.isNotEmpty()) {
                    // If the profile refresh fails, the previous profile is kept and its tier is
                    // reused.
                    runCatching { repo.myState() }.getOrNull()?.let { _me.value = it }
                    _tier.value = _me.value?.tier
                    // The tier comes from the first entry with quotes stripped; a missing tier
                    // leaves it blank in the message.
                    val t = list.firstOrNull()?.get("tier")
                        ?.toString()?.trim('"').orEmpty().uppercase()
                    _iapToast.value = "اشتراک $t فعال است"
                } else _iapToast.value = "خرید فعالی روی این حساب ثبت نشده"
            } finally {
                // Runs in finally so the busy flag is cleared even when flushing or syncing
                // throws.
                ctx.billing.markBusy(false)
            }
        }
    }

    fun clearIapMessage() = ctx.billing.clearMessage()
    fun clearIapError() = ctx.billing.clearError()

    private suspend fun onIap(ev: IapEvent) {
        when (ev) {
            IapEvent.AlreadyOwned -> syncOwnedPurchases(announce = true)
            is IapEvent.Bought -> redeem(ev.purchase)
            is IapEvent.Failed -> Unit
        }
    }

    /** یک خرید تازه از پرداخت را به سرور می‌دهد تا اشتراک فعال شود. */
    private suspend fun redeem(p: Purchase) {
        val sku = p.sku
        val token = p.token
        // A receipt missing its sku or token returns before it is queued, so it is never retried
        // later.
        if (sku.isNullOrBlank()) {
            _iapToast.value = "رسید خرید ناقص بود — با پشتیبانی تماس بگیر"
            return
        }
        if (token.isNullOrBlank()) {
            _iapToast.value = "رسید خرید ناقص بود — با پشتیبانی تماس بگیر"
            return
        }
        val r = ReceiptQueue.Receipt(sku, token, p.signature, p.originalJson, p.orderId)
        runCatching { ctx.receipts.add(r) } // رسید پیش از فرستادن در صف نگه‌داشته می‌شود
        val code = applyReceipt(r, announce = true)
        if (code > 0) runCatching { ctx.billing.consume(p) } // فقط با نتیجهٔ مثبت applyReceipt مصرف می‌شود
    }
}
