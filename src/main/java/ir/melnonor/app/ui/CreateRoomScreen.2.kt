package ir.melnonor.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.data.ChatRow
import ir.melnonor.app.ui.theme.LocalPalette
import ir.melnonor.app.ui.theme.Palette
import kotlin.math.max
import kotlinx.coroutines.launch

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
    val myId = model.me.collectAsState().value?.accountId.orEmpty()
    val contacts by model.contacts.collectAsState()
    val myPinned by model.myPinned.collectAsState()
    var title by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf<PreparedImage?>(null) }

    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled pick (null uri) keeps the current photo. Each pick starts its own
            // coroutine, so with overlapping picks the last one to finish sets photo.
            scope.launch { photo = prepareGroupAvatar(context, uri) }
        }
    }

    // A null result means the room was created; otherwise it carries the error text.
    fun submit() {
        loading = true
        error = null
        model.createRoomFull(
            myId,
            title = title.trim(),
            about = about.trim(),
            caption = username.trim().lowercase(),
            isPublic = isPublic,
            memberIds = selected.toList(),
            imageFile = photo?.file,
            imageMime = photo?.mime ?: "image/jpeg"
        ) { id ->
            loading = false
            // A null id means success and closes the screen. Otherwise the error text is kept, and
            // loading is already cleared so the create buttons enable again.
            if (id == null) onBack() else error = id
        }
    }

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        TopBar(title = "کانال جدید", subtitle = "تنظیمات و اعضا", onBack = { onBack() }) {
            // Disabled while a request is pending, so one tap cannot send two creates, and
            // disabled while the title is blank.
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
                    ChannelHeroAvatar(uri = photo?.uri, title = title, size = 88.dp)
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
                    if (photo != null) {
                        // Clearing the photo makes the next submit send no image file.
                        TextButton(onClick = { photo = null }, enabled = !loading) {
                            Text("حذف عکس")
                        }
                    }
                }
            }
            FloatingTextField(
                value = title,
                onValueChange = { title = it },
                label = "نام کانال *"
            )
            FloatingTextField(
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
                        FloatingTextField(
                            value = username,
                            onValueChange = { new -> username = new.lowercase().filter { ch -> ch.isLetterOrDigit() || ch == '_' }.take(20) },
                            label = "نام کاربری"
                        )
                        Text(
                            if (username.isBlank()) {
                                "کانال عمومی حداقل به ۳ کاربر بارگذاری‌شده نیاز دارد."
                            } else {
                                "اشتراک: @${username.trim('@').lowercase()}"
                            },
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = palette.TextTertiary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Text(
                "اعضا (اختیاری)",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = palette.TextSecondary,
                style = MaterialTheme.typography.labelMedium
            )
            // weight(1f) gives the list the height left over in the column. This gives the lazy
            // list a bounded height and keeps the texts below it on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps each row tied to its contact when the list reorders or
                // changes.
                items(items = contacts, key = { it.id }) { row ->
                    ContactPickRow(
                        row = row,
                        selected = row.id in selected,
                        app = app,
                        palette = palette,
                        onToggle = {
                            if (row.id in selected) {
                                // The set is replaced rather than mutated, because mutableStateOf
                                // only notifies when it is assigned a new value.
                                selected = selected - row.id
                            } else {
                                selected = selected + row.id
                            }
                        }
                    )
                }
            }
            if (contacts.isEmpty()) {
                Text(
                    "مخاطب بارگذاری‌شده‌ای وجود ندارد. اول کاربر را بارگذاری کنید.",
                    color = palette.TextSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The panel appears only for error text longer than two characters.
            if (error != null && error!!.length > 2) {
                // A private room always falls back to 3, as does a public one whose error text has
                // no readable number.
                val minPeople = if (isPublic) codeText(error) ?: 3 else 3
                // The shown minimum never drops below 3. For example, an error of "need 7" gives
                // 7, while "need 1" still shows 3.
                val need = max(3, minPeople)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "برای عمومی‌کردن کانال حداقل $need عضو بارگذاری‌شده لازم است.",
                        color = palette.SentTintDark,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(palette.PinnedAccent)
                    )
                    // Counts only contacts that appear in myPinned, not every entry of myPinned.
                    Text(
                        "کاربران بارگذاری‌شده: ${contacts.count { it.id in myPinned }}",
                        color = palette.PinnedAccent,
                        style = MaterialTheme.typography.labelSmall
                    )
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
    if (s == null) {
        return null
    }
    // With no digit run, find gives null and null.toString() is "null", which toIntOrNull turns
    // into null, so the result is null. A run too long for Int also yields null. For example,
    // "need 5 members" gives 5.
    return "\\d+".toRegex().find(s)?.value.toString().toIntOrNull()
}

@Composable
private fun ContactPickRow(
    row: ChatRow,
    selected: Boolean,
    app: RitengerApp,
    palette: Palette,
    onToggle: () -> Unit
) {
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
            Avatar(
                title = row.title,
                photoId = row.photoId,
                app = app,
                size = 34.dp
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.labelMedium,
                    color = palette.TextPrimary
                )
                // A null subtitle renders as an empty string.
                Text(
                    text = row.subtitle ?: "",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = palette.TextTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Icon(
                imageVector = if (selected) Icons.Default.CheckCircle else Icons.Default.AddCircle,
                contentDescription = if (selected) "انتخاب شده" else "افزودن",
                tint = if (selected) palette.PinnedAccent else palette.TextTertiary
            )
        }
    }
}
