package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.AuthRepo
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ReceiptQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the class MainViewModel: the handling of an in-app purchase receipt,
// and the login and sign-up launches. Members used here and declared in other parts:
//   private suspend fun startSession()
//   private fun friendly(e: Exception): String
//   interface Boot
class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object

    private val ctx = app as RitengerApp
    private val auth = AuthRepo(ctx)
    private val repo = ChatRepo(ctx)

    private val _boot = MutableStateFlow<Boot>(Boot.Loading)
    private val _me = MutableStateFlow(Session.user)

    private val _tier = MutableStateFlow<String?>(null)

    private val _iapToast = MutableStateFlow<String?>(null)

    /**
     * Applies one in-app purchase receipt server-side, stores the tier the server
     * reports, refreshes the profile, drops the token from the pending queue and,
     * when [announce] is set and the purchase is not a restored one, posts a
     * confirmation toast.
     *
     * Returns how the receipt was disposed:
     * - 1 = newly settled;
     * - 2 = restored (already granted before; no "plan active" toast);
     * - 0 = NOT consumed — the token stays in the pending queue.
     *
     * On failure a message matching the error is toasted when [announce] is set.
     */
    private suspend fun applyReceipt(r: ReceiptQueue.Receipt, announce: Boolean): Int {
        // Billing is held busy until the receipt is settled or has failed.
        ctx.billing.markBusy(true)
        try {
            val me = repo.iapGrant(r.sku, r.token, r.signature, r.payload, r.order)
            // Strips surrounding double quotes, so a value rendered as "\"x\"" becomes x.
            val tier = me["tier"]?.toString()?.trim('"')
            if (tier == null) {
                if (announce) _iapToast.value = "پاسخ سرور نامعتبر بود"
                return 0
            }
            // "restored" = the server re-verified a purchase that was already granted.
            // The user sees their plan as active again: no fanfare.
            val restored = me["restored"]?.toString()?.toBoolean() ?: false
            _tier.value = tier
            // Best-effort: a failed profile refresh does not fail the grant.
            runCatching { repo.myState() }.getOrNull()?.let { _me.value = it }
            // Drop the accepted token from the pending queue.
            runCatching { ctx.receipts.remove(r.token) }
            if (announce && !restored) _iapToast.value = "پلن ${tier.uppercase()} فعال شد 🎉"
            return if (restored) 2 else 1
        } catch (e: Exception) {
            // A null message becomes empty, matches no code below and falls through to the generic
            // text.
            val msg = e.message ?: ""
            // The first matching substring wins, so these checks are tried in this order.
            val text = when {
                msg.contains("TOKEN_ALREADY_USED") ->
                    "این رسید قبلاً استفاده شده است"
                msg.contains("UNKNOWN_SKU") ->
                    "این پلن در فروشگاه تعریف نشده است"
                msg.contains("AUTH_REQUIRED") ->
                    "نشست منقضی شده — دوباره وارد شو"
                // A connection failure: the token stays queued and is applied later.
                msg.contains("Failed to connect") ||
                    msg.contains("timeout") ->
                    "اینترنت قطع است — خرید در صف ماند و خودکار فعال می\u200cشود"
                else -> "ثبت خرید ناموفق بود (${r.sku}): " + msg.take(80)
            }
            if (announce) _iapToast.value = text
            // 0 = NOT consumed: the token stays in the queue.
            return 0
        } finally {
            // Runs on every exit, including the early return 0 for a missing tier, so billing is
            // never left busy.
            ctx.billing.markBusy(false)
        }
    }

    fun login(usernameOrEmail: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val u = auth.login(usernameOrEmail, password)
                _boot.value = Boot.Ready(u)
                // Boot is already Ready here; if startSession throws, onResult still receives the
                // error text.
                startSession()
                // null tells the caller the call succeeded; any string is the error to show.
                onResult(null)
            } catch (e: Exception) { onResult(friendly(e)) }
        }
    }

    fun register(email: String, username: String, displayName: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val u = auth.signup(email, username, displayName, password)
                _boot.value = Boot.Ready(u)
                startSession()
                onResult(null)
            } catch (e: Exception) { onResult(friendly(e)) }
        }
    }

}
