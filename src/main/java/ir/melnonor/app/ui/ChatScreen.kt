package ir.melnonor.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.Msg
import ir.melnonor.app.data.RoomMember
import ir.melnonor.app.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.time.OffsetDateTime

private val EMOJIS = listOf(
    "😀", "😂", "🥲", "😍", "😘", "😎", "🤔", "😴", "😢", "😡", "👍", "👎", "👏", "🙏", "💪", "🔥",
    "❤️", "💔", "🎉", "✨", "🌹", "☕", "✅", "❌",
)
private val STICKERS = listOf("😂", "😍", "😎", "🥳", "😭", "🤯", "👍", "🙏", "🔥", "❤️", "🎉", "🌹")
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

/**
 * صفحه‌ی گفتگو: پیام‌ها روی بک‌گراند، نوار نوشتن، و برگه‌های عمل روی پیام، اعضا و تنظیمات.
 */
@Composable
fun ChatScreen(vm: MainViewModel, wallpaperId: Int, onWallpaperChange: (Int) -> Unit,
               onOpenPeer: (ChatRow) -> Unit, onBack: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RitengerApp
    val scope = rememberCoroutineScope()
    val chatState = vm.activeChat.collectAsState()
    val chat = chatState.value ?: return
    val messages = vm.messages.collectAsState()
    val downloads = vm.downloads.collectAsState()
    val pending by vm.pending.collectAsState()
    val mediaError by vm.mediaError.collectAsState()
    val role by vm.activeRole.collectAsState()
    val members by vm.members.collectAsState()
    val chats by vm.chats.collectAsState()
    val myId = vm.myId ?: ""
    val room = chat.type != "private"
    val canManage = room && (role == "owner" || role == "admin")
    // در کانال فقط مالک و مدیران می‌توانند پیام بفرستند
    val canPost = chat.type != "channel" || canManage

    val draft = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Msg?>(null) }
    val forwarding = remember { mutableStateOf<Msg?>(null) }
    val picked = remember { mutableStateOf<RoomMember?>(null) }
    val viewerUrl = remember { mutableStateOf<String?>(null) }
    val viewerName = remember { mutableStateOf<String?>(null) }
    val showEmoji = remember { mutableStateOf(false) }
    var replyTo by remember { mutableStateOf<Msg?>(null) }
    var menu by remember { mutableStateOf(false) }
    var attach by remember { mutableStateOf(false) }
    var showMembers by remember { mutableStateOf(false) }
    var showRoom by remember { mutableStateOf(false) }
    var showWallpaper by remember { mutableStateOf(false) }
    var stickers by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) scrollToLatest(listState, messages) }
    LaunchedEffect(mediaError) { if (mediaError != null) { delay(3000); vm.clearMediaError() } }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val img = withContext(Dispatchers.IO, PreparedImageTask(ctx, uri))
            if (img != null) vm.sendImage(img.file, img.mime, img.w, img.h) else vm.showError("خواندن عکس ناموفق بود")
        }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { handlePickedFile(vm, ctx, uri) }
    }

    Box(Modifier.fillMaxSize().background(WallpaperFallback)) {
        wallpaperPainter(wallpaperId)?.let { Image(it, t("بک‌گراند چت"), Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Box(Modifier.fillMaxSize().background(p.bg0))
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // header
            Row(Modifier.fillMaxWidth().background(p.bg1).padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت") { onBack() }
                Spacer(Modifier.width(8.dp))
                Row(Modifier.weight(1f).tap(RoundedCornerShape(12.dp)) { onOpenPeer(chat) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(chat.avatarUrl ?: chat.peerAvatarUrl, chat.title, chat.id, 40.dp, app.supa.url)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        NameWithTicks(chat.title ?: "—", blue = chat.isVerified == true, gold = chat.isBusiness == true,
                            plan = chat.peerTier, fontSize = 15.sp, color = p.text)
                        val sub = when {
                            room -> role?.let { roleLabel(it) } ?: ""
                            isOnline(chat.peerLastSeen) -> t("آنلاین")
                            else -> fmtTime(chat.peerLastSeen)
                        }
                        if (sub.isNotBlank()) Text(sub, color = p.muted, fontSize = 12.sp, maxLines = 1)
                    }
                }
                CircleBtn(Icons.Filled.Wallpaper, t("تغییر بک‌گراند")) { showWallpaper = true }
                if (room) { Spacer(Modifier.width(6.dp)); CircleBtn(Icons.Filled.Group, t("اعضا")) { vm.loadMembers(chat.id); showMembers = true } }
                if (canManage) { Spacer(Modifier.width(6.dp)); CircleBtn(Icons.Filled.Settings, t("تنظیمات کانال")) { showRoom = true } }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                val items = messages.value
                val row = MessageItemContent(items, myId, app, vm, ctx, messages, chatState, downloads, selected, viewerUrl, viewerName)
                items(items.size, key = MessageKeyAt({ _, m -> (m as Msg).id }, items), contentType = MessageContentTypeAt(items)) { pos -> row(this, pos) }
            }
            pending?.let { pd ->
                Row(Modifier.fillMaxWidth().padding(8.dp).glass(p, 16.dp).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(if (pd.kind == "image") t("در حال ارسال تصویر…") else pd.name, color = p.text, fontSize = 13.sp, maxLines = 1)
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(progress = { pd.progress }, modifier = Modifier.fillMaxWidth(), color = p.accent)
                    }
                    Spacer(Modifier.width(10.dp))
                    Icon(Icons.Filled.Close, t("لغو"), Modifier.size(22.dp).tap(CircleShape) { vm.cancelPending() }, tint = p.muted)
                }
            }
            replyTo?.let { r ->
                Row(Modifier.fillMaxWidth().background(p.bg1).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.Reply, null, Modifier.size(20.dp), tint = p.accent)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(t("پاسخ"), color = p.accent, fontSize = 12.sp)
                        Text(msgPreview(r), color = p.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Icon(Icons.Filled.Close, t("لغو"), Modifier.size(20.dp).tap(CircleShape) { replyTo = null }, tint = p.muted)
                }
            }
            if (!canPost) {
                Box(Modifier.fillMaxWidth().background(p.bg1).padding(16.dp), contentAlignment = Alignment.Center) {
                    Text(t("فقط مدیران این کانال می‌توانند پیام بفرستند"), color = p.muted, fontSize = 13.sp)
                }
            } else {
                Row(Modifier.fillMaxWidth().background(p.bg1).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.EmojiEmotions, "ایموجی", Modifier.size(40.dp).tap(CircleShape) { showEmoji.value = !showEmoji.value }.padding(8.dp), tint = p.muted)
                    Box(Modifier.weight(1f).heightIn(min = 40.dp).background(p.field, RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart) {
                        if (draft.value.isEmpty()) Text(t("پیام…"), color = p.muted, fontSize = 15.sp)
                        BasicTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = p.text, fontSize = 15.sp), maxLines = 5)
                    }
                    if (draft.value.isBlank()) {
                        Icon(Icons.Filled.AttachFile, "پیوست", Modifier.size(40.dp).tap(CircleShape) { attach = true }.padding(8.dp), tint = p.muted)
                    } else {
                        Spacer(Modifier.width(6.dp))
                        Box(Modifier.size(40.dp).background(p.accent, CircleShape).tap(CircleShape) {
                            vm.send(draft.value, replyTo?.id); draft.value = ""; replyTo = null
                        }, contentAlignment = Alignment.Center) {
                            Icon(Icons.AutoMirrored.Filled.Send, "ارسال", Modifier.size(20.dp), tint = Color.White)
                        }
                    }
                }
                if (showEmoji.value) {
                    Column(Modifier.fillMaxWidth().height(260.dp).background(p.bg1)) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TabChip("ایموجی", !stickers) { stickers = false }
                            TabChip("استیکر", stickers) { stickers = true }
                        }
                        if (stickers) {
                            val cell = remember(vm) { ChatGridItem(STICKERS, vm, showEmoji) }
                            LazyVerticalGrid(GridCells.Adaptive(72.dp), Modifier.fillMaxSize()) {
                                items(STICKERS.size, key = ChatStickersIndexedKey({ it as String }, STICKERS), contentType = ChatItemContentType(ChatStickersNullContentType, STICKERS)) { i -> cell(this, i) }
                            }
                        } else {
                            LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.fillMaxSize()) {
                                val cell = ChatEmojiCell(EMOJIS, draft)
                                items(EMOJIS.size, key = ChatItemsIndexedKey({ it as String }, EMOJIS), contentType = ChatItemsContentType(ChatItemsNullContentType, EMOJIS)) { i -> cell(this, i) }
                            }
                        }
                    }
                }
            }
        }

        mediaError?.let { e ->
            Text(e, color = Color.White, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp)
                    .background(Color(0xE6191A1D), RoundedCornerShape(12.dp)).tap(RoundedCornerShape(12.dp)) { vm.clearMediaError() }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }

        if (attach) Sheet({ attach = false }) {
            SheetRow(Icons.Filled.Image, t("عکس")) { attach = false; pickImage.launch("image/*") }
            SheetRow(Icons.Filled.Description, t("فایل")) { attach = false; pickFile.launch("*/*") }
        }

        selected.value?.let { m ->
            Sheet({ selected.value = null }) {
                if (!m.deleted) Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    val react = ReactEmojiAction(vm, m)
                    QUICK_REACTIONS.forEach { e ->
                        Text(e, fontSize = 26.sp, modifier = Modifier.tap(CircleShape) { react(e); selected.value = null }.padding(6.dp))
                    }
                }
                if (canPost) SheetRow(Icons.AutoMirrored.Filled.Reply, t("پاسخ")) { replyTo = m; selected.value = null }
                if (!m.deleted) SheetRow(Icons.AutoMirrored.Filled.Shortcut, t("بازارسال")) { forwarding.value = m; selected.value = null }
                if (m.filePath != null) SheetRow(Icons.Filled.Download, t("ذخیره")) { vm.saveAttachment(ctx, m); selected.value = null }
                if (!m.deleted && m.senderId == myId) SheetRow(Icons.Filled.Delete, t("حذف"), p.danger) { vm.deleteMessage(m.id); selected.value = null }
            }
        }

        forwarding.value?.let { m ->
            Sheet({ forwarding.value = null }) {
                Text(t("بازارسال به…"), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(8.dp))
                val targets = chats
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(targets.size, key = ChatIndexedKey({ _, c -> (c as ChatRow).id }, targets), contentType = ChatIndexedContentType(targets)) { i ->
                        ChatIndexedItem(targets, vm, m, forwarding, app, p)(this, i)
                    }
                }
            }
        }

        if (showMembers) Sheet({ showMembers = false; picked.value = null }) {
            Text(t("اعضا") + " (" + faNum(members.size) + ")" + (role?.let { " · " + t("نقش من") + ": " + roleLabel(it) } ?: ""), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(8.dp))
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                val row = MembersItemContent(members, canManage, myId, picked, p)
                items(members.size, key = KeyOfItem({ it.userId }, members), contentType = ContentTypeOfItem(DefaultItemContentType, members)) { i -> row(this, i) }
            }
            picked.value?.let { m ->
                DividerLine(0.dp)
                Text(m.displayName ?: m.username ?: "کاربر", color = p.muted, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
                if (m.role == "member") SheetRow(Icons.Filled.Group, t("ارتقا به مدیر")) { vm.setMemberRole(chat.id, m.userId, "admin"); picked.value = null }
                if (m.role == "admin") SheetRow(Icons.Filled.Group, t("عضو کردن")) { vm.setMemberRole(chat.id, m.userId, "member"); picked.value = null }
                if (m.role != "owner") SheetRow(Icons.Filled.Delete, t("حذف از کانال"), p.danger) { vm.removeMember(chat.id, m.userId); picked.value = null }
            }
        }

        if (showRoom) Sheet({ showRoom = false }) {
            var title by remember { mutableStateOf(chat.title ?: "") }
            var bio by remember { mutableStateOf("") }
            var handle by remember { mutableStateOf("") }
            var isPublic by remember { mutableStateOf<Boolean?>(null) }
            Text(t("تنظیمات کانال"), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(8.dp))
            RoomField(t("نام کانال"), title) { title = it }
            RoomField(t("بیو"), bio) { bio = it }
            RoomField(t("آیدی عمومی (a-z0-9_)"), handle) { handle = it.lowercase() }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("کانال عمومی"), color = p.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(isPublic == true, { isPublic = it })
            }
            Box(Modifier.fillMaxWidth().padding(8.dp).height(46.dp).background(p.accent, RoundedCornerShape(14.dp)).tap(RoundedCornerShape(14.dp)) {
                vm.saveRoom(chat.id, title.ifBlank { null }, bio.ifBlank { null }, handle.ifBlank { null }, isPublic) { ok ->
                    if (ok) showRoom = false else vm.showError("ذخیره ناموفق بود")
                }
            }, contentAlignment = Alignment.Center) { Text(t("ذخیره"), color = Color.White, fontWeight = FontWeight.SemiBold) }
        }

        if (showWallpaper) Sheet({ showWallpaper = false }) {
            Text(t("بک‌گراند چت"), color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(8.dp))
            LazyVerticalGrid(GridCells.Adaptive(76.dp), Modifier.heightIn(max = 420.dp)) {
                items(WALLPAPERS.size) { i ->
                    val wp = WALLPAPERS[i]
                    Column(Modifier.padding(4.dp).tap(RoundedCornerShape(10.dp)) { onWallpaperChange(wp.key); showWallpaper = false },
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(68.dp, 96.dp).background(if (wp.res == 0) p.bg0 else WallpaperFallback, RoundedCornerShape(10.dp))) {
                            if (wp.res != 0) Image(painterResource(wp.res), wp.label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            if (wp.key == wallpaperId) Icon(Icons.Filled.Done, null, Modifier.align(Alignment.Center).size(28.dp), tint = Color.White)
                        }
                        Text(wp.label, color = p.text, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }

        viewerUrl.value?.let { u -> MediaViewer(u, viewerName.value) { viewerUrl.value = null; viewerName.value = null } }
    }
}

/** پیش‌نمایش یک‌خطی پیام برای نوار پاسخ و نقل‌قول. */
private fun msgPreview(m: Msg): String = when {
    m.deleted -> L.t("این پیام حذف شد")
    m.kind == "image" -> L.t("عکس")
    m.kind == "file" -> m.fileName ?: "فایل"
    else -> m.body ?: ""
}

@Composable
private fun TabChip(label: String, on: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    Text(t(label), color = if (on) Color.White else p.text, fontSize = 13.sp,
        modifier = Modifier.background(if (on) p.accent else p.field, RoundedCornerShape(14.dp))
            .tap(RoundedCornerShape(14.dp), onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp))
}

@Composable
private fun RoomField(label: String, value: String, onChange: (String) -> Unit) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(label, color = p.muted, fontSize = 12.sp)
        BasicTextField(value, onChange, Modifier.fillMaxWidth().background(p.field, RoundedCornerShape(12.dp)).padding(12.dp),
            textStyle = TextStyle(color = p.text, fontSize = 14.sp), singleLine = true)
    }
}

