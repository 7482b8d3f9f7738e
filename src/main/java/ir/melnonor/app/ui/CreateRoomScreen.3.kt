package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.melnonor.app.data.FoundUser
import ir.melnonor.app.ui.theme.LocalPalette
import kotlinx.coroutines.delay

/**
 * Search screen for adding a contact: typing runs a username search, and tapping a result starts a
 * chat with that user. A signed-in account is required to open a chat.
 */
@Composable
fun AddContactScreen(
    model: MainViewModel,
    onClose: () -> Unit,
    onOpened: () -> Unit,   // called once a chat with the chosen contact exists
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Throws ClassCastException if the application object is not a RitengerApp.
    val app = context.applicationContext as ir.melnonor.app.RitengerApp   // to read accountHash

    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<FoundUser>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Debounced live search (at least 2 characters); results without a username are dropped.
    LaunchedEffect(query) {
        // Queries shorter than 2 characters clear the list and send no request, so "a" shows
        // nothing while "ab" searches.
        if (query.trim().length < 2) { results = emptyList(); return@LaunchedEffect }
        // The effect is keyed on query, so each keystroke cancels the pending effect here. A
        // search is only sent after 300 ms with no typing.
        delay(300)
        // Shows the "…" indicator in the field until the search callback returns.
        busy = true
        model.searchUsers(query.trim()) { found ->
            results = found.filter { !it.username.isNullOrBlank() }
            busy = false
        }
    }

    fun openContact(username: String) {
        val me = app.accountHash
        // A null accountHash means no signed-in account, so startPeer is never called.
        if (me == null) { error = "Sign in first."; return }
        busy = true
        // Clears any earlier error so a retry starts from a clean state.
        error = null
        // The chat is committed locally before onOpened runs, so the caller can navigate to a chat
        // that already exists.
        model.startPeer(
            peer = username,
            onSuccess = { _ ->
                model.commitIncomingChat(username, 0L)
                busy = false
                onOpened()
            },
            onError = { msg -> busy = false; error = msg },
        )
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
                // Input is normalised as it is typed: spaces are removed and text is lowercased,
                // so "Ali Reza" becomes "alireza".
                BasicTextField(
                    value = query,
                    onValueChange = { v -> query = v.replace(" ", "").lowercase() },
                    singleLine = true,
                    textStyle = TextStyle(color = palette.text, fontSize = 15.sp),
                    cursorBrush = SolidColor(palette.accent),
                    modifier = Modifier
                        .weight(1f),
                )
                if (busy) {
                    Text("…", color = palette.muted, fontSize = 14.sp)
                }
            }

            Text(
                "نام کاربری یا شمارهٔ طرف را بنویس (حداقل ۲ حرف)",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = palette.faint,
                fontSize = 11.5.sp,
            )

            // Only openContact sets this message; the next open attempt clears it.
            error?.let {
                Text(it, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = palette.danger, fontSize = 12.sp)
            }

            // search results: open / start a chat with a contact
            androidx.compose.foundation.lazy.LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys must be unique within the list, so results are expected to hold each
                // username once. Filtered results never have a blank username here.
                items(results.size, key = { "q_${results[it].username}" }) { idx ->
                    val f = results[idx]
                    // Keeps only username, hash and avatar for building the avatar identity; the
                    // two middle fields are null.
                    val prof = ir.melnonor.app.data.FoundUser(f.username, f.hash, null, null, f.avatar)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { openContact(f.username.orEmpty()) }
                            .padding(horizontal = 20.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Colours from the same hash as the subtitle below, so a user's avatar and
                        // label match.
                        Avatar(identity = prof.toIdentity(), hashColor = ir.melnonor.app.ui.theme.hashColor(prof.hash), size = 42.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("@${f.username}", color = palette.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                "شروع گفت‌وگو",
                                color = ir.melnonor.app.ui.theme.hashColor(f.hash),
                                fontSize = 11.5.sp,
                            )
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(18.dp), tint = palette.faint)
                    }
                }
            }
        }
    }
}
