package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.Post
import ir.melnonor.app.data.Profile
import ir.melnonor.app.ui.theme.Palette
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun noOp0() = Unit
private fun noOp2() = Unit
private fun noOp4() = Unit
private fun noOp6() = Unit

private fun readTab10(state: MutableState<Int>): Int {
    return state.value
}

private fun writeTab11(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readQrShow14(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeQrShow15(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readSettings17(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSettings18(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readBio20(state: MutableState<String>): String {
    return state.value
}

private fun readEditing23(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeEditing24(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readBioSnapshot26(state: MutableState<String>): String {
    return state.value
}

// Copies the picked content into the cache directory; the file extension follows the MIME type.
private fun toCache(
    context: Context,
    uri: Uri,
): File? =
    runCatching {
        // A null MIME type is treated as JPEG, so such content is saved with a .jpg extension.
        val type = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Only "png" and "webp" are matched, by substring; every other type, including unknown
        // ones, gets "jpg".
        val ext = if (type.contains("png")) {
            "png"
        } else if (type.contains("webp")) {
            "webp"
        } else {
            "jpg"
        }
        // The millisecond timestamp gives each copy its own name in the cache directory, which the
        // system may clear when space runs low.
        val file = File(context.cacheDir, "up_${System.currentTimeMillis()}.$ext")
        // If the stream cannot be opened, nothing is copied but the File is still returned; any
        // exception instead makes the whole call return null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        file
    }.getOrNull()

private fun onAvatarPicked(
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    error: MutableState<String?>,
    uri: Uri?,
) {
    // The photo picker returns null when the user backs out, so a cancelled pick starts no upload.
    if (uri == null) return
    scope.launch { uploadAvatar(model, context, uri, error) }
}

private fun onPostPicked(
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    error: MutableState<String?>,
    uri: Uri?,
) {
    if (uri == null) return
    scope.launch { uploadPost(model, context, uri, error) }
}

private fun invokeAction37(action: () -> Unit) {
    action.invoke()
}

private fun enableFlag39(state: MutableState<Boolean>) {
    writeQrShow15(state, true)
}

private fun shareProfile(
    context: Context,
    link: String,
) {
    // Any failure to start the chooser, such as no app handling ACTION_SEND, is dropped silently
    // and the screen stays as it was.
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        // The chooser makes the user pick a target each time instead of reusing a default app.
        context.startActivity(Intent.createChooser(intent, "اشتراک پروفایل"))
    }
}

private fun toggleFlag45(state: MutableState<Boolean>) {
    // Reads and writes the same state, so each call flips the settings flag.
    writeSettings18(state, !readSettings17(state))
}

private fun launchImagePicker48(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // ImageOnly limits the picker to images, so the upload step only needs the image MIME cases.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun launchImagePicker54(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun invokeAction56(action: () -> Unit) {
    action.invoke()
}

private fun invokeAction58(action: () -> Unit) {
    action.invoke()
}

private fun invokeAction64(action: () -> Unit) {
    action.invoke()
}

private fun selectIndex69(
    index: Int,
    state: MutableState<Int>,
) {
    writeTab11(state, index)
}

private fun launchImagePicker74(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun resetAvatarDraft76(
    bioState: MutableState<String>,
    editingState: MutableState<Boolean>,
) {
    // The bio is cleared before editing is switched on, so the editor opens with empty text.
    writeText28(bioState, "")
    writeEditing24(editingState, true)
}

private fun deletePost80(
    model: MainViewModel,
    post: Post,
) {
    model.deletePost(post.id)
}

private fun logout86(model: MainViewModel) {
    model.logout()
}

private fun hideFlag91(state: MutableState<Boolean>) {
    writeQrShow15(state, false)
}

@Composable
private fun ProfileAvatarContent(
    app: RitengerApp,
    profile: State<Profile?>,
) {
    Avatar(
        readProfile8(profile)?.avatarUrl,
        readProfile8(profile)?.displayName,
        "me",
        41.dp,
        app.supa.url,
    )
}

@Composable
private fun profileCodeLabel(palette: Palette) {
    Text("کد پروفایل", color = palette.text)
}

@Composable
private fun profileInfo(
    palette: Palette,
    link: String,
    profile: State<Profile?>,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A missing profile or username shows a bare "@".
        Text("@${readProfile8(profile)?.username ?: ""}", color = palette.text, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(6.dp))
        Text(link, color = palette.muted, fontSize = 11.5.sp)
        Spacer(Modifier.height(10.dp))
        Text("این لینک در مرورگر پروفایل تو را نشان می\u200cدهد", color = palette.muted, fontSize = 11.sp)
    }
}

@Composable
private fun ProfileDismissButton(
    qrShow: MutableState<Boolean>,
    palette: Palette,
) {
    TextButton(onClick = { hideFlag93(qrShow) }) {
        dismissButtonContent95(palette, this)
    }
}

private fun hideFlag93(state: MutableState<Boolean>) {
    writeQrShow15(state, false)
}
