/*
 * Shows one image full-screen over a black backdrop that fades as the image is dragged down, with
 * tap, double-tap and vertical-drag gestures and a toggleable top bar for closing and saving. All
 * behaviour is driven by a few remembered state values: chrome, scale, offsetY, saving and
 * savedMsg. The gesture handlers write these values, and the image layer, backdrop and overlays
 * read them on recomposition. Saving runs in a coroutine tied to this composition: it downloads
 * the URL off the main thread, copies the result to Downloads and posts a short status message
 * that clears itself.
 */
package ir.melnonor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import ir.melnonor.app.data.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * نمایشگر تصویر تمام‌صفحه:
 *  - دابل‌تپ برای بزرگ‌نمایی/بازگشت
 *  - کشیدن عمودی روی تصویر = بستن
 *  - تپ = نمایش/پنهان کردن نوارِ بالا (بستن، نام فایل، ذخیره)
 *  - دکمهٔ ذخیرهٔ فایل به پوشهٔ Downloads گوشی
 *  - بک = بستن نمایشگر
 */
@Composable
fun MediaViewer(url: String, name: String?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Controls whether the top bar is shown; a single tap anywhere on the viewer flips it.
    var chrome by remember { mutableStateOf(true) }
    // Zoom factor applied through graphicsLayer, either 1 or 2.6 after a double-tap; any value
    // above 1.05 disables drag-to-close.
    var scale by remember { mutableFloatStateOf(1f) }
    // Downward drag distance in pixels, never negative; it moves the image and dims the backdrop.
    var offsetY by remember { mutableFloatStateOf(0f) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    // Status text for the last save; non-null shows the bottom message, and null hides it.
    var savedMsg by remember { mutableStateOf<String?>(null) }

    BackHandler { onClose() }
    // Keyed on the message, so every new non-null value restarts a 2-second timer that then clears
    // it.
    LaunchedEffect(savedMsg) { if (savedMsg != null) { delay(2000); savedMsg = null } }

    // Backdrop alpha is 1 - offsetY/900, clamped to 0.55..1; for example, a 90 px drag gives 0.9,
    // and 450 px would give 0.5 but is clamped to 0.55.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = (1f - (offsetY / 900f)).coerceIn(0.55f, 1f)))
            .pointerInput(Unit) {
                // Double-tap toggles the zoom: a scale above 1.2 resets to 1, otherwise it jumps
                // to 2.6.
                detectTapGestures(
                    onTap = { chrome = !chrome },
                    onDoubleTap = { scale = if (scale > 1.2f) 1f else 2.6f }
                )
            }
            .pointerInput(scale) {
                // This detector is keyed on scale, so it restarts whenever zoom changes. Drags
                // move the image only while unzoomed (scale ≤ 1.05), and upward motion stops at 0.
                // On release, a drag past 140 px closes the viewer; a shorter or cancelled drag
                // snaps back to 0.
                detectVerticalDragGestures(
                    onDragEnd = { if (offsetY > 140f) onClose() else offsetY = 0f },
                    onDragCancel = { offsetY = 0f },
                    onVerticalDrag = { _, dy -> if (scale <= 1.05f) offsetY = (offsetY + dy).coerceAtLeast(0f) }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        SubcomposeAsyncImage(
            model = url, contentDescription = name,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // The transform uses the layer's default centre origin, so zoom grows from the
                // middle, and translationY follows the drag.
                scaleX = scale; scaleY = scale; translationY = offsetY
            },
            loading = { CircularProgressIndicator(color = Color.White) },
            success = { loading = false; SubcomposeAsyncImageContent() },
            error = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.BrokenImage, null, tint = Color.Gray, modifier = Modifier.size(46.dp))
                    Spacer(Modifier.height(8.dp))
                    Text("بارگذاری تصویر ناموفق بود", color = Color.Gray, fontSize = 13.sp)
                }
            },
            contentScale = ContentScale.Fit
        )

        // نوار بالا: بستن، نام فایل، ذخیره
        AnimatedVisibility(
            visible = chrome, modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Close button; tapping it calls onClose, the same action as Back or a long
                // downward drag.
                Box(
                    Modifier.size(42.dp).background(Color.Black.copy(alpha = .45f), CircleShape)
                        .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Close, "بستن", tint = Color.White, modifier = Modifier.size(22.dp)) }
                Spacer(Modifier.size(10.dp))
                // weight(1f) lets the file name take the leftover width, so the save button stays
                // at the far end; long names are ellipsized to one line.
                Text(
                    name.orEmpty(), color = Color.White, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                )
                Box(
                    Modifier.size(42.dp).background(Color.Black.copy(alpha = .45f), CircleShape)
                        .pointerInput(Unit) {
                            // The saving flag blocks a second tap until the current save finishes,
                            // and the icon is swapped for a spinner meanwhile.
                            detectTapGestures(onTap = {
                                if (!saving) {
                                    saving = true
                                    scope.launch {
                                        // The download runs on Dispatchers.IO. Without a name, the
                                        // file name falls back to a timestamped .jpg, and the MIME
                                        // type is always image/jpeg.
                                        val f = withContext(Dispatchers.IO) {
                                            Files.download(ctx, url, name
                                                ?: "ritenger_${System.currentTimeMillis()}.jpg", "image/jpeg")
                                        }
                                        // A null result from download counts as failure.
                                        // Otherwise, the returned file is copied to Downloads
                                        // under its own name, and a failed copy fails too.
                                        if (f != null && Files.saveToDownloads(ctx, f, f.name, "image/jpeg")) {
                                            savedMsg = "در Downloads ذخیره شد"
                                        } else savedMsg = "ذخیره ناموفق بود"
                                        // The flag is reset on both the success and failure paths,
                                        // so the button becomes usable again.
                                        saving = false
                                    }
                                }
                            })
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (saving) CircularProgressIndicator(color = Color.White, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Filled.Download, "ذخیره", tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }
        }

        // Shown at the bottom above the navigation bar only while savedMsg is set; the effect
        // above removes it after two seconds.
        savedMsg?.let { msg ->
            Text(
                msg, color = Color.White, fontSize = 12.5.sp,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .navigationBarsPadding().padding(bottom = 28.dp)
                    .background(Color(0xE6191A1D), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
    }
}
