package ir.melnonor.app.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.billing.IapEvent
import ir.melnonor.app.billing.IapUi
import ir.melnonor.app.data.AdRow
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.Post
import ir.melnonor.app.data.Profile
import ir.melnonor.app.data.RoomMember
import ir.melnonor.app.data.StoryUser
import ir.melnonor.app.realtime.RealtimeClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val ANON = "YOUR_SUPABASE_ANON_KEY"
    }

    private var pollJob: Job? = null

    internal val ctx = app as RitengerApp
    private val auth = ctx.auth
    internal val repo = ctx.chats

    // Delivers live message inserts to onRealtimeInsert.
    private val realtime = RealtimeClient(
        baseUrl = ctx.supa.url,
        anonKey = ANON,
        http = ctx.supa.http,
        scope = viewModelScope
    ) { msg -> onRealtimeInsert(msg) }

    private val _boot = MutableStateFlow<Boot>(Boot.Loading)
    val boot: StateFlow<Boot> = _boot

    internal val _chats = MutableStateFlow<List<ChatRow>>(emptyList())
    val chats: StateFlow<List<ChatRow>> = _chats

    internal val _activeChat = MutableStateFlow<ChatRow?>(null)
    val activeChat: StateFlow<ChatRow?> = _activeChat

    internal val _messages = MutableStateFlow<List<Msg>>(emptyList())
    val messages: StateFlow<List<Msg>> = _messages

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending

    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading

    private val _pending = MutableStateFlow<Pending?>(null)
    val pending: StateFlow<Pending?> = _pending

    private val _downloads = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloads: StateFlow<Map<String, Float>> = _downloads

    private val _mediaError = MutableStateFlow<String?>(null)
    val mediaError: StateFlow<String?> = _mediaError

    internal val _me = MutableStateFlow<Profile?>(null)
    val me: StateFlow<Profile?> = _me

    private val _activeRole = MutableStateFlow<String?>(null)
    val activeRole: StateFlow<String?> = _activeRole

    private val _members = MutableStateFlow<List<RoomMember>>(emptyList())
    val members: StateFlow<List<RoomMember>> = _members

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts

    private val _ad = MutableStateFlow<AdRow?>(null)
    val ad: StateFlow<AdRow?> = _ad

    internal val _stories = MutableStateFlow<List<StoryUser>>(emptyList())
    val stories: StateFlow<List<StoryUser>> = _stories

    private val _adminStats = MutableStateFlow(JsonObject(emptyMap()))
    val adminStats: StateFlow<JsonObject> = _adminStats

    private val _tier = MutableStateFlow<String?>(null)
    val tier: StateFlow<String?> = _tier

    val iap: StateFlow<IapUi>
        get() = ctx.billing.ui

    internal val _iapToast = MutableStateFlow<String?>(null)
    val iapToast: StateFlow<String?> = _iapToast

    /**
     * A StateFlow skips a value equal to its current one, so resetting to null lets the same toast
     * text show again.
     */
    fun clearIapToast() { _iapToast.value = null }

    /**
     * Two independent coroutines: session restore and the billing-event listener. Both are
     * cancelled with viewModelScope.
     */
    init {
        viewModelScope.launch {
            // A failing restore counts the same as no saved user, so the user is sent to login.
            val u = runCatching { auth.restore() }.getOrNull()
            if (u == null) _boot.value = Boot.NeedLogin
            else {
                _boot.value = Boot.Ready(u)
                // The session starts only once the user is known and Boot is Ready.
                startSession()
            }
        }
        viewModelScope.launch {
            ctx.billing.events.collect { ev ->
                when (ev) {
                    is IapEvent.VerifiedOk -> {
                        // An event without a tier keeps the tier already known.
                        _tier.value = ev.tier ?: _tier.value
                        val t = ir.melnonor.app.ui.theme.RitmStrings.current
                        // When the plan has no label, the raw sku is shown instead.
                        _iapToast.value = t.iapVerified.format(
                            t.planLabel(ev.sku).ifBlank { ev.sku }
                        )
                    }
                    is IapEvent.Rejected -> {
                        val t = ir.melnonor.app.ui.theme.RitmStrings.current
                        // This `when` is an expression, so every RejectReason needs a branch here.
                        _iapToast.value = when (ev.reason) {
                            ir.melnonor.app.billing.RejectReason.VERIFY_FAILED -> t.iapStoreDown
                            ir.melnonor.app.billing.RejectReason.NEED_SIGN_IN -> t.iapNeedSignIn
                            ir.melnonor.app.billing.RejectReason.PENDING_VERIFY -> t.iapPendingRetry
                        }
                    }
                    ir.melnonor.app.billing.IapEvent.RestoreEmpty ->
                        _iapToast.value = ir.melnonor.app.ui.theme.RitmStrings.current.iapRestoreEmpty
                    ir.melnonor.app.billing.IapEvent.RestoreFinished ->
                        _iapToast.value = ir.melnonor.app.ui.theme.RitmStrings.current.iapRestored
                    is IapEvent.Synced -> {
                        // A sync without a profile leaves the current profile in place.
                        _me.value = ev.to.profile ?: _me.value
                    }
                }
            }
        }
    }

    /** Own user id, or null while signed out. */
    val myId: String?
        get() = auth.user?.id

    fun startBilling() {
        ctx.billing.start()
        viewModelScope.launch { flushReceipts() }
    }

    fun buyPlan(activity: Activity, sku: String) {
        // Billing is started before every purchase, so buying does not rely on startBilling having
        // run first.
        ctx.billing.start()
        ctx.billing.buy(activity, sku)
    }

    fun retryPendingReceipts() { viewModelScope.launch { flushReceipts() } }

    /**
     * Queued receipts are applied in order without toasts; an outcome of 0 stops the pass.
     */
    private suspend fun flushReceipts() {
        // If the queue cannot be read, it is treated as empty and nothing is applied.
        val queued = runCatching { ctx.receipts.all() }.getOrDefault(emptyList())
        for (r in queued) {
            val outcome = applyReceipt(r, announce = false)
            if (outcome == 0) break // leave the rest of the queue for a later retry
        }
    }

    fun syncOwnedPurchases(announce: Boolean = false) {
        viewModelScope.launch {
            // Unlike flushReceipts, every owned purchase is applied even after one fails.
            for (r in ctx.billing.queryOwned()) applyReceipt(r, announce)
        }
    }

}
