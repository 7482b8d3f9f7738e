/*
 * Builds the Compose screens for creating a group or channel and for finding a contact, plus small
 * helpers they share. In the create screens, typed values, the chosen image and the picked member
 * ids live in remembered state. A save reads all of them and calls createRoomFull on the view
 * model; its callback closes the screen on a null result or shows the returned text. The
 * add-contact screen keeps its query, results, busy flag and error in MutableState objects, so the
 * same objects can be handed to addContactListContent, which turns them into LazyColumn items. A
 * query change restarts a debounced effect that calls searchUsers and writes the filtered list
 * back into that state, while FieldBox is the labelled, length-capped text field both create
 * screens use.
 */
package ir.melnonor.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.Shape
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
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.LocalPalette
import ir.melnonor.app.ui.theme.Palette
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ساخت گروه یا کانال: ردیف بالا (بستن ↔ ساخت)، بعد عکس، نام، توضیحات،
 *  عمومی/خصوصی، و در آخر افزودن اعضا. */
@Composable
fun CreateRoomScreen(model: MainViewModel, kind: String, onClose: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // The cast throws ClassCastException if the application object is not a RitengerApp, so this
    // screen assumes that application class.
    val app = ctx.applicationContext as RitengerApp
    val chats by model.chats.collectAsState()
    val scope = rememberCoroutineScope()
    // Any kind other than exactly "channel" gets the group labels and icon, while kind itself is
    // passed unchanged as the room type.
    val isChannel = kind == "channel"

    var title by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var public by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    // selected holds user ids as a set, so toggling cannot add the same member twice. The order of
    // the list sent to createRoomFull follows the set's order.
    val members = remember { mutableStateOf(emptySet<String>()) }
    // Delegating to the same MutableState that CreateRoomMemberToggle receives means a toggle
    // written through members is what selected reads on the next recomposition.
    var selected by members
    // Holds the picked and prepared image; its file and mime are what createRoomFull receives, and
    // null means the room is created without an avatar.
    var image by remember { mutableStateOf<PreparedImage?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Set before the request and cleared in its callback; because canSave requires !busy, both
    // create buttons stay disabled while a request is pending, so one tap cannot start two
    // requests.
    var busy by remember { mutableStateOf(false) }

    // Accepts 4 to 20 characters from lowercase Latin letters, digits and underscore: "ab_1"
    // matches, "abc" is too short, and "Ab12" fails on the capital letter.
    val validName = Regex("^[a-z0-9_]{4,20}$").matches(username)
    // Example: a title of only spaces trims to empty and blocks saving; with public on, username
    // "abc" blocks saving too; with public off, any username is ignored.
    val canSave = title.trim().isNotEmpty() && !busy && (!public || validName)

    // Reads every field at tap time, so whatever is on screen when the button is pressed is what
    // gets sent; the error is cleared first so an old message does not sit beside the spinner.
    fun save() {
        busy = true
        err = null
        // A username typed while public stays in state after the switch is turned off, but it is
        // not used unless public is on.
        model.createRoomFull(
            type = kind,
            title = title.trim(),
            bio = about.trim(),
            handle = username,
            isPublic = public,
            members = selected.toList(),
            avatar = image?.file,
            mime = image?.mime ?: "image/jpeg",
        ) { error ->
            busy = false
            // A null error means success and the screen is closed; any other value is shown under
            // the member list and the form keeps its contents for another try.
            if (error == null) onClose() else err = error
        }
    }

    // GetContent hands back null when the picker is dismissed, in which case nothing changes and
    // an earlier image stays.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                // prepareImage runs on the IO dispatcher; the result is applied back in the
                // composition's coroutine scope, where state writes are made.
                val img = withContext(Dispatchers.IO) { prepareImage(ctx, uri) }
                // A successful pick also clears any earlier error, while a null result leaves the
                // previous image in place and shows the read failure.
                if (img != null) { image = img; err = null }
                else err = "تصویر خوانده نشد"
            } catch (e: Exception) {
                // Any exception from preparing the image becomes the on-screen error, with a fixed
                // fallback when the exception has no message.
                err = e.message ?: "خطا در انتخاب تصویر"
            }
        }
    }

    // Only private chats are offered as members, and their peerId is what gets sent. The filter
    // reruns only when the chats list changes.
    val contacts = remember(chats) { chats.filter { it.type == "private" } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg1),
    ) {
        // imePadding lifts the form above the on-screen keyboard so the lower fields and the wide
        // button stay reachable while typing.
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
                // This spacer and the one after the title share equal weight, so the title sits
                // centred between the close and create buttons.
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
                    // While a request runs, the check icon is swapped for a small spinner in the
                    // same 44 dp circle.
                    if (busy) CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Check, "ساخت",
                        modifier = Modifier.size(21.dp), tint = Color.White)
                }
            }

            // The whole form scrolls as one column; the member list inside it is bounded below so
            // the nested lazy list has a finite height.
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
                    Box(
                        modifier = Modifier
                            .size(84.dp)
                            .tap(CircleShape) { pick.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Copying the delegated state into a local lets the null check smart-cast,
                        // since a delegated var cannot be smart-cast directly.
                        val img = image
                        if (img != null) {
                            // Crop with a circular clip fills the circle, whatever the image's
                            // aspect ratio.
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
                            // The plus badge is aligned to the bottom-end corner of the avatar box
                            // and drawn over either the image or the placeholder.
                            Icon(Icons.Filled.Add, null, modifier = Modifier.size(15.dp), tint = Color.White)
                        }
                    }
                }
                // The name field below passes maxLength 40 to FieldBox, which truncates any edit
                // or paste to 40 characters before title is updated.
                Spacer(Modifier.height(16.dp))

                // ── نام ──
                FieldBox(
                    label = "نام " + if (isChannel) "کانال" else "گروه",
                    value = title,
                    maxLength = 40,
                ) { title = it }
                // The description field is multi-line, so FieldBox also shows its character
                // counter, capped at 60.
                Spacer(Modifier.height(10.dp))

                // ── توضیحات (اختیاری) ──
                FieldBox(
                    label = "توضیحات (اختیاری)",
                    value = about,
                    maxLength = 60,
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
                    // Turning the switch off hides the username row but keeps the typed value in
                    // state; it can reappear unchanged when switched back on.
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
                    // This row exists only while public is on, which matches canSave checking
                    // validName only in that case.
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
                        // Input is stored as typed, with no lowercasing or filtering, so a capital
                        // letter or hyphen simply makes validName false and blocks saving.
                        BasicTextField(
                            value = username,
                            onValueChange = { username = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = p.text, fontSize = 15.sp),
                            cursorBrush = SolidColor(p.accent),
                            singleLine = true,
                        )
                        // The hint turns green when validName holds and uses the danger colour
                        // otherwise, recomputed on every keystroke.
                        Text(
                            if (validName) "لینک عمومی" else "۴ تا ۲۰ حرف لاتین",
                            color = if (validName) Tg.green else p.danger,
                            fontSize = 10.5.sp,
                        )
                    }
                }

                // ── افزودن اعضا ──
                Spacer(Modifier.height(18.dp))
                // canSave does not check the member set for either kind, so both a group and a
                // channel can be created with no members picked.
                Text(
                    if (isChannel) "افزودن اعضا (اختیاری)" else "افزودن اعضا",
                    color = p.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                )
                // With no private chats to offer, the list is replaced by a hint and no member can
                // be picked here.
                if (contacts.isEmpty()) {
                    Text(
                        "هنوز مخاطبی نداری — بعداً از داخل گروه اضافه کن",
                        modifier = Modifier.padding(start = 4.dp),
                        color = p.faint, fontSize = 11.5.sp,
                    )
                } else {
                    // heightIn caps the list at 320 dp; a LazyColumn inside a verticalScroll
                    // parent needs a bounded height, since Compose rejects a nested scrollable
                    // measured with infinite height.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .background(Tg.surface(p), RoundedCornerShape(16.dp)),
                    ) {
                        LazyColumn {
                            items(contacts) { row ->
                                val sel = row.peerId in selected
                                // sel is captured when the row composes; after a toggle the row
                                // reads selected again and gets a fresh lambda. Example: peerId u1
                                // absent gives sel false, a tap adds u1, the row recomposes with
                                // sel true, and the next tap removes it.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .tap(RoundedCornerShape(12.dp), true, CreateRoomMemberToggle(members, row, sel))
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The 20 dp box acts as a checkbox: tinted fill plus accent
                                    // border when selected, plain bubble colour otherwise.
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
                                    // A null title shows as an empty line and is ellipsized to one
                                    // line when long.
                                    Text(
                                        row.title ?: "",
                                        color = p.text, fontSize = 13.5.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }
                }

                // Shows the last image or save error; it is cleared when a new save starts or a
                // new image is picked.
                err?.let { msg ->
                    Spacer(Modifier.height(10.dp))
                    Text(msg, color = p.danger, fontSize = 12.sp)
                }

                // دکمهٔ پهن پایین
                Spacer(Modifier.height(18.dp))
                // The wide button repeats the top check button: same canSave gate, same dimming
                // and same save call.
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
                    // Campaign is used for channels and Groups for everything else, following
                    // isChannel.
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

/**
 * Shows a username search: typing updates queryState, the effect below waits for a pause and asks
 * the view model, and the filtered hits land in resultsState. The list itself is produced by
 * addContactListContent from the same state objects, and a result row reports back through
 * errorState and onOpened.
 */
@Composable
fun AddContactScreen(
    model: MainViewModel,
    onClose: () -> Unit,
    onOpened: () -> Unit,   // called once a chat with the chosen contact exists
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Same cast as in the create screen; it throws if the application is not a RitengerApp.
    val app = context.applicationContext as ir.melnonor.app.RitengerApp

    // Each value is kept as a MutableState object and also read through a delegate, so this screen
    // uses plain names while addContactListContent can read and write the very same state.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val resultsState = remember { mutableStateOf<List<FoundUser>>(emptyList()) }
    var results by resultsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    // Read-only here; writes come only through errorState passed into the list content.
    val error by errorState

    // Debounced live search (at least 2 characters); results without a username are dropped.
    LaunchedEffect(query) {
        // Below 2 characters the results are emptied at once and no search is made; busy is not
        // changed on this path.
        if (query.trim().length < 2) { results = emptyList(); return@LaunchedEffect }
        // Each query change cancels this effect, including during the delay. Example: typing "ab"
        // then "abc" within 300 ms cancels the "ab" search, so only "abc" is sent.
        delay(300)
        busy = true
        // busy is cleared only inside the callback, so the busy marker stays until searchUsers
        // reports back.
        model.searchUsers(query.trim()) { found ->
            results = found.filter { !it.username.isNullOrBlank() }
            busy = false
        }
    }

    Box(Modifier.fillMaxSize().background(palette.bg1), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // header — back + title
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, "برگشت", onClick = { onClose() })
                Spacer(Modifier.weight(1f))
                Text("مخاطب جدید", color = palette.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // spacer to balance the back button
                Spacer(Modifier.size(44.dp))
            }

            // Query field
            Row(
                Modifier
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Tg.surface(palette), RoundedCornerShape(24.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(19.dp), tint = palette.muted)
                Spacer(Modifier.width(8.dp))
                // Every edit has spaces removed and is lowercased before it is stored, so "Ali
                // Reza" becomes "alireza", and each stored change restarts the search effect.
                BasicTextField(
                    value = query,
                    onValueChange = { v -> query = v.replace(" ", "").lowercase() },
                    singleLine = true,
                    textStyle = TextStyle(color = palette.text, fontSize = 15.sp),
                    cursorBrush = SolidColor(palette.accent),
                    modifier = Modifier
                        .weight(1f),
                )
                // The ellipsis shows while busy is true, from just after the debounce until the
                // search callback returns.
                if (busy) {
                    Text("…", color = palette.muted, fontSize = 14.sp)
                }
            }

            // The hint mirrors the 2-character threshold used by the search effect and by the
            // no-results item.
            Text(
                "نام کاربری یا شمارهٔ طرف را بنویس (حداقل ۲ حرف)",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = palette.faint,
                fontSize = 11.5.sp,
            )

            // Only a failed startDm of a result row sets this message.
            error?.let {
                // The error line sits above the result list and stays until something writes
                // errorState again.
                Text(it, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = palette.danger, fontSize = 12.sp)
            }

            // search results: open / start a chat with a contact
            androidx.compose.foundation.lazy.LazyColumn(modifier = Modifier.fillMaxSize(),
                content = addContactListContent(resultsState, model, onOpened, errorState, app, palette, queryState, busyState, context))
        }
    }
}

