package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.AdRow
import ir.melnonor.app.data.AuthRepo
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.Profile
import ir.melnonor.app.realtime.RealtimeClient
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Fails with ClassCastException if the application class is not RitengerApp.
     */
    private val ctx = application as RitengerApp
    private val auth: AuthRepo = ctx.auth
    private val repo: ChatRepo = ctx.chatRepo
    private val realtime: RealtimeClient = ctx.realtime

    private val _boot = MutableStateFlow<Boot>(Boot.Loading)
    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())
    private val _activeChat = MutableStateFlow<ChatRow?>(null)
    private val _messages = MutableStateFlow<List<Msg>>(emptyList())
    private val _me = MutableStateFlow<Profile?>(null)
    private val _ad = MutableStateFlow<AdRow?>(null)
    private val _tier = MutableStateFlow<String?>(null)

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
        _me.value = runCatching { repo.myState() }.getOrNull()
        _tier.value = _me.value?.tier
        // تأیید خودکار خریدهای معلّق + همگام‌سازی خریدها
        ctx.billing.start(); flushReceipts(); syncOwnedPurchases()
        loadPosts()
        refreshChats()
        // توکن فقط برای کاربر واردشده فرستاده می‌شود؛ در غیر این صورت null
        val signedIn = auth.user?.id != null
        realtime.start(if (signedIn) ctx.supa.accessToken else null)
        realtime.setToken(ctx.supa.accessToken)
    }

    fun refreshChats() {
        viewModelScope.launch {
            // If the fetch fails, the previous chat list is kept.
            val list = runCatching { repo.myChats() }.getOrNull() ?: return@launch
            _chats.value = list.sortedWith(chatsComparator(this))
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
            // An empty list hides the ad. Returning here also keeps the modulo below from dividing
            // by zero.
            if (all.isEmpty()) { _ad.value = null; return@launch }
            val day = LocalDate.now().toString()
            // Picks the same ad for a user all day while the ad list is unchanged, since the key
            // is the user id (or "anon") plus the date. For example, with 3 ads and a hash of 7,
            // the index is 7 % 3 = 1. A negative hash is negated first, so the index stays
            // non-negative.
            val idx = (((myId ?: "anon") + ":" + day).hashCode().let { if (it < 0) -it else it }) % all.size
            _ad.value = all[idx]
        }
    }

    /** لمس تبلیغ: اگر عضو است باز شود، وگرنه اول join عمومی + باز کردن. */
    fun openAd(id: String) {
        viewModelScope.launch {
            val mine = _chats.value.firstOrNull { it.id == id }
            if (mine != null) { openChat(mine); return@launch }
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
            loadStoryRows(chats, this@MainViewModel)
        }
    }

    fun createRoom(type: String, title: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            val id = repo.createRoom(type, title)
            if (id != null) refreshChats()
            // Reports success as soon as an id comes back, without waiting for the chat list to
            // refresh.
            done(id != null)
        }
    }

    companion object
}
