/*
 * Holds all state for the app's main screens as StateFlows and drives it from one ViewModel: boot
 * and auth, the chat list, the open chat's messages, posts, stories, the daily ad, room members,
 * admin stats and in-app billing. Public actions launch coroutines in viewModelScope that call the
 * chats repository or auth, then write results into private MutableStateFlows, while the UI reads
 * only the read-only views. Login, register and a restored session all go through startSession,
 * which loads the profile, settles queued purchase receipts, loads posts and chats and starts
 * realtime. Opening a chat resets message state and starts a 5 s poll owned through pollJob, while
 * inserts from other users arrive through onRealtimeInsert. Billing events flow through onIap and
 * redeem into applyReceipt, whose return code decides whether the store purchase is consumed and
 * whether the token stays queued.
 */
package ir.melnonor.app.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melderel.billingclient.util.Purchase
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.billing.IapEvent
import ir.melnonor.app.billing.IapUi
import ir.melnonor.app.data.AdRow
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Files
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.Post
import ir.melnonor.app.data.Profile
import ir.melnonor.app.data.ReceiptQueue
import ir.melnonor.app.data.RoomMember
import ir.melnonor.app.data.StoryUser
import ir.melnonor.app.data.SupaUser
import ir.melnonor.app.data.mediaUrlFor
import ir.melnonor.app.realtime.RealtimeClient
import ir.melnonor.app.ui.loadStories as loadStoryRows
import ir.melnonor.app.ui.onRealtimeInsert as realtimeInsert
import ir.melnonor.app.ui.syncOwnedPurchases as syncOwnedFromStore
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val ANON = "YOUR_SUPABASE_ANON_KEY"
    }

    /**
     * Handle to the message-polling coroutine; startPolling cancels the previous one before
     * replacing it and closeChat cancels it, so at most one poll loop is referenced here.
     */
    private var pollJob: Job? = null

    /**
     * The Application is cast to RitengerApp, so constructing this ViewModel throws
     * ClassCastException under any other Application class.
     */
    internal val ctx = app as RitengerApp
    private val auth = ctx.auth
    internal val repo = ctx.chats

    // Delivers live message inserts to onRealtimeInsert.
    private val realtime = RealtimeClient(
        urlBase = ctx.supa.url,
        anon = ANON,
        http = ctx.supa.http,
        scope = viewModelScope
    ) { msg -> onRealtimeInsert(msg) }

    /**
     * Starts as Loading until the init block's session restore finishes, then becomes NeedLogin or
     * Ready; logout sets it back to NeedLogin.
     */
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

    // وضعیت آپلود عکس پروفایل؛ در viewModelScope اجرا می‌شود تا با بسته شدن صفحه لغو نشود
    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading

    /**
     * The single outgoing image or file shown with upload progress; it is set before the upload
     * starts and cleared in finally, so only one pending item is tracked at a time.
     */
    private val _pending = MutableStateFlow<Pending?>(null)
    val pending: StateFlow<Pending?> = _pending

    /**
     * Download progress from 0 to 1, keyed by message id when opening or by "save:" plus message
     * id when saving; a present key means that download is in flight and a repeat request is
     * ignored.
     */
    private val _downloads = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloads: StateFlow<Map<String, Float>> = _downloads

    /**
     * Shared one-shot message channel for send and media failures, download results, save
     * confirmations and showError; cleared by clearMediaError.
     */
    private val _mediaError = MutableStateFlow<String?>(null)
    val mediaError: StateFlow<String?> = _mediaError

    internal val _me = MutableStateFlow<Profile?>(null)
    val me: StateFlow<Profile?> = _me

    /**
     * The user's role in the open chat, fetched by openChat; it stays null while loading or when
     * the lookup fails.
     */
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

    // state پنل مدیریت
    private val _adminStats = MutableStateFlow(JsonObject(emptyMap()))
    /**
     * Starts as an empty JSON object and is replaced wholesale by loadAdminStats.
     */
    val adminStats: StateFlow<JsonObject> = _adminStats

    private val _tier = MutableStateFlow<String?>(null)
    /**
     * Set from the profile in startSession and restorePurchases, and from the server's grant reply
     * in applyReceipt.
     */
    val tier: StateFlow<String?> = _tier

    /**
     * Read straight from the billing component on each access, so this ViewModel keeps no copy of
     * the billing UI state.
     */
    val iap: StateFlow<IapUi>
        get() = ctx.billing.ui

    /** متن وضعیت IAP (موفقیت/شکست) برای نمایش به کاربر. */
    internal val _iapToast = MutableStateFlow<String?>(null)
    val iapToast: StateFlow<String?> = _iapToast

    fun clearIapToast() { _iapToast.value = null }

    /**
     * Two independent coroutines: one restores the saved session, where any exception counts as
     * signed out, and starts the session only when a user comes back; the other collects billing
     * events for the ViewModel's lifetime through a MainViewModelIapCollector built around this
     * instance.
     */
    init {
        viewModelScope.launch {
            val u = runCatching { auth.restore() }.getOrNull()
            if (u == null) _boot.value = Boot.NeedLogin
            else {
                _boot.value = Boot.Ready(u)
                startSession()
            }
        }
        viewModelScope.launch {
            ctx.billing.events.collect(MainViewModelIapCollector(this@MainViewModel))
        }
    }

    /** Own user id, or null while signed out. */
    val myId: String?
        get() = auth.user?.id

    /**
     * Starts billing, then replays every queued receipt in the background.
     */
    fun startBilling() {
        ctx.billing.start()
        viewModelScope.launch { flushReceipts() }
    }

    /**
     * Billing is started before buy, so a purchase can launch even if startBilling was never
     * called; the outcome arrives later as a billing event, not as a return value.
     */
    fun buyPlan(activity: Activity, sku: String) {
        ctx.billing.start()
        ctx.billing.buy(activity, sku)
    }

    fun retryPendingReceipts() { viewModelScope.launch { flushReceipts() } }

    /**
     * Replays queued receipts in queue order without toasts, and a failed queue read counts as
     * empty. applyReceipt returns 0 on any failure, so the first failing receipt stops the loop:
     * with receipts A, B and C where B fails, A is settled and removed while B and C stay queued
     * for the next flush. A restored receipt (code 2) continues the loop like a new one.
     */
    private suspend fun flushReceipts() {
        val queued = runCatching { ctx.receipts.all() }.getOrDefault(emptyList())
        for (r in queued) {
            val outcome = applyReceipt(r, announce = false)
            if (outcome == 0) break // leave the rest of the queue for a later retry
        }
    }

    /**
     * Fire-and-forget: this returns before the store sync finishes, so callers such as
     * restorePurchases and startSession do not wait on it.
     */
    fun syncOwnedPurchases(announce: Boolean = false) {
        viewModelScope.launch {
            syncOwnedFromStore(announce)
        }
    }

    /**
     * «بازیابی خریدها»: فرستادن رسیدهای صف، همگام‌سازی خریدهای موجود و
     * پرسش از سرور دربارهٔ اشتراک فعال.
     */
    fun restorePurchases() {
        // Billing is held busy through the flush and the server query, and finally releases it
        // even if a call throws; the store sync launched below runs in its own coroutine, so it
        // can still be running after busy is cleared.
        viewModelScope.launch {
            ctx.billing.markBusy(true)
            try {
                flushReceipts()
                syncOwnedPurchases()
                // Any non-empty server purchase list is reported as an active subscription, and
                // only the first entry's tier is shown. For example, a quoted JSON string pro has
                // its quotes trimmed and is shown as PRO.
                val list = runCatching { repo.myPurchases() }.getOrDefault(emptyList())
                if (list.isNotEmpty()) {
                    runCatching { repo.myState() }.getOrNull()?.let { _me.value = it }
                    _tier.value = _me.value?.tier
                    val t = list.firstOrNull()?.get("tier")
                        ?.toString()?.trim('"').orEmpty().uppercase()
                    _iapToast.value = "اشتراک $t فعال است"
                } else _iapToast.value = "خرید فعالی روی این حساب ثبت نشده"
            } finally {
                ctx.billing.markBusy(false)
            }
        }
    }

    fun clearIapMessage() = ctx.billing.clearMessage()
    fun clearIapError() = ctx.billing.clearError()

    /**
     * AlreadyOwned triggers an announced store sync, Bought redeems the purchase, and Failed does
     * nothing here.
     */
    internal suspend fun onIap(ev: IapEvent) {
        when (ev) {
            IapEvent.AlreadyOwned -> syncOwnedPurchases(announce = true)
            is IapEvent.Bought -> redeem(ev.purchase)
            is IapEvent.Failed -> Unit
        }
    }

    /** یک خرید تازه از پرداخت را به سرور می‌دهد تا اشتراک فعال شود. */
    private suspend fun redeem(p: Purchase) {
        // Both sku and token are required for the server grant and as the queue key, so a purchase
        // missing either stops here with a toast and is neither queued nor consumed.
        val sku = p.sku
        val token = p.token
        if (sku.isNullOrBlank()) {
            _iapToast.value = "رسید خرید ناقص بود — با پشتیبانی تماس بگیر"
            return
        }
        if (token.isNullOrBlank()) {
            _iapToast.value = "رسید خرید ناقص بود — با پشتیبانی تماس بگیر"
            return
        }
        // Built from the store purchase's fields; once the server accepts it, applyReceipt removes
        // it from the queue by its token.
        val r = ReceiptQueue.Receipt(sku, token, p.signature, p.originalJson, p.orderId)
        runCatching { ctx.receipts.add(r) } // رسید پیش از فرستادن در صف نگه‌داشته می‌شود
        // Codes 1 and 2 both consume the store purchase, while code 0 leaves it unconsumed in the
        // store and queued locally for flushReceipts.
        val code = applyReceipt(r, announce = true)
        if (code > 0) runCatching { ctx.billing.consume(p) } // فقط با نتیجهٔ مثبت applyReceipt مصرف می‌شود
    }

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
    internal suspend fun applyReceipt(r: ReceiptQueue.Receipt, announce: Boolean): Int {
        // Billing is held busy until the receipt is settled or has failed.
        ctx.billing.markBusy(true)
        try {
            val me = repo.iapGrant(r.sku, r.token, r.signature, r.payload, r.order)
            // toString on a JSON string keeps its quotes, so they are trimmed; a quoted gold
            // becomes gold.
            val tier = me["tier"]?.toString()?.trim('"')
            // A reply without a tier counts as failure: the token stays queued and redeem does not
            // consume the purchase.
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
            val msg = e.message ?: ""
            // Server errors are matched by substring of the exception message, and the first match
            // wins. Every branch returns 0, so each of these receipts stays queued and is retried
            // by later flushes.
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
            // Runs on every exit path, including the early return for a missing tier.
            ctx.billing.markBusy(false)
        }
    }

    /**
     * onResult gets null on success or a message from friendly on failure; startSession finishes
     * before onResult, so the callback fires after the profile and receipts are handled.
     */
    fun login(usernameOrEmail: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val u = auth.login(usernameOrEmail, password)
                _boot.value = Boot.Ready(u)
                startSession()
                onResult(null)
            } catch (e: Exception) { onResult(e.friendly()) }
        }
    }

    /**
     * Same flow as login but through signup, so a new account goes straight to Ready without a
     * separate login.
     */
    fun register(email: String, username: String, displayName: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val u = auth.signup(email, username, displayName, password)
                _boot.value = Boot.Ready(u)
                startSession()
                onResult(null)
            } catch (e: Exception) { onResult(e.friendly()) }
        }
    }

    /**
     * Realtime is stopped before auth logout, so no more inserts arrive for the old session. Only
     * chats, messages, the active chat and boot are reset; profile, posts, stories and tier keep
     * their last values. The poll loop is not cancelled here, but it exits on its next check
     * because the active chat becomes null.
     */
    fun logout() {
        viewModelScope.launch {
            realtime.stop()
            auth.logout()
            _chats.value = emptyList(); _messages.value = emptyList()
            _activeChat.value = null; _boot.value = Boot.NeedLogin
        }
    }

    /** بارگذاری پروفایل و چت‌ها + اتصال بلادرنگ */
    private suspend fun startSession() {
        // A failed profile fetch leaves me and tier null rather than failing the session.
        _me.value = runCatching { repo.myState() }.getOrNull()
        _tier.value = _me.value?.tier
        // تأیید خودکار خریدهای معلّق + همگام‌سازی خریدها
        ctx.billing.start(); flushReceipts(); syncOwnedPurchases()
        loadPosts()
        refreshChats()
        // توکن فقط برای کاربر واردشده فرستاده می‌شود؛ در غیر این صورت null
        val signedIn = auth.user?.id != null
        // The first token is passed only when a user id exists, while setToken then passes the
        // current access token in either case.
        realtime.start(if (signedIn) ctx.supa.accessToken else null)
        realtime.setToken(ctx.supa.accessToken)
    }

    /**
     * A failed fetch keeps the old list and skips stories and the ad. On success the list is
     * sorted with LastMessageDescending, stories are built from the list as fetched, and the ad is
     * reloaded.
     */
    fun refreshChats() {
        viewModelScope.launch {
            val list = runCatching { repo.myChats() }.getOrNull() ?: return@launch
            _chats.value = list.sortedWith(LastMessageDescending(this))
            loadStories(list)   // استوری‌ها هم با چت‌ها تازه شوند
            loadAd()            // تبلیغ روزانه هم همان‌جا
        }
    }

    /**
     * تبلیغ روزانه از لیست تبلیغ‌ها؛ null = موردی نیست (پنهان می‌شود).
     */
    private fun loadAd() {
        viewModelScope.launch {
            // هر کاربر یک تبلیغ ثابت در روز: انتخاب با hash شناسه و تاریخ
            val all = runCatching { repo.adsList() }.getOrDefault(emptyList())
            // An empty or failed ad fetch clears the ad, so the slot is hidden.
            if (all.isEmpty()) { _ad.value = null; return@launch }
            val day = LocalDate.now().toString()
            // The index is the absolute hash of the user id (or anon) joined with the day, modulo
            // the ad count, so it stays fixed for a user through one day and can change the next
            // day. For example, an absolute hash of 17 with 5 ads picks index 2.
            val idx = (((myId ?: "anon") + ":" + day).hashCode().let { if (it < 0) -it else it }) % all.size
            _ad.value = all[idx]
        }
    }

    /** لمس تبلیغ: اگر عضو است باز شود، وگرنه اول join عمومی + باز کردن. */
    fun openAd(id: String) {
        viewModelScope.launch {
            // Membership is judged only from the in-memory chat list.
            val mine = _chats.value.firstOrNull { it.id == id }
            if (mine != null) { openChat(mine); return@launch }
            // If the join fails, nothing opens and no error is shown.
            if (repo.joinPublicRoom(id)) {
                refreshChats()
                // refreshChats جداگانه اجرا می‌شود؛ لیست تازه همین‌جا گرفته می‌شود
                val fresh = runCatching { repo.myChats() }.getOrNull() ?: _chats.value
                fresh.firstOrNull { it.id == id }?.let { openChat(it) }
            }
        }
    }

    // استوری‌ها از روی لیست چت‌ها بارگذاری می‌شوند
    private fun loadStories(chats: List<ChatRow>) {
        viewModelScope.launch {
            loadStoryRows(chats)
        }
    }

    /**
     * done gets true only when the server returned a room id, and only then is the chat list
     * refreshed.
     */
    fun createRoom(type: String, title: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            val id = repo.createRoom(type, title)
            if (id != null) refreshChats()
            done(id != null)
        }
    }

    /**
     * Creates a room, optionally uploads its [avatar], then sets bio, @handle and visibility,
     * reloads the chat list and opens the new room. [done] receives null on success or an
     * error message on failure.
     */
    fun createRoomFull(
        type: String, title: String, bio: String, handle: String, isPublic: Boolean,
        members: List<String>, avatar: File?, mime: String, done: (String?) -> Unit,
    ) {
        // Checked before launching, so an expired session is reported at once and _uploading is
        // never touched.
        val me = myId ?: run { done("نشست منقضی شده — دوباره وارد شو"); return }
        viewModelScope.launch {
            _uploading.value = true
            try {
                // The room is created first; bio/@handle/visibility and the avatar are set afterwards.
                val rid = repo.createRoom(type, title, members, business = false)
                if (rid == null) { done("ساخت ناموفق بود — سقف پلن یا نام تکراری"); return@launch }
                // An avatar upload failure is swallowed and the room is saved with a null avatar
                // path, so creation still reports success.
                val url = avatar?.let { runCatching { repo.uploadImage(it, me, mime) }.getOrNull() }
                // A blank bio is sent as null; a private room is sent an empty handle, so the
                // handle text is kept only for public rooms.
                repo.updateRoom(rid, bio = bio.takeIf { it.isNotBlank() },
                    handle = if (isPublic) handle else "", isPublic = isPublic, avatarPath = url)
                // The list is reloaded inline so the new room can be opened at once. This sort
                // puts pinned chats first and otherwise keeps server order, since the sort is
                // stable; refreshChats orders by last message instead.
                _chats.value = (runCatching { repo.myChats() }.getOrNull() ?: emptyList())
                    .sortedByDescending { it.pinned }
                _chats.value.firstOrNull { it.id == rid }?.let { openChat(it) }
                done(null)
            } catch (e: Exception) {
                done(e.message?.take(120) ?: "ساخت ناموفق بود")
            } finally {
                _uploading.value = false
            }
        }
    }

    /**
     * ارسال استوری (متن یا عکس). done → موفقیت.
     */
    fun addStory(
        text: String,
        bg: String,
        align: String,
        pos: Double,
        image: File?,
        mime: String,
        done: (Boolean) -> Unit
    ) {
        // A missing session reports done(false) immediately; this works as an early return because
        // done returns Unit.
        val me = myId ?: return done(false)
        viewModelScope.launch {
            _uploading.value = true
            try {
                // Unlike createRoomFull, a failed image upload throws into the catch, and the
                // whole story reports false.
                val media = image?.let { repo.uploadImage(it, me, mime) }
                // The kind is image whenever an upload produced a path, even if text is also
                // given; font is always md.
                val type = if (media != null) "image" else "text"
                val ok = repo.storyAdd(
                    kind = type,
                    text = text.takeIf { it.isNotBlank() },
                    imagePath = media, bg = bg, font = "md",
                    align = align, pos = pos
                )
                if (ok) refreshChats()
                done(ok)
            } catch (e: Exception) {
                done(false)
            } finally {
                _uploading.value = false
            }
        }
    }

    fun sendSticker(emoji: String) {
        // Without an open chat or a signed-in user the call is silently ignored.
        val chat = _activeChat.value ?: return
        val me = myId ?: return
        viewModelScope.launch {
            // A failure is dropped without any error message. On success the sticker is appended,
            // and the chat's lastMessageAt is bumped, keeping the old value when the server
            // returned no createdAt.
            runCatching { repo.sendSticker(chat.id, me, emoji) }.onSuccess { msg ->
                _messages.value = _messages.value + msg
                _chats.value = _chats.value.map {
                    if (it.id == chat.id) it.copy(lastMessageAt = msg.createdAt ?: it.lastMessageAt) else it
                }
            }
        }
    }

    /** ارسال تصویر: آپلود (با پیشرفت) → ثبت پیغام image. */
    fun sendImage(file: File, mime: String, w: Int, h: Int) {
        val chat = _activeChat.value ?: return
        val me = myId ?: return
        // Taken before the upload for the pending preview; sendMedia later reads file.length()
        // again.
        val size = file.length()
        // Pending is set synchronously, so the preview appears before the coroutine starts.
        _pending.value = Pending(kind = "image", file = file, name = file.name, size = size, mime = mime, width = w, height = h, progress = 0f)
        viewModelScope.launch {
            _uploading.value = true
            try {
                val media = repo.uploadImage(file, me, mime) { done, total ->
                    val p = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
                    _pending.value = _pending.value?.copy(progress = p)
                }
                val m = repo.sendMedia(chat.id, me, "image", media, file.name, file.length(), mime, w, h)
                _messages.value = _messages.value + m
                _chats.value = _chats.value.map {
                    if (it.id == chat.id) it.copy(lastMessageAt = m.createdAt ?: it.lastMessageAt) else it
                }
            } catch (e: Exception) {
                _mediaError.value = e.message?.take(140) ?: "ارسال تصویر ناموفق بود"
            } finally {
                _pending.value = null
                _uploading.value = false
            }
        }
    }

    /**
     * Uses the same uploadImage path as images, then sends a file message without dimensions; the
     * name falls back to the file's own name.
     */
    fun sendFile(file: File, mime: String, name: String?) {
        val chat = _activeChat.value ?: return
        val me = myId ?: return
        val fileName = name ?: file.name
        _pending.value = Pending(
            kind = "file", file = file, name = fileName,
            size = file.length(), mime = mime, progress = 0f
        )
        viewModelScope.launch {
            _uploading.value = true
            try {
                val path = repo.uploadImage(file, me, mime) { sent, total ->
                    val p = if (total > 0) (sent.toFloat() / total).coerceIn(0f, 1f) else 0f
                    _pending.value = _pending.value?.copy(progress = p)
                }
                val msg = repo.sendMedia(chat.id, me, "file", path, fileName, file.length(), mime, null, null)
                _messages.value = _messages.value + msg
                _chats.value = _chats.value.map { r -> if (r.id == chat.id) r.copy(lastMessageAt = msg.createdAt ?: r.lastMessageAt) else r }
            } catch (e: Exception) {
                _mediaError.value = e.message?.take(140) ?: "ارسال فایل ناموفق بود"
            } finally {
                _pending.value = null
                _uploading.value = false
            }
        }
    }
    /**
     * Only clears the preview and does not stop a running upload; that upload's later progress
     * updates are dropped because they copy a null value.
     */
    fun cancelPending() { _pending.value = null }

    /**
     * Downloads the attachment under the message id as progress key, then opens it. A null URL
     * from mediaUrlFor does nothing, and a second tap during the download is ignored.
     */
    fun openAttachment(ctx: Context, m: Msg) {
        val url = mediaUrlFor(m.filePath, ctx) ?: return
        val key = m.id
        if (_downloads.value.containsKey(key)) return
        viewModelScope.launch {
            _downloads.value = _downloads.value + (key to 0f)
            val file = Files.download(ctx, url, m.fileName ?: "file", m.mime) { p ->
                _downloads.value = _downloads.value + (key to p)
            }
            // The key is removed before opening, so a later tap can start a fresh download whether
            // or not this one succeeded.
            _downloads.value = _downloads.value - key
            if (file != null) Files.open(ctx, file, m.mime)
            else _mediaError.value = "دانلود فایل ناموفق بود"
        }
    }
    fun saveAttachment(ctx: Context, m: Msg) {
        val url = mediaUrlFor(m.filePath, ctx) ?: return
        // A separate key lets open and save of the same message run at the same time, while each
        // is de-duplicated on its own.
        val key = "save:${m.id}"
        if (_downloads.value.containsKey(key)) return
        viewModelScope.launch {
            _downloads.value = _downloads.value + (key to 0f)
            val file = Files.download(ctx, url, m.fileName ?: "file", m.mime) { p ->
                _downloads.value = _downloads.value + (key to p)
            }
            _downloads.value = _downloads.value - key
            if (file != null) {
                val fileName = m.fileName ?: file.name
                val ok = Files.saveToDownloads(ctx, file, fileName, m.mime)
                // The success note also goes through mediaError, so the UI shows it the same way
                // as errors.
                _mediaError.value = if (ok) "در پوشهٔ Downloads ذخیره شد" else "ذخیره ناموفق بود"
            } else _mediaError.value = "دانلود فایل ناموفق بود"
        }
    }
    fun clearMediaError() { _mediaError.value = null }

    /**
     * Maps send failures by case-insensitive substring: a read-only channel, a row-level security
     * denial, a lost connection, or else the raw message cut to 120 characters.
     */
    private fun friendlySend(e: Exception): String {
        val m = e.message ?: ""
        return when {
            m.contains("CHANNEL_READ_ONLY", true) -> "فقط مالک و مدیران این کانال می‌توانند پیام بفرستند"
            m.contains("row-level security", true) || m.contains("violates row-level", true) -> "اجازهٔ ارسال نداری"
            m.contains("Failed to connect", true) || m.contains("timeout", true) -> "اینترنت وصل نیست — دوباره تلاش کن"
            else -> "ارسال نشد: ${m.take(120)}"
        }
    }

    /**
     * Skipped when signed out; otherwise the whole post list is replaced with the server's list
     * for the current user.
     */
    fun loadPosts() {
        val me = myId ?: return
        viewModelScope.launch { _posts.value = repo.myPosts(me) }
    }

    /** Uploads the optional image, then adds the post to the top of the feed. */
    fun addPost(file: File?, mime: String, text: String, done: (String?) -> Unit) {
        val uid = myId ?: return done("نشست منقضی شده")
        viewModelScope.launch {
            _uploading.value = true
            try {
                val path = if (file != null) repo.uploadImage(file, uid, mime) else null
                // Blank text is sent as null, so an image-only post has no body. A created post is
                // prepended to the local feed without a reload.
                val p = repo.addPost(uid, text.ifBlank { null }, path)
                if (p != null) {
                    _posts.value = listOf(p) + _posts.value
                    done(null)
                } else done("ثبت پست ناموفق بود")
            } catch (e: Exception) {
                done(e.message?.take(120) ?: "خطا در ثبت پست")
            } finally { _uploading.value = false }
        }
    }

    fun deletePost(id: String) {
        viewModelScope.launch {
            // The local feed changes only after the server confirms the delete.
            if (repo.deletePost(id)) _posts.value = _posts.value.filterNot { it.id == id }
        }
    }

    /** تنظیم شماره همراه. */
    fun setPhone(phone: String, done: (String?) -> Unit) {
        viewModelScope.launch {
            // A null result means the number was not saved. On success the profile is re-read,
            // keeping the old one if that read returns null.
            val p = repo.setPhone(phone)
            if (p == null) done("شماره ذخیره نشد — قالب درست: 09xxxxxxxxx")
            else { _me.value = repo.myState() ?: _me.value; done(null) }
        }
    }

    /** جستجوی کاربر. */
    fun searchUsers(q: String, done: (List<FoundUser>) -> Unit) {
        viewModelScope.launch { done(repo.findUsers(q)) }
    }

    /** شروع گفتگوی خصوصی و باز کردن خودکار آن. */
    fun startDm(otherId: String, done: (String?) -> Unit) {
        viewModelScope.launch {
            // After the id comes back, the chat list is reloaded and sorted so the row can be
            // found and opened; if the reload fails, the old list is searched.
            val id = repo.openDm(otherId)
            if (id == null) { done("گفتگو باز نشد"); return@launch }
            runCatching { repo.myChats() }.getOrNull()?.let { _chats.value = it.sortedWith(LastMessageDescending(this)) }
            val row = _chats.value.find { it.id == id }
            if (row != null) { openChat(row); done(null) }
            else done("گفتگو ساخته شد ولی در لیست نیست")
        }
    }


    fun saveProfile(displayName: String, bio: String, done: (String?) -> Unit) {
        val uid = myId
        if (uid == null) { done("نشست منقضی شده — دوباره وارد شو"); return }
        viewModelScope.launch {
            // A blank display name is sent as null, but bio is sent as given, so an empty bio is
            // still written.
            val p = repo.updateProfile(uid, displayName.ifBlank { null }, bio)
            if (p == null) done("ذخیره نشد — دوباره تلاش کن")
            else { _me.value = repo.myState() ?: _me.value; done(null) }
        }
    }

      // --- آپلود عکس پروفایل: done(null) یعنی موفق، وگرنه متن خطا ---
      fun uploadAvatar(file: File, mime: String, done: (String?) -> Unit) {
        val uid = myId
        if (uid == null) {
          done("نشست منقضی شده — دوباره وارد شو")
          return
        }
        viewModelScope.launch {
          _uploading.value = true
          try {
            // The upload result is passed to updateAvatar; a null from updateAvatar is reported
            // even though the image itself was uploaded.
            val url = repo.uploadImage(file, uid, mime)
            if (repo.updateAvatar(uid, url) == null) {
              done("عکس آپلود شد ولی در پروفایل ذخیره نشد")
              return@launch
            }
            _me.value = repo.myState() ?: _me.value
            done(null)
          } catch (e: Exception) {
            done(e.message?.take(140) ?: "آپلود عکس ناموفق بود")
          } finally {
            _uploading.value = false
          }
        }
      }

      // --- آمار پنل مدیریت ---
      fun loadAdminStats() {
        viewModelScope.launch {
          _adminStats.value = repo.adminStats()
        }
      }

      // --- ارسال پیام همگانی ---
      fun broadcast(title: String, body: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
          // Delegates to runBroadcast and passes done through to it.
          runBroadcast(title, body, done)
        }
      }

      // --- واکنش به پیام ---
      fun react(msgId: String, emoji: String) {
        viewModelScope.launch {
          // A null result leaves messages unchanged; otherwise only that message's reactions are
          // replaced by the returned set.
          val updated = repo.react(msgId, emoji) ?: return@launch
          _messages.value = _messages.value.map { if (it.id == msgId) it.copy(reactions = updated) else it }
        }
      }
  
      // --- فوروارد: بازارسال یک پیام به گفت‌وگوی دیگر ---
      fun forward(msgId: String, toChatId: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
          // Only the chat list is refreshed here, not the open chat's messages.
          val ok = repo.forward(msgId, toChatId)
          if (ok) refreshChats()
          done(ok)
        }
      }
  
      // --- حذف پیام؛ فقط پس از تأیید repo علامت حذف می‌خورد ---
      fun deleteMessage(msgId: String) {
        viewModelScope.launch {
          val ok = repo.deleteMessage(msgId)
          if (ok) {
            _messages.value = _messages.value.map {
              // The message stays in the list as a tombstone with body and file path cleared,
              // rather than being removed.
              if (it.id == msgId) it.copy(deleted = true, body = null, filePath = null) else it
            }
          }
        }
      }

      // --- ویرایش گروه/کانال ---
      fun saveRoom(chatId: String, title: String?, bio: String?, handle: String?, isPublic: Boolean?, done: (Boolean) -> Unit) {
        viewModelScope.launch {
          val ok = repo.updateRoom(chatId, title, bio, handle, isPublic)
          if (ok) refreshChats()
          done(ok)
        }
      }

    /**
     * Reuses the media error channel for any message the UI needs to show.
     */
    fun showError(msg: String) { _mediaError.value = msg }

    fun loadMembers(chatId: String) {
        viewModelScope.launch { _members.value = repo.roomMembers(chatId) }
    }

    fun setMemberRole(chatId: String, userId: String, role: String) {
        viewModelScope.launch {
            // After a successful change the whole member list is re-fetched rather than patched
            // locally.
            if (repo.setMemberRole(chatId, userId, role)) {
                _members.value = repo.roomMembers(chatId)
            }
        }
    }

    fun removeMember(chatId: String, userId: String) {
        viewModelScope.launch {
            if (repo.removeMember(chatId, userId)) {
                _members.value = repo.roomMembers(chatId)
            }
        }
    }

    fun openChat(chat: ChatRow) {
        // The previous chat's state is cleared synchronously, so old messages, role or members
        // never show under the new chat.
        _activeChat.value = chat
        _messages.value = emptyList()
        _activeRole.value = null
        _members.value = emptyList()
        // Role and messages load in two parallel coroutines; a failed role lookup leaves the role
        // null.
        viewModelScope.launch { _activeRole.value = runCatching { repo.chatRole(chat.id) }.getOrNull() }
        viewModelScope.launch {
            // A failed message fetch leaves the list empty, but markRead still runs and the unread
            // count is cleared locally.
            runCatching { repo.messages(chat.id) }
                .onSuccess { _messages.value = it }
            repo.markRead(chat.id)
            // Clear this chat's unread count in the in-memory chat list.
            _chats.value = _chats.value.map { row ->
                if (row.id == chat.id) row.copy(unread = 0) else row
            }
        }
        // Polling starts at once and replaces any loop for the previous chat; its first fetch
        // comes after a 5 s wait.
        startPolling(chat.id)
    }

    /**
     * Cancels polling and refreshes the chat list, so order and unread counts pick up activity
     * from while the chat was open.
     */
    fun closeChat() {
        _activeChat.value = null
        _messages.value = emptyList()
        pollJob?.cancel()
        refreshChats()
    }

    /**
     * Polls the backend every 5 s for the open chat's messages.  Runs only while
     * the chat is active and stops once the chat is closed or switched.
     */
    private fun startPolling(chatId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The active chat is checked before and after each 5 s wait, so switching or closing
            // the chat during the delay ends the loop without a fetch.
            while (isActive && _activeChat.value?.id == chatId) {
                delay(5_000)
                if (_activeChat.value?.id != chatId) break
                runCatching { repo.messages(chatId) }.onSuccess { fetched ->
                    val existingIds = _messages.value.associateBy { it.id }
                    val anyExtra = existingIds.values.filter { m ->
                        fetched.none { it.id == m.id }
                    }
                    // Keep local messages that the fetched list does not contain.
                    _messages.value = (fetched + anyExtra).sortedWith(CreatedAtComparator())
                }
            }
        }
    }

    // ---- Realtime glue ----
    /**
     * Reacts to incoming message rows from the realtime feed; the user's own
     * messages are ignored.
     */
    private fun onRealtimeInsert(m: Msg) {
        // Compared with myId at call time; while signed out, myId is null, so only messages with a
        // null sender are skipped.
        if (m.senderId == myId) return // skip own echo
        viewModelScope.launch {
            realtimeInsert(m)
        }
    }

    fun send(body: String, replyTo: String? = null) {
        val chat = _activeChat.value ?: return
        val me = myId ?: return
        // The body is trimmed, and an empty result is ignored.
        val clean = body.trim()
        if (clean.isEmpty()) return

        viewModelScope.launch {
            // sending is true for the whole request, and finally resets it after both success and
            // failure.
            _sending.value = true
            try {
                val msg = repo.send(chat.id, me, clean, replyTo)
                _messages.value = _messages.value + msg
                // Bump sidebar
                _chats.value = _chats.value.map { c ->
                    if (c.id == chat.id) c.copy(lastMessageAt = msg.createdAt ?: c.lastMessageAt)
                    else c
                }
            } catch (e: Exception) {
                _mediaError.value = friendlySend(e)
            } finally {
                _sending.value = false
            }
        }
    }

    /**
     * The message is upper-cased once, so every check is case-insensitive. Rules are checked top
     * to bottom, so a message containing both PROFILE and TIMEOUT maps to the account-creation
     * text. Anything unmatched shows the original message cut to 120 characters, or a generic text
     * when there is none.
     */
    private fun Exception.friendly(): String {
        val msg = (message ?: "").uppercase()
        return when {
            "INVALID LOGIN" in msg || "INVALID_GRANT" in msg || "INVALID CREDENTIALS" in msg -> "نام کاربری یا رمز اشتباه است"
            "USERNAME_TAKEN" in msg -> "این نام کاربری قبلاً گرفته شده"
            "EMAIL_TAKEN" in msg -> "این ایمیل قبلاً ثبت شده"
            "BAD_USERNAME" in msg -> "نام کاربری معتبر نیست"
            "BAD_NAME" in msg -> "اسمت را وارد کن"
            "BAD_PASSWORD" in msg -> "رمز عبور باید حداقل ۶ کاراکتر باشد"
            "TOKEN_FAILED" in msg || "CREATE_FAILED" in msg || "PROFILE" in msg || "DB" in msg -> "ساخت حساب ممکن نشد؛ کمی بعد تلاش کن"
            "FAILED TO CONNECT" in msg || "TIMEOUT" in msg || "UNABLE TO RESOLVE" in msg -> "اینترنت در دسترس نیست"
            else -> message?.take(120) ?: "خطای نامشخص"
        }
    }

    /**
     * Loading lasts until restore completes; NeedLogin means no session; Ready carries the
     * signed-in user.
     */
    sealed interface Boot {
        data object Loading : Boot
        data object NeedLogin : Boot
        data class Ready(val user: SupaUser) : Boot
    }

}