// "Invite with link" entry of the add-contact list.
@Composable
fun LazyItemScope.InviteByLinkItem(palette: Palette, context: Context) {
    // The spacer is part of the same lazy item, so it always sits between the last result or empty
    // hint and the invite row.
    Spacer(Modifier.height(18.dp))
    // Background comes after the horizontal padding, so the surface is inset 14 dp from each
    // screen edge.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp)
        .background(Tg.surface(palette), RoundedCornerShape(16.dp))
    val shape: Shape = RoundedCornerShape(16.dp)
    // Remembered per item scope and context, so the same click lambda is reused across
    // recompositions instead of being rebuilt each time.
    val onInvite = remember(this, context) {
        {
            // Opens the system share sheet with an invite text
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "https://app.example/invite")
            }
            // A null chooser title leaves the title to the system; the chooser lets the user pick
            // which app receives the plain-text share.
            context.startActivity(Intent.createChooser(intent, null))
        }
    }
    // tap is applied before the inner padding, so the whole padded row, not just its content, is
    // the touch target.
    val modifier1 = modifier
        .tap(shape, true, onInvite)
        .padding(14.dp)
    Row(
        modifier = modifier1,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 34 dp green circle holds the white link icon.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(Tg.green, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Link,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // FontWeight(600) is the same weight as FontWeight.SemiBold used elsewhere in this
            // file.
            Text(
                text = "دعوت با لینک",
                fontSize = 14.5.sp,
                color = palette.text,
                fontWeight = FontWeight(600)
            )
            Text(
                text = "لینک ریتنجر را برای دوستت بفرست",
                fontSize = 11.5.sp,
                color = palette.muted
            )
        }
    }
}