/** برگه‌ی پایین صفحه روی پرده‌ی تیره؛ لمس پرده می‌بندد. */
@Composable
private fun BoxScope.Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.4f)).tap(onClick = onDismiss))
    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(8.dp)
        .glass(p, 22.dp, 0.96f).pointerInput(Unit) { detectTapGestures { } }.padding(10.dp)) { content() }
}

@Composable
private fun SheetRow(icon: ImageVector, label: String, tint: Color? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().tap(RoundedCornerShape(12.dp), onClick = onClick).padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint ?: p.muted)
        Spacer(Modifier.width(14.dp))
        Text(label, color = tint ?: p.text, fontSize = 15.sp)
    }
}

private val LINK = Regex("""https?://\S+""")

/**
 * حباب پیام: نقل‌قول پاسخ، متن/استیکر/عکس/فایل، واکنش‌ها، ساعت و تیک خوانده‌شدن.
 * لمس = انتخاب (یا باز کردن لینک متن)، لمس طولانی = انتخاب.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TgBubble(
    msg: Msg, myId: String, base: String, peerReadAt: String?, replied: Msg?, showTail: Boolean, progress: Float?,
    onSelect: () -> Unit, onReact: (String) -> Unit, onLink: (String) -> Unit,
    onImage: (String, String?) -> Unit, onLast: () -> Unit,
) {
    val p = LocalPalette.current
    val mine = msg.senderId == myId
    val bg = if (mine) p.bubbleOut else p.bubbleIn
    val fg = if (mine) p.bubbleOutText else p.text
    val big = 18.dp
    val small = if (showTail) 4.dp else big
    val shape = if (mine) RoundedCornerShape(big, big, small, big) else RoundedCornerShape(big, big, big, small)
    val link = msg.body?.let { LINK.find(it)?.value }
    val sticker = msg.kind == "sticker" && !msg.deleted
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 1.dp, bottom = if (showTail) 5.dp else 1.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(Modifier.widthIn(max = 300.dp)
            .background(if (sticker) Color.Transparent else bg, shape)
            .combinedClickable(onClick = { if (link != null) onLink(link) else onSelect() }, onLongClick = onSelect)
            .padding(horizontal = 10.dp, vertical = 6.dp)) {
            if (!mine && msg.sender?.displayName != null && showTail) {
                Text(msg.sender.displayName, color = p.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            if (replied != null) {
                Row(Modifier.padding(bottom = 4.dp).background(fg.copy(alpha = 0.08f), RoundedCornerShape(6.dp)).padding(6.dp)) {
                    Box(Modifier.width(2.dp).height(30.dp).background(p.accent))
                    Spacer(Modifier.width(6.dp))
                    Column {
                        Text(replied.sender?.displayName ?: t("پاسخ"), color = p.accent, fontSize = 12.sp, maxLines = 1)
                        Text(msgPreview(replied), color = fg, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            val url = mediaUrl(msg.filePath, base)
            when {
                msg.deleted -> Text(t("این پیام حذف شد"), color = fg.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic)
                sticker -> Text(msg.body ?: "", fontSize = 64.sp)
                msg.kind == "image" && url != null -> AsyncImage(url, msg.fileName,
                    Modifier.widthIn(max = 260.dp).heightIn(max = 320.dp).background(Color.Black.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                        .tap(RoundedCornerShape(12.dp)) { onImage(url, msg.fileName) }, contentScale = ContentScale.Fit)
                msg.kind == "file" -> Row(Modifier.tap(RoundedCornerShape(10.dp), onClick = onLast).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(42.dp).background(p.accent, CircleShape), contentAlignment = Alignment.Center) {
                        if (progress != null) Text(faNum((progress * 100).toInt()) + "٪", color = Color.White, fontSize = 11.sp)
                        else Icon(Icons.Filled.Download, t("دانلود"), Modifier.size(22.dp), tint = Color.White)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(msg.fileName ?: "فایل", color = fg, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        msg.fileSize?.let { Text(faNum(it / 1024) + " KB", color = fg.copy(alpha = 0.6f), fontSize = 11.5.sp) }
                    }
                }
                else -> Text(msg.body ?: "", color = fg, fontSize = 15.sp)
            }
            val reactions = msg.reactions?.entries?.map { (e, v) ->
                e to ((v as? JsonArray)?.size ?: (v as? JsonPrimitive)?.intOrNull ?: 1)
            }?.filter { it.second > 0 }.orEmpty()
            if (reactions.isNotEmpty()) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                reactions.forEach { (e, n) ->
                    Text("$e ${faNum(n)}", color = fg, fontSize = 12.sp,
                        modifier = Modifier.background(fg.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                            .tap(RoundedCornerShape(10.dp)) { onReact(e) }.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(fmtTime(msg.createdAt), color = fg.copy(alpha = 0.6f), fontSize = 10.5.sp)
                if (mine) {
                    val read = isRead(msg.createdAt, peerReadAt)
                    Spacer(Modifier.width(3.dp))
                    Icon(if (read) Icons.Filled.DoneAll else Icons.Filled.Done, if (read) "خوانده شد" else "ارسال شد",
                        Modifier.size(14.dp), tint = if (read) p.tick else fg.copy(alpha = 0.6f))
                }
            }
        }
    }
}

/** خوانده شده وقتی زمان خواندن طرف مقابل به زمان پیام رسیده باشد. */
private fun isRead(createdAt: String?, peerReadAt: String?): Boolean = runCatching {
    !OffsetDateTime.parse(peerReadAt).isBefore(OffsetDateTime.parse(createdAt))
}.getOrDefault(false)
