package ir.melnonor.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.ui.theme.LocalPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ساخت گروه یا کانال: ردیف بالا (بستن ↔ ساخت)، بعد عکس، نام، توضیحات،
 *  عمومی/خصوصی، و در آخر افزودن اعضا. */
@Composable
fun CreateRoomScreen(model: MainViewModel, kind: String, onClose: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val app = ctx.applicationContext as RitengerApp
    val chats by model.chats.collectAsState()
    val scope = rememberCoroutineScope()
    // Only the exact string "channel" counts as a channel. Any other kind gets the group labels,
    // while kind itself is passed to createRoom unchanged.
    val isChannel = kind == "channel"

    var title by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var public by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    // selected holds chat ids as a set, so toggling cannot add the same member twice. The order of
    // the list sent to createRoom follows the set's order.
    var selected by remember { mutableStateOf(emptySet<Long>()) }
    var image by remember { mutableStateOf<PreparedImage?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Accepts only lowercase Latin letters, digits and underscore, 4 to 20 characters long. For
    // example, "ab_1" passes, "abc" is too short and "Abcd" fails on the capital. It is recomputed
    // on every recomposition.
    val validName = Regex("^[a-z0-9_]{4,20}$").matches(username)
    // Saving needs a non-blank trimmed title and no request in flight. The username must be valid
    // only when the room is public, so a private room saves whatever the hidden field holds.
    val canSave = title.trim().isNotEmpty() && !busy && (!public || validName)

    fun save() {
        // busy also disables both save buttons through canSave, so a second tap cannot start a
        // second createRoom before the callback runs.
        busy = true
        err = null
        // A username typed while public stays in state after the switch is turned off, but it is
        // sent as null unless public is on.
        model.createRoom(
            kind = kind,
            title = title.trim(),
            about = about.trim(),
            username = username.takeIf { public },
            members = selected.toList(),
            image = image,
        ) { error ->
            busy = false
            // busy is cleared before either branch. On success the screen closes; on failure it
            // stays open with the message and every field kept, so the user can retry.
            if (error == null) onClose() else err = error
        }
    }

    // uri is null when the picker is cancelled. In that case nothing changes and any earlier image
    // stays selected.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                // prepareImage runs on the IO dispatcher so reading the picked file stays off the
                // main thread. A null result and a thrown exception both end up as text in err.
                val img = withContext(Dispatchers.IO) { prepareImage(ctx, uri) }
                // A successful pick clears any earlier error, including one left by a failed save.
                if (img != null) { image = img; err = null }
                else err = "تصویر خوانده نشد"
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                err = e.message ?: "خطا در انتخاب تصویر"
            }
        }
    }

    // Only private chats are offered as members, and their chatId is what gets sent. The filter
    // reruns only when the chats list changes.
    val contacts = remember(chats) { chats.filter { it.type == "private" } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg1),
    ) {
        // imePadding keeps the lower fields and the bottom button above the keyboard, and
        // statusBarsPadding keeps the top row clear of the status bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding(),
        ) {
            // ── بالا: ✕ ……… عنوان ……… ✔ (روی لبه‌های مخالف) ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleBtn(Icons.Filled.Close, "بستن", onClick = { onClose() })
                // The two equal-weight spacers split the free space evenly on both sides of the
                // title, pushing close and save to opposite edges.
                Spacer(Modifier.weight(1f))
                Text(
                    if (isChannel) "کانال جدید" else "گروه جدید",
                    color = p.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // دکمهٔ ساخت
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (canSave) p.accent else p.accent.copy(alpha = 0.35f),
                            CircleShape,
                        )
                        .tap(shape = CircleShape, enabled = canSave, onClick = ::save),
                    contentAlignment = Alignment.Center,
                ) {
                    // While a request is running, the check icon is swapped for a spinner of the
                    // same circle size.
                    if (busy) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Check, "ساخت",
                        modifier = Modifier.size(21.dp), tint = Color.White)
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 14.dp, end = 14.dp, bottom = 30.dp),
            ) {
                Spacer(Modifier.height(10.dp))

                // ── عکس ──
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tapping the avatar opens the system picker for any image type, and a new
                    // pick replaces the previous image.
                    Box(
                        modifier = Modifier
                            .size(84.dp)
                            .tap(CircleShape) { pick.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Copying the delegated state into a local val lets the null check
                        // smart-cast it.
                        val img = image
                        if (img != null) {
                            AsyncImage(
                                model = img.file, contentDescription = null,
                                modifier = Modifier.size(84.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(84.dp)
                                    .background(p.accent.copy(alpha = 0.14f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Filled.CameraAlt, "عکس",
                                    modifier = Modifier.size(28.dp), tint = p.accent)
                            }
                        }
                        // نشان «+»
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .size(26.dp)
                                .background(p.accent, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Add, null, modifier = Modifier.size(15.dp), tint = Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))

                // ── نام ──
                FieldBox(
                    label = "نام " + if (isChannel) "کانال" else "گروه",
                    value = title,
                    minHeight = 40,
                ) { title = it }
                Spacer(Modifier.height(10.dp))

                // ── توضیحات (اختیاری) ──
                FieldBox(
                    label = "توضیحات (اختیاری)",
                    value = about,
                    minHeight = 60,
                    singleLine = false,
                ) { about = it }
                Spacer(Modifier.height(16.dp))

                // ── سوییچ عمومی/خصوصی ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Tg.surface(p), RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("عمومی", color = p.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "با لینک یا نام کاربری قابل پیدا شدن باشد",
                            color = p.muted, fontSize = 11.5.sp,
                        )
                    }
                    Switch(
                        checked = public,
                        onCheckedChange = { public = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = p.accent,
                        ),
                    )
                }

                // ── نام کاربری عمومی ──
                if (public) {
                    // Hiding this row does not clear username, so switching public back on
                    // restores what was typed.
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Tg.surface(p), RoundedCornerShape(16.dp))
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("@", color = p.muted, fontSize = 16.sp)
                        Spacer(Modifier.width(6.dp))
                        BasicTextField(
                            value = username,
                            onValueChange = { username = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = p.text, fontSize = 15.sp),
                            cursorBrush = SolidColor(p.accent),
                            singleLine = true,
                        )
                        // The hint turns green and changes its wording once the username matches
                        // the same rule that canSave checks.
                        Text(
                            if (validName) "لینک عمومی" else "۴ تا ۲۰ حرف لاتین",
                            color = if (validName) Tg.green else p.danger,
                            fontSize = 10.5.sp,
                        )
                    }
                }

                // ── افزودن اعضا ──
                Spacer(Modifier.height(18.dp))
                // Neither groups nor channels require members, because canSave ignores selected.
                // Only the label differs.
                Text(
                    if (isChannel) "افزودن اعضا (اختیاری)" else "افزودن اعضا",
                    color = p.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
                // With no private chats the list is replaced by a hint, and a room can still be
                // created with no members.
                if (contacts.isEmpty()) {
                    Text(
                        "هنوز مخاطبی نداری — بعداً از داخل گروه اضافه کن",
                        modifier = Modifier.padding(start = 4.dp),
                        color = p.faint, fontSize = 11.5.sp,
                    )
                } else {
                    // The 320dp height cap gives the nested LazyColumn a bounded height. Compose
                    // throws when a lazy list is measured with unlimited height inside a
                    // verticalScroll parent, so removing this cap breaks the screen.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .background(Tg.surface(p), RoundedCornerShape(16.dp)),
                    ) {
                        LazyColumn {
                            items(contacts) { row ->
                                val sel = row.chatId in selected
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .tap(RoundedCornerShape(12.dp), true) {
                                            // Tapping a row toggles its chatId. sel was read when
                                            // the row composed, and selected is replaced rather
                                            // than mutated so the state change is observed.
                                            selected = if (sel) selected - row.chatId else selected + row.chatId
                                        }
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(20.dp)
                                            .background(
                                                if (sel) p.accent.copy(alpha = 0.22f) else p.bubbleOut,
                                                RoundedCornerShape(10.dp),
                                            )
                                            .then(
                                                if (sel) Modifier.border(1.5.dp, p.accent, RoundedCornerShape(10.dp))
                                                else Modifier,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (sel) Icon(Icons.Filled.Check, null,
                                            modifier = Modifier.size(14.dp), tint = p.accent)
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    Text(
                                        row.title,
                                        color = p.text, fontSize = 13.5.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }
                }

                // The latest error from either picking or saving is shown here, above the bottom
                // button.
                err?.let { msg ->
                    Spacer(Modifier.height(10.dp))
                    Text(msg, color = p.danger, fontSize = 12.sp)
                }

                // دکمهٔ پهن پایین
                Spacer(Modifier.height(18.dp))
                // This button uses the same canSave and save as the check in the top row, so both
                // are enabled and disabled together.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .background(
                            if (canSave) p.accent else p.accent.copy(alpha = 0.35f),
                            RoundedCornerShape(16.dp),
                        )
                        .tap(RoundedCornerShape(16.dp), canSave, ::save),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (isChannel) Icons.Filled.Campaign else Icons.Filled.Groups,
                        null, modifier = Modifier.size(18.dp), tint = Color.White,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (isChannel) "ساخت کانال" else "ساخت گروه",
                        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}
