/*
 * Renders the contacts screen from the view model's chat rows. It keeps only private chats,
 * narrows them by the search text and sorts them by name or by the peer's last-seen value. An
 * optional user search waits for a pause in typing, calls the view model, and lets a result row
 * start a direct message. Action rows open group or channel creation or share invite text. All
 * screen state lives in remembered local variables. The add-contact and create-room overlays are
 * drawn last inside the outer Box, so they cover everything else.
 */
package ir.melnonor.app.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.LocalPalette
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The screen reads contacts from vm.chats and searches through vm.searchUsers and vm.startDm. The
 * caller's callbacks handle opening a chat and closing the screen; onOpenSettings and
 * onOpenProfile are never invoked here.
 */
@Composable
fun ContactsScreen(vm: MainViewModel, onOpenChat: (ChatRow) -> Unit, onOpenSettings: () -> Unit, onOpenProfile: () -> Unit, onClose: () -> Unit = {}) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // The application context must be a RitengerApp, because its supa.url is the base passed to
    // mediaUrl for every avatar.
    val app = context.applicationContext as RitengerApp
    // Each new emission of chats recomputes the contact list below, because chats is one of its
    // remember keys.
    val chats by vm.chats.collectAsState()
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var sortByName by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<List<FoundUser>>(emptyList()) }
    var searchBusy by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    // The list is recomputed only when chats, query or sortByName change. The same query that
    // drives user search also narrows local contacts by title, ignoring case, so "al" keeps a
    // contact titled "Kamal". Last-seen values are compared as strings, and a null becomes "", so
    // contacts with no last-seen value sort after all others.
    val contacts = remember(chats, query, sortByName) {
        val list = chats.filter { it.type == "private" }
        val filtered = if (query.isBlank()) list else list.filter { (it.title ?: "").contains(query, ignoreCase = true) }
        // by name ascending, otherwise by the contact's own last seen, newest first
        if (sortByName) filtered.sortedBy { it.title ?: "" } else filtered.sortedByDescending { it.peerLastSeen ?: "" }
    }
    // A non-null value opens CreateRoomScreen for that kind, and resetting it to null closes the
    // overlay.
    var createKind by remember { mutableStateOf<String?>(null) } // group | channel
    var addContact by remember { mutableStateOf(false) }
    fun make(kind: String) { createKind = kind }
    // Every keystroke or search toggle restarts this effect and cancels the running one, even
    // mid-delay, so the 320 ms delay acts as a debounce. Only text that stays unchanged for 320 ms
    // is searched. For example, "a" only clears results, while "ab" waits 320 ms and then searches
    // "ab". Results without a username are dropped, and the callback clears searchBusy.
    LaunchedEffect(query, searching) {
        if (!searching || query.trim().length < 2) { found = emptyList(); return@LaunchedEffect }
        delay(320)
        searchBusy = true
        vm.searchUsers(query.trim()) { res -> found = res.filter { (it.username ?: "").isNotBlank() }; searchBusy = false }
    }

    Box(Modifier.fillMaxSize().background(p.bg1)) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // header
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleBtn(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت") { onClose() }
            Spacer(Modifier.weight(1f))
            Text("مخاطبین", color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Closing search clears the query, which restores the full contact list and, through
            // the effect, empties the found results.
            CircleBtn(Icons.Default.Search, "جستجو") { searching = !searching; if (!searching) { query = ""; found = emptyList() } }
            Spacer(Modifier.width(8.dp))
            // The accent tint marks the button as active while name sorting is on.
            CircleBtn(Icons.Default.Sort, if (sortByName) "مرتب‌سازی: نام" else "مرتب‌سازی: آخرین بازدید",
                accent = if (sortByName) p.accent else null) { sortByName = !sortByName }
        }
        if (searching) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp).fillMaxWidth().height(44.dp)
                .background(Tg.surface(p), RoundedCornerShape(22.dp)).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = p.muted); Spacer(Modifier.width(8.dp))
                BasicTextField(query, { query = it }, modifier = Modifier.weight(1f), textStyle = TextStyle(color = p.text, fontSize = 14.sp), singleLine = true, cursorBrush = SolidColor(p.accent))
                // While a search is running, the close icon becomes an ellipsis, so the field can
                // then be closed only from the header button. Unlike that button, this icon also
                // clears searchError.
                if (searchBusy) Text("…", color = p.muted, fontSize = 14.sp) else Icon(Icons.Default.Close, "بستن", Modifier.size(17.dp).tap(CircleShape) { searching = false; query = ""; found = emptyList(); searchError = null }, tint = p.muted)
            }
        }
        Spacer(Modifier.height(6.dp))

        // ── search results ──
        if (searching && found.isNotEmpty()) {
            // This section appears only while searching with at least one result. The list is
            // capped at 260 dp so the action card and contacts stay visible below it.
            Text("نتایج جستجو", Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = p.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            LazyColumn(Modifier.heightIn(max = 260.dp)) {
                // The stable per-user key keeps each row's remembered busy flag attached to the
                // same user when the result list changes.
                items(found, key = { "u_" + it.id }) { u ->
                    var busy by remember { mutableStateOf(false) }
                    Row(Modifier.fillMaxWidth().tap {
                        // The busy guard stops repeated taps from starting a second startDm
                        // before the first answers. A non-null result is the failure message and is shown
                        // through searchError.
                        if (!busy) { busy = true; vm.startDm(u.id) { r -> busy = false; searchError = r } }
                    }.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A user without a photo gives null data, so no request is made.
                        AsyncImage(ImageRequest.Builder(app).data(u.avatarUrl?.let { mediaUrl(it, app.supa.url) }).crossfade(true).build(), contentDescription = null, modifier = Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Falls back to the username when there is no display name, and to
                                // an empty string when both are missing.
                                Text(u.displayName ?: u.username.orEmpty(), color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            }
                            if (!u.username.isNullOrBlank()) Text("@${u.username}", color = p.muted, fontSize = 11.sp, maxLines = 1)
                        }
                        Text(if (busy) "…" else "پیام", color = p.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }

        // ── new group / channel / invite + share link ──
        Column(Modifier.padding(horizontal = 14.dp).background(Tg.surface(p), RoundedCornerShape(18.dp))) {
            // Group and channel rows only set createKind; the overlay at the end of the outer Box
            // does the rest.
            ActionRow(Icons.Filled.Group, "گروه جدید", p.accent) { make("group") }
            DividerLine(60.dp)
            ActionRow(Icons.Filled.ChatBubble, "کانال جدید", p.accent) { make("channel") }
            DividerLine(60.dp)
            // runCatching absorbs any exception from startActivity, for example when no activity
            // can handle the chooser, so a failed share does nothing instead of crashing.
            ActionRow(Icons.Filled.PersonAdd, "دعوت دوستان", Tg.green) {
                runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "به چت‌نما بپیوند — پیام‌رسان ایرانی:\nhttps://app.example") }, "دعوت دوستان")) }
            }
            DividerLine(60.dp)
            ActionRow(Icons.Filled.Share, "ارسال لینک دعوت", Tg.blue) {
                runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "https://app.example") }, "ارسال لینک")) }
            }
        }
        // startDm reports its outcome here: a message shows in the danger color, and a null result
        // removes it.
        searchError?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = p.danger, fontSize = 11.5.sp) }
        Spacer(Modifier.height(12.dp))
        // فهرست — مرتب‌شده بر اساس نام / آخرین بازدید
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (sortByName) "مرتب‌شده بر اساس نام" else "مرتب‌شده بر اساس آخرین بازدید", color = p.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The count reflects the filtered list, so it drops while a query is active.
            Text("${contacts.size} مخاطب", color = p.muted, fontSize = 11.5.sp)
        }
        // The extra bottom padding lets the last contact scroll clear of the navigation area and
        // the floating add button.
        LazyColumn(contentPadding = PaddingValues(bottom = navBarSpace + 8.dp)) {
            items(contacts, key = { it.id }) { c ->
                Row(Modifier.fillMaxWidth().tap { onOpenChat(c) }.padding(horizontal = 20.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The peer's own avatar is preferred over the chat avatar. When both are null,
                    // the data is null and no image is requested.
                    AsyncImage(ImageRequest.Builder(app).data((c.peerAvatarUrl ?: c.avatarUrl)?.let { mediaUrl(it, app.supa.url) }).crossfade(true).build(), contentDescription = c.title, modifier = Modifier.size(46.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.title ?: "—", color = p.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            if (c.isVerified == true) { Spacer(Modifier.width(3.dp)); Icon(Icons.Default.Verified, "تأیید‌شده", Modifier.size(12.dp), tint = p.accent) }
                        }
                        val seen = c.peerLastSeen
                        // The time text uses the accent color only when isOnline reports a last
                        // seen under two minutes ago.
                        if (seen != null) Text(fmtTime(seen), color = if (isOnline(c.peerLastSeen)) p.accent else p.muted, fontSize = 11.sp, maxLines = 1)
                    }
                    if (c.isVerified == true) { Spacer(Modifier.width(6.dp)); Icon(Icons.Default.Verified, "تأیید‌شده", Modifier.size(14.dp), tint = p.accent) }
                }
            }
            // This placeholder also appears when a query filters out every contact, not only when
            // there are no private chats.
            if (contacts.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("مخاطبی پیدا نشد", color = p.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(4.dp)); Text("با جستجوی نام کاربری شروع کن", color = p.muted, fontSize = 12.sp) } } }
        }
    }
        // FAB — افزودن مخاطب جدید
        Box(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 18.dp, bottom = navBarSpace).size(56.dp).background(p.accent, CircleShape).tap(CircleShape) { addContact = true }, contentAlignment = Alignment.Center) { Icon(Icons.Default.PersonAdd, "مخاطب جدید", Modifier.size(24.dp), tint = Color.White) }
        // Both callbacks close the overlay; the second one also leaves search mode.
        if (addContact) AddContactScreen(vm, { addContact = false }, { addContact = false; searching = false })
        // Dismissing the room-creation overlay sets createKind back to null, which removes it from
        // the tree.
        createKind?.let { k -> CreateRoomScreen(vm, k) { createKind = null } }
    }
}

@Composable
private fun ActionRow(icon: ImageVector, title: String, tint: Color, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().tap { onClick() }.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(34.dp).background(tint, CircleShape), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(18.dp), tint = Color.White) }
        Spacer(Modifier.width(12.dp)); Text(title, color = p.text, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** Online when the last-seen instant lies less than two minutes in the past. */
internal fun isOnline(lastSeen: String?): Boolean {
    // Null or blank input is treated as offline before any parsing happens.
    if (lastSeen.isNullOrBlank()) return false
    // Instant.parse needs an ISO-8601 instant; any parse failure is caught and yields false. For
    // example, a value 90 000 ms old returns true, and one exactly 120 000 ms old returns false. A
    // timestamp in the future gives a negative difference and therefore counts as online.
    return runCatching { System.currentTimeMillis() - Instant.parse(lastSeen).toEpochMilli() < 120_000 }.getOrDefault(false)
}
