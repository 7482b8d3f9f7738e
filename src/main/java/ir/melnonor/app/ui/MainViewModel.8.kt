package ir.melnonor.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.melnonor.app.data.ChatRepo
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.data.Post
import ir.melnonor.app.data.Profile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private lateinit var repo: ChatRepo

    private val _chats = MutableStateFlow<List<ChatRow>>(emptyList())

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    private val _uploading = MutableStateFlow(false)

    private val _me = MutableStateFlow(Profile())

    /** Uploads the optional image, then adds the post to the top of the feed. */
    fun addPost(file: File?, mime: String, text: String, done: (String?) -> Unit) {
        val uid = myId ?: return done("نشست منقضی شده")
        viewModelScope.launch {
            // Cleared in finally, so the upload flag resets even when upload or posting throws.
            _uploading.value = true
            try {
                // The image is uploaded before the post so its path can be stored with it.
                val path = if (file != null) repo.uploadImage(file, uid, mime) else null
                val p = repo.addPost(uid, text.ifBlank { null }, path)
                if (p != null) {
                    _posts.value = listOf(p) + _posts.value
                    done(null)
                } else done("ثبت پست ناموفق بود")
            } catch (e: Exception) {
                // Error text is cut to 120 characters, with a fixed message when there is none.
                done(e.message?.take(120) ?: "خطا در ثبت پست")
            } finally { _uploading.value = false }
        }
    }

    fun deletePost(id: String) {
        viewModelScope.launch {
            // The post is removed locally only when the repo confirms the delete.
            if (repo.deletePost(id)) _posts.value = _posts.value.filterNot { it.id == id }
        }
    }

    /** تنظیم شماره همراه. */
    fun setPhone(phone: String, done: (String?) -> Unit) {
        viewModelScope.launch {
            // On success the profile is reloaded, keeping the current one if that returns null.
            val p = repo.setPhone(phone)
            if (p == null) done("شماره ذخیره نشد — قالب درست: 09xxxxxxxxx")
            else { _me.value = repo.myState() ?: _me.value; done(null) }
        }
    }

    /** جستجوی کاربر. */
    fun searchUsers(q: String, done: (List<FoundUser>) -> Unit) {
        viewModelScope.launch { done(repo.searchUsers(q)) }
    }

    /** شروع گفتگوی خصوصی و باز کردن خودکار آن. */
    fun startDm(otherId: String, done: (String?) -> Unit) {
        viewModelScope.launch {
            val id = repo.openDm(otherId)
            if (id == null) { done("گفتگو باز نشد"); return@launch }
            // Reload the chat list first, or a newly created DM has no row yet and the lookup
            // below fails.
            refreshChats()
            val row = _chats.value.find { it.id == id }
            if (row != null) { openChat(row); done(null) }
            else done("گفتگو ساخته شد ولی در لیست نیست")
        }
    }


    fun saveProfile(displayName: String, bio: String, done: (String?) -> Unit) {
        val uid = myId
        if (uid == null) { done("نشست منقضی شده — دوباره وارد شو"); return }
        viewModelScope.launch {
            // A blank display name is sent as null, but bio is passed unchanged, even empty.
            val p = repo.updateProfile(uid, displayName.ifBlank { null }, bio)
            if (p == null) done("ذخیره نشد — دوباره تلاش کن")
            else { _me.value = repo.myState() ?: _me.value; done(null) }
        }
    }

}