// Shares the invite text through the system chooser; failures are ignored.
private fun sendRoomInvite(scope: LazyItemScope, context: Context) {
    // The Result from runCatching is dropped, so an exception such as having no app for
    // ACTION_SEND ends here without reaching the caller.
    runCatching {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "\u0628\u0647 \u0631\u06cc\u062a\u0646\u062c\u0631 \u0628\u067e\u06cc\u0648\u0646\u062f \u2014 \u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646 \u0627\u06cc\u0631\u0627\u0646\u06cc:\nhttps://app.example"
        )
        // The chooser gets its own escaped title text, unlike InviteByLinkItem, which passes null.
        context.startActivity(Intent.createChooser(intent, "\u062f\u0639\u0648\u062a \u062f\u0648\u0633\u062a\u0627\u0646"))
    }
}

/**
 * Controlled field: the caller owns value, and every edit is passed back truncated. Example: with
 * maxLength 40, pasting 50 characters delivers only the first 40. Multi-line fields also get a
 * counter below the text.
 */
@Composable
internal fun FieldBox(
    label: String,
    value: String,
    maxLength: Int,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit
) {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Tg.surface(palette), shape = RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        // The label sits above the input rather than inside it, so it stays visible while text is
        // typed.
        Text(label, color = palette.muted, fontSize = 11.sp)

        // Because value comes from the caller, text only changes on screen once onValueChange
        // updates the caller's state.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            singleLine = singleLine,
            textStyle = TextStyle(
                color = palette.text,
                fontSize = 15.sp
            ),
            cursorBrush = SolidColor(palette.accent),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
        )

        // Character counter, shown for multi-line fields only
        if (!singleLine) {
            // Prints maxLength, a slash and then the current length, so 12 characters in a
            // 60-limit field read as 60/12.
            Text(
                text = "$maxLength/${value.length}",
                color = palette.faint,
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}

/**
 * The small helpers from here to onQueryChange each read or replace one State value.
 * mutableStateOf uses structural equality, so writing an equal value does not recompose readers,
 * while a different value recomposes every composable that read it.
 */
private fun readChatRows(state: State<List<ChatRow>>): List<ChatRow> {
    return state.value
}

private fun setRoomName(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoomSubject(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRoomDescription(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Replaces the whole member set in one write rather than adding or removing a single id.
 */
fun setSelectedMembers(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

fun setRoomImage(state: MutableState<PreparedImage>, image: PreparedImage) {
    state.value = image
}

fun setRoomLink(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setContactQuery(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFoundUsers(state: MutableState<List<FoundUser>>, list: List<FoundUser>) {
    state.value = list
}

fun setContactNote(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Reading .value inside composition or a lazy list's content subscribes that reader to later
 * changes of the query.
 */
private fun currentQuery(state: MutableState<String>): String = state.value

private fun currentResults(state: MutableState<List<FoundUser>>): List<FoundUser> =
    state.value

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

/**
 * Calls the action at once on the calling thread and returns nothing of its own.
 */
internal fun runAction(action: () -> Unit) {
    action()
}

/**
 * Unlike the query text field, this stores the value without removing spaces or lowercasing;
 * writing AddContactScreen's queryState this way still restarts its keyed search effect.
 */
internal fun onQueryChange(query: MutableState<String>, value: String) {
    setContactQuery(query, value)
}

/* ---------------- LazyColumn content: search results, an empty-result hint and a footer item ---------------- */

internal fun addContactListContent(
    searchResults: MutableState<List<FoundUser>>,
    model: MainViewModel,
    onDone: () -> Unit,
    err: MutableState<String?>,
    app: RitengerApp,
    palette: Palette,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    context: Context,
): LazyListScope.() -> Unit = {
    val results = currentResults(searchResults)
    items(
        count = results.size,
        key = { index -> results[index].id },
    ) { index ->
        AddContactResultItem(
            user = results[index],
            vm = model,
            onOpened = onDone,
            err = err,
            app = app,
            palette = palette,
        )
    }
    if (currentQuery(query).trim().length >= 2 &&
        currentResults(searchResults).isEmpty() &&
        !isSearching(searching)
    ) {
        // Results above are keyed by user id, and LazyColumn throws on duplicate keys. The hint
        // needs all three conditions: a trimmed query of at least 2 characters, an empty list and
        // no search running. Example: "xy" with no hits and busy false shows it; the same while
        // busy does not.
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("کاربری پیدا نشد", color = palette.muted, fontSize = 13.sp)
            }
        }
    }
    item {
        // The invite entry is emitted last in every case, even with a short query or an empty
        // result list.
        InviteByLinkItem(palette, context)
    }
}

/** Toggles the roster row's peerId in the members set; rows without a peerId are ignored. */
private fun CreateRoomMemberToggle(
    membersState: MutableState<Set<String>>,
    chatRow: ChatRow,
    on: Boolean,
): () -> Unit = {
    chatRow.peerId?.let { pid ->
        membersState.value =
            if (on) membersState.value - pid else membersState.value + pid
    }
}

/**
 * Channel-only form with its own layout: the room type is fixed to "channel" whatever is chosen,
 * and a null result from createRoomFull returns through onBack. A failed save keeps the form and
 * shows a panel built from the error text.
 */
@Composable
fun CreateRoomScreen(
    model: MainViewModel,
    onBack: () -> Unit,
    onCreated: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val app = context.applicationContext as RitengerApp
    val palette = LocalPalette.current
    // The filter runs on every recomposition because it is not remembered, and reading the
    // collected state here recomposes the screen whenever chats changes.
    val contacts = model.chats.collectAsState().value.filter { it.type == "private" }
    var title by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf<PreparedImage?>(null) }

    // Whatever prepareImage returns is stored, so a null result clears a previously chosen photo
    // rather than keeping it.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { photo = withContext(Dispatchers.IO) { prepareImage(context, uri) } }
        }
    }

    // A null result means the room was created; otherwise it carries the error text.
    fun submit() {
        loading = true
        error = null
        // Unlike the group screen, the handle is trimmed and lowercased here before sending, and
        // it is sent whatever isPublic is.
        model.createRoomFull(
            "channel",
            title = title.trim(),
            bio = about.trim(),
            handle = username.trim().lowercase(),
            isPublic = isPublic,
            members = selected.toList(),
            avatar = photo?.file,
            mime = photo?.mime ?: "image/jpeg"
        ) { id ->
            loading = false
            // A non-null result is stored in error, which both shows the panel further down and
            // ends the loading state.
            if (id == null) onBack() else error = id
        }
    }

    // systemBarsPadding pads for both status and navigation bars; this screen does not apply
    // imePadding.
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت") { onBack() }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) { Text("کانال جدید", color = palette.text, fontWeight = FontWeight.Bold); Text("تنظیمات و اعضا", color = palette.muted, fontSize = 12.sp) }
            // Only a non-blank title and no pending request are required here; the username is not
            // validated before submitting.
            IconButton(onClick = { submit() }, enabled = !loading && title.isNotBlank()) {
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Check, contentDescription = "ایجاد", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp, horizontal = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // With a photo it is shown cropped in an 88 dp circle; otherwise the Avatar
                    // fallback is called with the current title, so it recomposes as the name is
                    // typed.
                    photo?.let { AsyncImage(it.file, null, Modifier.size(88.dp).clip(CircleShape), contentScale = ContentScale.Crop) } ?: Avatar(null, title, title, 88.dp, app.supa.url)
                    TextButton(
                        onClick = { pickPhoto.launch("image/*") },
                        enabled = !loading
                    ) {
                        Icon(
                            Icons.Default.PhotoCamera,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.size(6.dp))
                        Text(if (photo == null) "افزودن عکس کانال" else "تغییر عکس کانال")
                    }
                    // The remove button appears only once a photo exists; clearing it brings back
                    // the Avatar fallback.
                    if (photo != null) {
                        TextButton(onClick = { photo = null }, enabled = !loading) {
                            Text("حذف عکس")
                        }
                    }
                }
            }
            // Same FieldBox as the group screen, capped at 40 characters.
            FieldBox(maxLength = 40,
                value = title,
                onValueChange = { title = it },
                label = "نام کانال *"
            )
            // Single-line by default, so this 255-character field shows no counter.
            FieldBox(maxLength = 255,
                value = about,
                onValueChange = { about = it },
                label = "درباره‌ی کانال"
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("کانال عمومی باشد", modifier = Modifier.weight(1f))
                        Switch(isPublic, onCheckedChange = { isPublic = it })
                    }
                    if (isPublic) {
                        // Input is lowercased, filtered to letters, digits and underscore, and cut
                        // to 20. Example: "My-Chan!" becomes "mychan". isLetterOrDigit also
                        // accepts non-Latin letters and digits.
                        FieldBox(maxLength = 20,
                            value = username,
                            onValueChange = { new -> username = new.lowercase().filter { ch -> ch.isLetterOrDigit() || ch == '_' }.take(20) },
                            label = "نام کاربری"
                        )
                        // A blank username shows a notice; otherwise it previews the handle with
                        // an @ prefix.
                        Text(
                            if (username.isBlank()) {
                                "کانال عمومی حداقل به ۳ کاربر بارگذاری‌شده نیاز دارد."
                            } else {
                                "اشتراک: @${username.trim('@').lowercase()}"
                            },
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = palette.faint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Text(
                "اعضا (اختیاری)",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = palette.muted,
                style = MaterialTheme.typography.labelMedium
            )
            // weight(1f) gives the lazy list the height left over in the outer column, which gives
            // it a bounded height without an outer scroll.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows are keyed by chat id; the toggle checks membership of peerId at tap time
                // and adds or removes it from the selected set.
                items(items = contacts, key = { it.id }) { row ->
                    ContactPickRow(
                        row = row,
                        selected = row.peerId in selected,
                        app = app,
                        palette = palette,
                        onToggle = {
                            if (row.peerId in selected) {
                                selected = selected - row.peerId.orEmpty()
                            } else {
                                selected = selected + row.peerId.orEmpty()
                            }
                        }
                    )
                }
            }
            // The empty-contacts hint appears below the list area rather than in place of it.
            if (contacts.isEmpty()) {
                Text(
                    "مخاطب بارگذاری‌شده‌ای وجود ندارد. اول کاربر را بارگذاری کنید.",
                    color = palette.muted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The panel appears only when error is non-null and longer than 2 characters.
            if (error != null && error!!.length > 2) {
                // When public, the first number in the error text is used, defaulting to 3.
                // Example: "need 5" gives 5, "need 1" gives max(3, 1) = 3, and a private channel
                // always uses 3.
                val minPeople = if (isPublic) codeText(error) ?: 3 else 3
                val need = max(3, minPeople)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "برای عمومی‌کردن کانال حداقل $need عضو بارگذاری‌شده لازم است.",
                        color = palette.danger,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // A thin 2 dp accent bar separates the requirement line from the count below
                    // it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(palette.accent)
                    )
                    // Counts only the pinned contacts.
                    Text(
                        "کاربران بارگذاری‌شده: ${contacts.count { it.pinned }}",
                        color = palette.accent,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Disabled while loading, so a second request cannot start during the first.
                    OutlinedButton(
                        onClick = { submit() },
                        enabled = !loading
                    ) { Text("ایجاد به‌صورت خصوصی") }
                }
            }
        }
    }
}

// Reads the first number out of an error message, if there is one.
private fun codeText(s: String?): Int? {
    // A null message gives no number, and the caller then falls back to 3.
    if (s == null) {
        return null
    }
    // Finds the first run of ASCII digits; with no match the null becomes the string "null", which
    // toIntOrNull turns back into null. Example: "error 42" gives 42, while a run too large for
    // Int, such as "99999999999", also gives null.
    return "\\d+".toRegex().find(s)?.value.toString().toIntOrNull()
}

/**
 * A tappable contact row showing the avatar, the title, the formatted last-seen time and a
 * selected or add icon; the whole row calls onToggle.
 */
@Composable
private fun ContactPickRow(
    row: ChatRow,
    selected: Boolean,
    app: RitengerApp,
    palette: Palette,
    onToggle: () -> Unit
) {
    // indication = null removes the ripple, so tapping the row shows no press feedback apart from
    // the icon change.
    val interactionSource = remember { MutableInteractionSource() }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(interactionSource = interactionSource, indication = null, onClick = onToggle),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Avatar gets the chat id as seed and the app's supa url as base, next to the peer's
            // avatar url and title.
            Avatar(
                name = row.title,
                url = row.peerAvatarUrl, seed = row.id,
                base = app.supa.url,
                size = 34.dp
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // A null title is shown as an empty string.
                Text(
                    text = row.title.orEmpty(),
                    style = MaterialTheme.typography.labelMedium,
                    color = palette.text
                )
                // A null last-seen renders as an empty string.
                Text(
                    text = fmtTime(row.peerLastSeen),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = palette.faint,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Selection is shown only by this icon and its tint: accent check when selected, faint
            // add icon otherwise.
            Icon(
                imageVector = if (selected) Icons.Default.CheckCircle else Icons.Default.AddCircle,
                contentDescription = if (selected) "انتخاب شده" else "افزودن",
                tint = if (selected) palette.accent else palette.faint
            )
        }
    }
}
