package ir.melnonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.melnonor.app.data.StoryUser
import kotlinx.coroutines.delay

/**
 * نمایش استوری‌ها: پست‌های هر کاربر به ترتیب، با نگه‌داشتن انگشت مکث می‌کند،
 * لمس یک سو بعدی و سوی دیگر قبلی؛ پس از آخرین پست بسته می‌شود.
 */
@Composable
fun StoryViewer(stories: List<StoryUser>, startIndex: Int, baseUrl: String, onClose: () -> Unit) {
    var user by remember { mutableIntStateOf(startIndex) }
    var post by remember { mutableIntStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    val paused = remember { mutableStateOf(false) }
    val current = stories.getOrNull(user)
    val posts = current?.posts?.sortedWith(StoryCreatedAtComparator()) ?: emptyList()
    val story = posts.getOrNull(post)

    fun next() {
        progress = 0f
        if (post + 1 < posts.size) post++
        else if (user + 1 < stories.size) { user++; post = 0 }
        else onClose()
    }
    fun previous() {
        progress = 0f
        if (post > 0) post--
        else if (user > 0) { user--; post = (stories[user].posts.size - 1).coerceAtLeast(0) }
    }

    // Each post shows for five seconds; the clock stands still while paused.
    LaunchedEffect(user, post, story == null) {
        if (story == null) return@LaunchedEffect
        while (progress < 1f) {
            delay(50)
            if (!paused.value) progress += 0.01f
        }
        next()
    }

    val bgColor = runCatching { Color(android.graphics.Color.parseColor(story?.bg ?: "#17212B")) }.getOrDefault(Color(0xFF17212B))
    Box(Modifier.fillMaxSize().background(if (story == null) Color.Black else bgColor)) {
        if (story != null) {
            mediaUrl(story.imagePath, baseUrl)?.let { url ->
                AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.fillMaxSize().background(Color(0x44000000)))
            }
            story.text?.takeIf { it.isNotBlank() }?.let { text ->
                val pos = story.pos ?: 0.5
                Text(
                    text,
                    modifier = Modifier
                        .align(storyTextAnchor(pos.toFloat()))
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 90.dp),
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight(600),
                    textAlign = storyTextAlign(story.align),
                )
            }
        } else {
            Text(t("استوری‌ها"), color = Color.White, modifier = Modifier.align(Alignment.Center))
        }

        // Two halves: the first goes back, the second forward; holding either pauses.
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxHeight().pointerInput(user, post) {
                detectTapGestures(onPress = { pressPauseOnPrevious(paused, it) }, onTap = { previous() })
            })
            Box(Modifier.weight(1f).fillMaxHeight().pointerInput(user, post) {
                detectTapGestures(onPress = { pressPauseOnNext(paused, it) }, onTap = { next() })
            })
        }

        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                posts.forEachIndexed { i, _ ->
                    val f = when { i < post -> 1f; i == post -> progress; else -> 0f }
                    Box(Modifier.weight(1f).height(3.dp).background(Color(0x55FFFFFF), RoundedCornerShape(2.dp))) {
                        Box(Modifier.fillMaxWidth(f).height(3.dp).background(Color.White, RoundedCornerShape(2.dp)))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                current?.let {
                    Avatar(it.profile.avatarUrl, it.profile.displayName, it.profile.id, 36.dp, baseUrl)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(it.profile.displayName ?: it.profile.username ?: "", color = Color.White, fontWeight = FontWeight(600), fontSize = 14.sp)
                        Text(fmtTime(story?.createdAt), color = Color(0xCCFFFFFF), fontSize = 11.sp)
                    }
                } ?: Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Close, t("بستن"), tint = Color.White, modifier = Modifier.tap { onClose() }.padding(6.dp))
            }
        }
    }
}
