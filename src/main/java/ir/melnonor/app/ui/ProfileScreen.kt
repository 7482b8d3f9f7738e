/*
 * Builds the signed-in user's own profile screen in Compose: a scrolling column with header
 * buttons, avatar, action buttons, an info card with inline bio editing, a posts/story tab switch
 * and a logout row, followed by dialogs drawn on top. ProfileScreen keeps all screen state in
 * remembered MutableState holders and passes those holders to small private helpers that read,
 * write or flip them, so a helper changes what the next recomposition shows rather than returning
 * a value. Profile, post list and upload flag come from MainViewModel flows collected as Compose
 * state, and user actions go back to the view model or out through the navigation callbacks.
 * Picked images arrive as nullable URIs and are handed to coroutines in the composition's scope,
 * with messages written to one shared note state. Each dialog shows only while its own flag or
 * selection is set.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import ir.melnonor.app.ui.theme.LocalPalette
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Tab index: 0 shows the posts grid and 1 the story section; ProfileScreen tests only for 0, so
 * any other value also shows the story section.
 */
private fun readTab(state: MutableState<Int>): Int {
    return state.value
}

private fun writeTab(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

/**
 * While true, ProfileScreen draws the profile-code dialog; showQr sets it and hideQr clears it.
 */
private fun readQrShow(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeQrShow(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * This flag drives the overflow menu dialog (ProfileMenuList), not the settings screen, which is
 * reached through the onSettings callback.
 */
private fun readSettings(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSettings(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The bio draft being typed, kept apart from the profile's saved bio until saveProfile succeeds.
 */
private fun readBio(state: MutableState<String>): String {
    return state.value
}

/**
 * While true, the info card swaps the bio line for a text field with save and cancel buttons.
 */
private fun readEditing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeEditing(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Bio value taken when editing starts; Save is enabled only while the draft differs from it, e.g.
 * snapshot "hi" and draft "hi" disables Save, typing "hi!" enables it.
 */
private fun readBioSnapshot(state: MutableState<String>): String {
    return state.value
}

// Copies the picked content into the cache directory; the file extension follows the MIME type.
private fun toCache(
    context: Context,
    uri: Uri,
): File? =
    runCatching {
        // getType may return null, in which case JPEG is assumed; e.g. "image/png" gives png,
        // "image/webp" gives webp, and "image/gif" or a null type gives jpg, since only png and
        // webp are matched.
        val type = context.contentResolver.getType(uri) ?: "image/jpeg"
        val ext = if (type.contains("png")) {
            "png"
        } else if (type.contains("webp")) {
            "webp"
        } else {
            "jpg"
        }
        // Name is the current time in milliseconds plus the chosen extension, placed in the app's
        // cache directory.
        val file = File(context.cacheDir, "up_${System.currentTimeMillis()}.$ext")
        // If openInputStream returns null, nothing is copied and the File is still returned
        // without being created; any exception inside runCatching makes the whole call return
        // null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        file
    }.getOrNull()

private fun onAvatarPicked(
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    error: MutableState<String>,
    uri: Uri?,
) {
    // The photo picker delivers null when the user closes it without choosing, so nothing is
    // launched.
    if (uri == null) return
    // Runs in the composition's coroutine scope, so the upload is cancelled if ProfileScreen
    // leaves composition; the note state is handed to the upload routine.
    scope.launch { avatarPickerUpload(model, context, uri, error) }
}

private fun onPostPicked(
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    error: MutableState<String>,
    uri: Uri?,
) {
    if (uri == null) return
    // Same flow as the avatar pick, but for a post image from the posts tab.
    scope.launch { postPickerUpload(model, context, uri, error) }
}

private fun invokeAction(action: () -> Unit) {
    action.invoke()
}

private fun showQr(state: MutableState<Boolean>) {
    writeQrShow(state, true)
}

/**
 * Sends the profile link as plain text through the system chooser.
 */
private fun shareProfile(
    context: Context,
    link: String,
) {
    // Any exception thrown while starting the chooser is dropped without feedback to the user.
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        context.startActivity(Intent.createChooser(intent, "اشتراک پروفایل"))
    }
}

/**
 * Called from the header's more button to open or close the menu dialog.
 */
private fun toggleSettings(state: MutableState<Boolean>) {
    writeSettings(state, !readSettings(state))
}

private fun launchImagePicker(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // ImageOnly limits the picker to images; the chosen URI comes back through the launcher's
    // callback.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun selectTab(
    index: Int,
    state: MutableState<Int>,
) {
    writeTab(state, index)
}

/**
 * Used when the saved bio is blank: the draft starts empty even if the saved bio was whitespace,
 * and editing turns on.
 */
private fun resetBioDraft(
    bioState: MutableState<String>,
    editingState: MutableState<Boolean>,
) {
    // With a saved bio of "  ", the snapshot stays "  " while the draft becomes "", so Save is
    // enabled at once.
    bioState.value = ""
    writeEditing(editingState, true)
}

private fun deletePost(
    model: MainViewModel,
    post: Post,
) {
    // Only the post id is sent to the view model; the list updates through vm.posts.
    model.deletePost(post.id)
}

private fun logout(model: MainViewModel) {
    model.logout()
}

private fun hideQr(state: MutableState<Boolean>) {
    writeQrShow(state, false)
}

@Composable
private fun ProfileAvatarContent(
    app: RitengerApp,
    profile: State<Profile?>,
) {
    // Smaller 41.dp avatar for the profile-code dialog; reading profile.value during composition
    // makes it follow changes to vm.me.
    Avatar(
        profile.value?.avatarUrl,
        profile.value?.displayName,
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
        // A missing username still renders the "@" alone.
        Text("@${profile.value?.username ?: ""}", color = palette.text, fontWeight = FontWeight.Bold, fontSize = 18.sp)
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
    // Clears the shared flag, which removes the dialog on the next recomposition.
    TextButton(onClick = { hideQr(qrShow) }) {
        Text("بستن", color = palette.muted)
    }
}

// Profile menu shown in a dialog; every entry closes the dialog before acting.
@Composable
private fun ProfileMenuList(
    shareLink: String,
    context: Context,
    palette: Palette,
    onEditProfile: () -> Unit,
    onSettings: () -> Unit,
    showEdit: MutableState<Boolean>,
) {
    // Tapping outside clears the same flag ProfileScreen checks, closing the menu without an
    // action.
    Dialog(onDismissRequest = { showEdit.value = false }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Tg.surface(palette), RoundedCornerShape(20.dp))
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ProfileMenu(Icons.Filled.Edit, "ویرایش پروفایل") {
                showEdit.value = false
                onEditProfile()
            }
            ProfileMenu(Icons.Filled.Share, "اشتراک لینک پروفایل") {
                showEdit.value = false
                // Same plain-text share as shareProfile, but started directly from the menu entry.
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareLink)
                }
                // A null chooser title lets the system use its default title.
                context.startActivity(Intent.createChooser(send, null))
            }
            ProfileMenu(Icons.Filled.Settings, "تنظیمات") {
                showEdit.value = false
                onSettings()
            }
            // The language entry has no callback of its own and opens the same settings
            // destination as the entry above.
            ProfileMenu(Icons.Filled.Language, "زبان") {
                showEdit.value = false
                onSettings()
            }
        }
    }
}

// Text post composer: publishes the trimmed text and reports the result message.
@Composable
private fun NewPostSheetContent(
    vm: MainViewModel,
    palette: Palette,
    postText: MutableState<String>,
    postResult: MutableState<String>,
    sheetOpen: MutableState<Boolean>,
) {
    // postText keeps its value after publishing or cancelling, so reopening the composer shows the
    // last text.
    AlertDialog(
        onDismissRequest = { sheetOpen.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    if (postText.value.isNotBlank()) {
                        // Blank text does nothing and the dialog stays open; otherwise the text is
                        // trimmed, e.g. "  hi \n" becomes "hi", and a null result from the
                        // callback shows the success message while a non-null one is shown as is.
                        vm.addPost(null, "", postText.value.trim()) { result ->
                            postResult.value = result ?: "پست منتشر شد"
                        }
                        // Closes right away without waiting for the addPost callback, which writes
                        // its message later.
                        sheetOpen.value = false
                    }
                },
            ) {
                Text("انتشار", color = palette.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = { sheetOpen.value = false }) {
                Text("لغو", color = palette.muted)
            }
        },
        title = { Text("پست متنی", color = palette.text) },
        text = {
            OutlinedTextField(
                value = postText.value,
                onValueChange = { postText.value = it },
                placeholder = { Text("چی می‌خواهی بگویی؟", color = palette.faint) },
                minLines = 3,
            )
        },
    )
}

// Closes the menu, then runs the given action.
private fun dismissThenRun(function: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    function.invoke()
}

// Closes the menu and opens the system share sheet with the profile text; failures are ignored.
private fun shareProfile(scope: ColumnScope, state: MutableState<Boolean>, context: Context, s: String) {
 state.value = false; runCatching { val send= Intent(Intent.ACTION_SEND).apply { type="text/plain"; putExtra(Intent.EXTRA_TEXT, s) }
 context.startActivity(Intent.createChooser(send,"اشتراک پروفایل")) }
}

/**
 * Pill button: 42.dp high with a 21.dp corner radius, half the height, so the ends are fully
 * round; icon and label are always white, and the caller's modifier comes first so a Row weight
 * applies.
 */
@Composable
private fun Btn(text: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) { Row(modifier .height(42.dp) .background(color, RoundedCornerShape(21.dp)) .tap(RoundedCornerShape(21.dp)) { onClick() }, verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Center){ Icon(icon,null,tint= Color.White,modifier=Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(t(text),color= Color.White,fontWeight=FontWeight(600),fontSize=13.sp) } }

/**
 * Shows the image when mediaUrl returns a URL for post.imagePath, otherwise a text tile of at most
 * four lines ending in an ellipsis (null text shows nothing); it fills its parent, so the caller's
 * box sets its shape.
 */
@Composable
private fun PostTile(post: Post, s: String, onClick: () -> Unit) { val p=LocalPalette.current; val url= mediaUrl(post.imagePath,s); Box(Modifier .fillMaxSize() .background(Tg.surface2(p), RoundedCornerShape(10.dp)) .tap(RoundedCornerShape(10.dp)){onClick()}){ if(url!=null) AsyncImage(url, post.text, contentScale=ContentScale.Crop, modifier=Modifier.fillMaxSize()) else Box(modifier = Modifier.fillMaxSize().background(p.accentSoft).padding(8.dp), contentAlignment = Alignment.Center) { Text(post.text?:"",fontSize=11.sp,color=p.text,maxLines=4,overflow=TextOverflow.Ellipsis) } } }

/**
 * Number on top, label below, both centred; the count goes through faNum before display.
 */
@Composable
fun Stat(n: Int, label: String) { val p=LocalPalette.current; Column(horizontalAlignment=Alignment.CenterHorizontally){ Text(faNum(n),fontWeight=FontWeight(900),fontSize=15.sp,color=p.text); Text(label,fontSize=11.sp,color=p.muted) } }

@Composable
fun Loading() { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment=Alignment.Center){ CircularProgressIndicator(strokeWidth=2.dp,modifier=Modifier.size(24.dp)) } }

/**
 * Message color is a fixed grey rather than a palette color.
 */
@Composable
fun Empty(text: String) { val p=LocalPalette.current; Box(Modifier.fillMaxWidth().padding(28.dp),contentAlignment=Alignment.Center){ Text(text,color=Color(0xFF999999),fontSize=13.sp) } }

@Composable
private fun ProfileMenu(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // tap comes before padding, so the padded area is part of the tappable row.
    Row(Modifier.fillMaxWidth().tap { onClick() }.padding(horizontal = 18.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(icon, null, Modifier.size(19.dp), p.text); Spacer(Modifier.width(14.dp))
        Text(label, color = p.text, fontSize = 14.5.sp)
    }
}

/**
 * Value is drawn above its smaller, muted label.
 */
@Composable private fun InfoLine(label: String, value: String) {
    val p = LocalPalette.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, color = p.text, fontSize = 14.5.sp)
        Text(label, color = p.muted, fontSize = 11.5.sp)
    }
}

