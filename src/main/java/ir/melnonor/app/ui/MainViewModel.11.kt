package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.SupaUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val repo = ChatRepo()

    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())

    private val _activeChat = MutableStateFlow<ChatRow?>(null)

    private val _messages = MutableStateFlow<List<Msg>>(emptyList())

    private var pollJob: Job? = null

    private val _sending = MutableStateFlow(false)
    private val _mediaError = MutableStateFlow<String?>(null)

    /**
     * Polls the backend every 5 s for the open chat's messages.  Runs only while
     * the chat is active and stops once the chat is closed or switched.
     */
    private fun startPolling(chatId: String) {
        // Only one poller runs at a time. Starting a new one stops the previous chat's loop.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive && _activeChat.value?.id == chatId) {
                delay(5_000)
                // The chat may have been closed or switched during the delay, so check again
                // before fetching. Otherwise this chat's messages would overwrite the new chat's
                // list.
                if (_activeChat.value?.id != chatId) break
                runCatching { repo.messages(chatId) }.onSuccess { fetched ->
                    val existingIds = _messages.value.associateBy { it.id }
                    // Fetched rows replace local rows with the same id. Local rows missing from
                    // the fetch, such as a just-sent message, are kept. Rows with a null createdAt
                    // sort first.
                    val anyExtra = existingIds.values.filter { m ->
                        fetched.none { it.id == m.id }
                    }
                    // Keep local messages that the fetched list does not contain.
                    _messages.value = (fetched + anyExtra).sortedBy { it.createdAt }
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
        // The sender already appends the returned message in send, so handling the echo too would
        // show it twice.
        if (m.senderId == myId) return // skip own echo
        viewModelScope.launch {
            realtimeInsert(m, this@MainViewModel)
        }
    }

    fun send(body: String, replyTo: String? = null) {
        val chat = _activeChat.value ?: return
        val me = myId ?: return
        val clean = body.trim()
        if (clean.isEmpty()) return

        viewModelScope.launch {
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
                // Runs on failure too, so the sending flag never stays stuck.
                _sending.value = false
            }
        }
    }

    private fun Exception.friendly(): String {
        // Uppercasing makes matching case-insensitive, and a null message matches nothing.
        // Branches are checked in order, so the broad "PROFILE"/"DB" substrings only apply after
        // the specific codes.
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

    sealed interface Boot {
        data object Loading : Boot
        data object NeedLogin : Boot
        data class Ready(val user: SupaUser) : Boot
    }

    companion object
}
