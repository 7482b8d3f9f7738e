package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.Profile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepo(app)

    private val _me = MutableStateFlow<Profile?>(null)
    private val _messages = MutableStateFlow<List<Msg>>(emptyList())

    // وضعیت آپلود عکس پروفایل؛ در viewModelScope اجرا می‌شود تا با بسته شدن صفحه لغو نشود
    private val _uploading = MutableStateFlow(false)
    // state پنل مدیریت
    private val _adminStats = kotlinx.coroutines.flow.MutableStateFlow<kotlinx.serialization.json.JsonObject?>(null)
    val adminStats: StateFlow<kotlinx.serialization.json.JsonObject?> = _adminStats

      // --- آپلود عکس پروفایل: done(null) یعنی موفق، وگرنه متن خطا ---
      fun uploadAvatar(file: File, mime: String, done: (String?) -> Unit) {
        // Without a user id, done is called at once and no coroutine starts, so _uploading is
        // never set.
        val uid = getMyId()
        if (uid == null) {
          done("نشست منقضی شده — دوباره وارد شو")
          return
        }
        viewModelScope.launch {
          _uploading.value = true
          try {
            val url = repo.uploadImage(file, uid, mime)
            if (repo.updateAvatar(uid, url) == null) {
              done("عکس آپلود شد ولی در پروفایل ذخیره نشد")
              return@launch
            }
            // If myState() returns null, the current profile is kept rather than cleared, so a
            // failed refresh after a saved avatar never blanks the user.
            _me.value = repo.myState() ?: _me.value
            done(null)
          } catch (e: Exception) {
            // Server text is capped at 140 characters; a null message falls back to the generic
            // text.
            done(e.message?.take(140) ?: "آپلود عکس ناموفق بود")
          } finally {
            // Runs on the early return@launch and on exceptions too, so the uploading flag never
            // stays true.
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
          done(repo.broadcast(title, body))
        }
      }

      // --- واکنش به پیام ---
      fun react(msgId: String, emoji: String) {
        viewModelScope.launch {
          // A null result leaves the list untouched.
          val updated = repo.react(msgId, emoji) ?: return@launch
          _messages.value = _messages.value.map { if (it.id == msgId) it.copy(reactions = updated) else it }
        }
      }
  
      // --- فوروارد: بازارسال یک پیام به گفت‌وگوی دیگر ---
      fun forward(msgId: String, toChatId: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
          val ok = repo.forward(msgId, toChatId)
          // Chats are refreshed only on success, before done reports the result.
          if (ok) refreshChats()
          done(ok)
        }
      }
  
      // --- حذف پیام؛ فقط پس از تأیید repo علامت حذف می‌خورد ---
      fun deleteMessage(msgId: String) {
        viewModelScope.launch {
          val ok = repo.deleteMessage(msgId)
          if (ok) {
            // Only the local copy is changed: body and attachments are dropped, and the id is
            // kept.
            _messages.value = _messages.value.map {
              if (it.id == msgId) it.copy(deleted = true, body = null, attachments = null) else it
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
}