/** پروفایل من: عکس، مشخصات و بیو، کد پروفایل، پست‌ها و خروج از حساب. */
@Composable
fun ProfileScreen(vm: MainViewModel, onSettings: () -> Unit, onEdit: () -> Unit, onNewStory: () -> Unit, onChats: () -> Unit) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // The cast requires the application class to be RitengerApp, otherwise it throws
    // ClassCastException.
    val app = context.applicationContext as RitengerApp
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than a delegated value so dialog helpers can read the latest
    // profile themselves.
    val profile = vm.me.collectAsState()
    val posts by vm.posts.collectAsState()
    val uploading by vm.uploading.collectAsState()
    // remember keeps these across recompositions only; they reset when the screen leaves
    // composition or the activity is recreated.
    val tab = remember { mutableStateOf(0) }
    val qrShow = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(false) }
    val bio = remember { mutableStateOf("") }
    val bioSnapshot = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    // One message line shared by image uploads, bio saves and text posts, so the newest message
    // replaces the last.
    val note = remember { mutableStateOf("") }
    val postText = remember { mutableStateOf("") }
    val sheetOpen = remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Post?>(null) }
    val me = profile.value
    // Built from the username; with no username loaded the link ends in a bare "@".
    val link = "https://app.example/@${me?.username ?: ""}"
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onAvatarPicked(scope, vm, context, note, uri)
    }
    val postPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onPostPicked(scope, vm, context, note, uri)
    }
    // Keyed on Unit, so posts load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadPosts() }

    Column(Modifier.fillMaxSize().background(palette.bg1).statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, t("گفتگوها")) { invokeAction(onChats) }
            Spacer(Modifier.width(12.dp))
            Text(t("پروفایل"), color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            CircleBtn(Icons.Filled.Settings, t("تنظیمات")) { invokeAction(onSettings) }
            Spacer(Modifier.width(8.dp))
            CircleBtn(Icons.Filled.MoreVert, t("ویرایش پروفایل")) { toggleSettings(settings) }
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // RoundedCornerShape(50) means 50 percent corners, a circle, so the tap feedback
            // matches the round avatar.
            Box(Modifier.tap(RoundedCornerShape(50)) { launchImagePicker(avatarPicker) }) {
                Avatar(me?.avatarUrl, me?.displayName, "me", 96.dp, app.supa.url)
            }
            Spacer(Modifier.height(10.dp))
            NameWithTicks(me?.displayName, blue = me?.isVerified == true, plan = me?.tier, fontSize = 20.sp, color = palette.text)
            me?.username?.let { Text("@$it", color = palette.muted, fontSize = 13.sp) }
            Spacer(Modifier.height(10.dp))
            // Post count comes from the size of the loaded list.
            Stat(posts.size, t("پست‌ها"))
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("تنظیم عکس", Icons.Filled.AddAPhoto, palette.accent, Modifier.weight(1f)) { launchImagePicker(avatarPicker) }
            Btn("ویرایش", Icons.Filled.Edit, palette.accent, Modifier.weight(1f)) { invokeAction(onEdit) }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("اشتراک", Icons.Filled.Share, Tg.purple, Modifier.weight(1f)) { shareProfile(context, link) }
            Btn("کد پروفایل", Icons.Filled.QrCode, Tg.purple, Modifier.weight(1f)) { showQr(qrShow) }
        }
        if (note.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(note.value, color = palette.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))
        Column(Modifier.fillMaxWidth().background(Tg.surface(palette), RoundedCornerShape(16.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            me?.username?.let { InfoLine(t("نام کاربری"), "@$it") }
            me?.phone?.takeIf { it.isNotBlank() }?.let { InfoLine(t("شماره موبایل"), it) }
            me?.tier?.let { InfoLine(t("پلن"), it.uppercase()) }
            if (readEditing(editing)) {
                OutlinedTextField(readBio(bio), { bio.value = it }, label = { Text(t("بیو")) }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = {
                            vm.saveProfile(me?.displayName ?: "", readBio(bio)) { err ->
                                note.value = err ?: "ذخیره شد"
                                if (err == null) writeEditing(editing, false)
                            }
                        },
                        enabled = readBio(bio) != readBioSnapshot(bioSnapshot),
                    ) { Text(t("ذخیره"), color = palette.accent) }
                    // Cancel only leaves edit mode; the draft is overwritten the next time editing
                    // starts.
                    TextButton(onClick = { writeEditing(editing, false) }) { Text(t("لغو"), color = palette.muted) }
                }
            } else {
                Box(Modifier.fillMaxWidth().tap {
                    // Starting an edit: a saved bio "Hello" becomes both snapshot and draft, so
                    // Save stays disabled until the text changes.
                    val current = me?.bio ?: ""
                    bioSnapshot.value = current
                    if (current.isBlank()) resetBioDraft(bio, editing)
                    else { bio.value = current; writeEditing(editing, true) }
                }) { InfoLine(t("بیو"), me?.bio?.takeIf { it.isNotBlank() } ?: "—") }
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair holds the tab index compared with the tab state and its label.
            for ((i, label) in listOf(0 to "پست‌ها", 1 to "استوری من")) {
                val on = readTab(tab) == i
                Box(
                    Modifier.weight(1f).background(if (on) palette.accent else palette.bg3, RoundedCornerShape(12.dp))
                        .tap(RoundedCornerShape(12.dp)) { selectTab(i, tab) }.padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(t(label), color = if (on) Color.White else palette.text, fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(10.dp))
        if (readTab(tab) == 0) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Btn("عکس", Icons.Filled.Image, palette.accent, Modifier.weight(1f)) { launchImagePicker(postPicker) }
                Btn("متن", Icons.Filled.TextFields, palette.accent, Modifier.weight(1f)) { sheetOpen.value = true }
            }
            Spacer(Modifier.height(10.dp))
            // The spinner sits above the grid while an upload runs; the grid stays visible.
            if (uploading) Loading()
            if (posts.isEmpty()) Empty(t("هنوز پستی منتشر نشده"))
            // Three tiles per row: 7 posts give rows of 3, 3 and 1, and the last row gets two
            // spacers from repeat so its tile keeps one-third width.
            for (row in posts.chunked(3)) {
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a tile selects the post, which opens the preview dialog below.
                    for (post in row) Box(Modifier.weight(1f).aspectRatio(1f)) { PostTile(post, app.supa.url) { selected = post } }
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        } else {
            // Story count comes from the profile; a null or 0 count shows only the section label.
            val count = me?.storyPosts ?: 0
            Text(if (count > 0) "${faNum(count)} ${t("استوری فعال")}" else t("استوری من"), color = palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Btn("استوری جدید", Icons.Filled.Add, palette.accent, Modifier.fillMaxWidth()) { invokeAction(onNewStory) }
        }
        Spacer(Modifier.height(18.dp))
        // Logs out on tap with no confirmation step.
        Row(Modifier.fillMaxWidth().tap(RoundedCornerShape(12.dp)) { logout(vm) }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(20.dp), tint = palette.danger)
            Spacer(Modifier.width(12.dp))
            Text(t("خروج از حساب"), color = palette.danger, fontSize = 14.5.sp)
        }
        // Bottom space of navBarSpace keeps the last row clear of anything drawn over the screen's
        // lower edge.
        Spacer(Modifier.height(navBarSpace))
    }

    // Dialogs are composed after the scrolling column, so they appear above it and don't scroll
    // with it.
    if (readSettings(settings)) ProfileMenuList(link, context, palette, onEdit, onSettings, settings)
    if (sheetOpen.value) NewPostSheetContent(vm, palette, postText, note, sheetOpen)
    // Preview dialog for the selected post; delete calls the view model and clears the selection
    // at once without waiting for a result.
    selected?.let { post ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton(onClick = { deletePost(vm, post); selected = null }) { Text(t("حذف"), color = palette.danger) } },
            dismissButton = { TextButton(onClick = { selected = null }) { Text(t("بستن"), color = palette.muted) } },
            text = { Box(Modifier.fillMaxWidth().aspectRatio(1f)) { PostTile(post, app.supa.url) {} } },
        )
    }
    // The profile-code dialog shows the small avatar and the same link used for sharing, and
    // closes through its button or an outside tap.
    if (readQrShow(qrShow)) {
        AlertDialog(
            onDismissRequest = { hideQr(qrShow) },
            confirmButton = { ProfileDismissButton(qrShow, palette) },
            title = { profileCodeLabel(palette) },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    ProfileAvatarContent(app, profile)
                    Spacer(Modifier.height(10.dp))
                    profileInfo(palette, link, profile)
                }
            },
        )
    }
}
