/*
 * Builds the story editing screen, where the text, background colour, alignment, vertical position
 * and optional image live in remembered Compose state and are redrawn live in a preview frame.
 * Tapping publish sends all of them together to vm.addStory. A picked image is first copied from
 * its content URI into the app cache by copyToCachePublic, and the preview and publish both use
 * that cached file rather than the URI. storyTextAnchor and storyTextAlign turn the stored
 * position and alignment values into Compose alignments, and the preview uses both.
 */
package ir.melnonor.app.ui

import android.net.Uri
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.melnonor.app.ui.theme.LocalPalette
import java.io.File

/**
 * Story composer: a styled preview with text-align chips, 6 background
 * swatches, vertical-position chips and an image attach button. Ultra-only;
 * non-Ultra users see a locked notice and the publish button stays disabled.
 */
@Composable
fun StoryComposer(vm: MainViewModel, onBack: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // me can be null, and every read below falls back when it is: the tier check gives false and
    // the post count counts as 0.
    val me = vm.me.collectAsState().value
    var text by remember { mutableStateOf("") }
    // Kept as a hex string, not a Color, because the string itself is passed to addStory and
    // compared against each swatch string to mark the selected one.
    var bg by remember { mutableStateOf("#17212B") }
    var align by remember { mutableStateOf("center") }
    // Vertical text position from 0 to 1. On this screen it only ever takes the chip values 0.15,
    // 0.5 or 0.85, starting at 0.5.
    var valign by remember { mutableFloatStateOf(0.5f) }
    // file is the cached copy used by both the preview and the upload, while pickedUri is kept
    // only to look up the MIME type at publish time.
    var file by remember { mutableStateOf<File?>(null) }
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // True from the publish tap until addStory's callback runs, which disables the button so one
    // story cannot be sent twice.
    var busy by remember { mutableStateOf(false) }

    // GetContent delivers null when the user backs out, and then nothing changes. If copying
    // fails, pickedUri is still set while file becomes null.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) { pickedUri = uri; file = copyToCachePublic(ctx, uri) }
    }

    // Exact string match, so a null me or any other tier leaves the banner shown and publishing
    // disabled.
    val isUltra = me?.tier == "ultra"
    // parseColor throws on a malformed string. runCatching then falls back to the same colour as
    // the default swatch, so the preview never fails to draw.
    val bgColor = runCatching { Color(android.graphics.Color.parseColor(bg)) }.getOrDefault(Color(0xFF17212B))

    Column(
        Modifier.fillMaxSize().background(p.bg1).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // header
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "برگشت",
                tint = p.text,
                modifier = Modifier.padding(end = 10.dp).tap { onBack() },
            )
            Text("استوری جدید", color = p.text, fontSize = 18.sp, fontWeight = FontWeight(700))
            Spacer(Modifier.weight(1f))
            // The count is shown only when it is positive, and a missing user counts as 0.
            if ((me?.storyPosts ?: 0) > 0) {
                Text("${me?.storyPosts} پست فعال", color = p.muted, fontSize = 11.sp)
            }
        }

        // not-ultra banner
        if (!isUltra) {
            Box(
                Modifier.fillMaxWidth()
                    .background(p.bg3, RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text(
                    "استوری و استوری چندپستی مخصوص پلن Ultra است. با ارتقای پلن فعال می‌شود.",
                    color = p.muted, fontSize = 12.5.sp,
                )
            }
            Spacer(Modifier.height(14.dp))
        }

        // preview frame
        Box(
            Modifier.fillMaxWidth().height(300.dp)
                .background(bgColor, RoundedCornerShape(20.dp)),
        ) {
            // image background overlay
            file?.let { f ->
                AsyncImage(
                    model = f, contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                        .background(bgColor, RoundedCornerShape(20.dp)),
                    contentScale = ContentScale.Crop,
                )
                // A translucent black layer over the cropped image, drawn before the text, which
                // dims the photo behind the white story text.
                Box(
                    Modifier.fillMaxSize()
                        .background(Color(0x44000000), RoundedCornerShape(20.dp)),
                )
            }
            // text preview
            val shown = text.ifBlank { "متن استوری…" }
            // Whitespace-only input is also treated as blank, so the placeholder shows in faded
            // white. The raw text is still what gets published.
            val textColor = if (text.isBlank()) Color(0x88FFFFFF) else Color.White
            // The vertical anchor comes from storyTextAnchor, for example valign 0.85 is above
            // 0.66 and gives BottomCenter. The horizontal alignment comes from storyTextAlign.
            Text(
                shown,
                modifier = Modifier
                    .align(storyTextAnchor(valign))
                    .padding(horizontal = 16.dp),
                color = textColor, fontSize = 22.sp, fontWeight = FontWeight(600),
                textAlign = storyTextAlign(align),
            )
        }
        Spacer(Modifier.height(12.dp))

        // text input
        OutlinedTextField(
            value = text,
            onValueChange = { text = it.take(300) },
            placeholder = { Text("چه خبر؟", color = p.faint) },
            maxLines = 4,
            shape = RoundedCornerShape(14.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = p.text, unfocusedTextColor = p.text,
                focusedContainerColor = p.field, unfocusedContainerColor = p.field,
                focusedIndicatorColor = p.accent, unfocusedIndicatorColor = p.divider,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))

        // Background swatches
        Text("رنگ پس‌زمینه", color = p.muted, fontSize = 11.5.sp)
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The initial bg value "#17212B" equals the first entry, so that swatch starts out
            // selected. A swatch that fails to parse is drawn dark grey, but bg still stores its
            // string.
            for (hex in listOf("#17212B", "#0F4C5C", "#3A2E5C", "#5C2E3A", "#1F3D2B", "#4A3B1F")) {
                val c = runCatching { Color(android.graphics.Color.parseColor(hex)) }
                    .getOrDefault(Color.DarkGray)
                // The selected swatch, found by exact string equality with bg, gets a thicker
                // accent border, and the others get a thin divider border.
                Box(
                    Modifier.size(30.dp)
                        .background(c, CircleShape)
                        .border(
                            if (bg == hex) 2.dp else 1.dp,
                            if (bg == hex) p.accent else p.divider,
                            CircleShape,
                        )
                        .tap { bg = hex },
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        // Align chips
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("چینش", color = p.muted, fontSize = 11.5.sp)
            Spacer(Modifier.width(10.dp))
            // Each chip stores its key ("left", "center" or "right") in align. That same string
            // goes to addStory and is mapped by storyTextAlign, and any other value would render
            // centred.
            for ((a, label) in listOf("left" to "چپ", "center" to "وسط", "right" to "راست")) {
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .background(if (align == a) p.accent else p.bg3, RoundedCornerShape(10.dp))
                        .tap { align = a }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(label, color = if (align == a) Color.White else p.muted, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // Vertical position chips
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("پوزیشن", color = p.muted, fontSize = 11.5.sp)
            Spacer(Modifier.width(10.dp))
            for ((v, label) in listOf(0.15f to "بالا", 0.5f to "وسط", 0.85f to "پایین")) {
                // A chip counts as active within 0.1 of valign rather than by exact float
                // equality. With valign 0.5 only the middle chip matches, because |0.5 - 0.15| =
                // 0.35.
                val active = kotlin.math.abs(valign - v) < 0.1f
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .background(if (active) p.accent else p.bg3, RoundedCornerShape(10.dp))
                        .tap { valign = v }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(label, color = if (active) Color.White else p.muted, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Image picker
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Launches the system content picker filtered to image MIME types. The result arrives
            // in the picker callback above.
            Row(
                Modifier
                    .background(p.bg3, RoundedCornerShape(12.dp))
                    .tap { picker.launch("image/*") }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Image, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = p.accent)
                Spacer(Modifier.width(6.dp))
                // The label depends on the cached file, not the URI, so a pick whose copy failed
                // still reads as no image attached.
                Text(if (file == null) "افزودن عکس" else "تغییر عکس",
                    color = p.text, fontSize = 12.sp)
            }
            Spacer(Modifier.weight(1f))
            // onClick repeats the enabled condition, so a tap that lands before recomposition
            // still cannot start a second publish.
            Button(
                onClick = {
                    if (isUltra && !busy) {
                        busy = true
                        // The MIME type comes from the content resolver for the picked URI. It
                        // falls back to "image/jpeg" when no image was picked or the resolver
                        // reports no type.
                        val mime = pickedUri?.let { ctx.contentResolver.getType(it) } ?: "image/jpeg"
                        // valign is widened to Double for addStory. file may be null, and a MIME
                        // type is passed in that case too.
                        vm.addStory(
                            text, bg,
                            align,
                            valign.toDouble(),
                            file,
                            mime,
                        ) { ok ->
                            busy = false
                            // The success text is the only message containing the check mark, and
                            // the colour test below relies on that.
                            msg = if (ok) "استوری منتشر شد ✅" else "انتشار نشد (پلن Ultra یا شبکه)"
                            // On success only the text and the image are cleared, while colour,
                            // alignment and position stay for the next story. On failure
                            // everything is kept so the user can retry.
                            if (ok) { text = ""; file = null; pickedUri = null }
                        }
                    }
                },
                enabled = isUltra && !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = p.accent, contentColor = Color.White),
            ) { Text(if (busy) "…" else "انتشار", fontSize = 13.sp, fontWeight = FontWeight(600)) }
        }
        msg?.let {
            Spacer(Modifier.height(8.dp))
            // Green-style ok colour for the success message, danger colour for any failure text.
            Text(
                it,
                color = if (it.contains("✅")) p.ok else p.danger,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Copies the picked content into the cache directory and returns the new file. Any exception
 * during open or copy makes runCatching yield null.
 */
private fun copyToCachePublic(ctx: android.content.Context, uri: Uri): File? = runCatching {
    // openInputStream can return null, and this return exits the whole function with null because
    // runCatching's lambda is inline.
    val input = ctx.contentResolver.openInputStream(uri) ?: return null
    // The name is made unique per call with the current millisecond time. The .bin suffix hides
    // the real format, so the MIME type has to come from the URI instead.
    val out = File(ctx.cacheDir, "story_${System.currentTimeMillis()}.bin")
    // Both streams are closed by use, even when the copy throws partway through.
    input.use { inp -> out.outputStream().use { inp.copyTo(it) } }
    out
}.getOrNull()

/**
 * Where a story's text sits: maps the continuous position onto three anchors. 0.15 falls below
 * 0.33 and goes to the top, 0.5 goes to the centre, and 0.85 is above 0.66 and goes to the bottom.
 */
fun storyTextAnchor(pos: Float): Alignment = when {
    // The comparisons are strict, so exactly 0.33 and exactly 0.66 both fall through to the
    // centre.
    pos < 0.33f -> Alignment.TopCenter
    // Values outside 0 to 1 still resolve: negative values go to the top and values above 1 go to
    // the bottom.
    pos > 0.66f -> Alignment.BottomCenter
    else -> Alignment.Center
}

/** A story's text alignment from its "left" / "right" / "center" value. */
fun storyTextAlign(align: String?): TextAlign = when (align) {
    "left" -> TextAlign.Start
    "right" -> TextAlign.End
    else -> TextAlign.Center
}
