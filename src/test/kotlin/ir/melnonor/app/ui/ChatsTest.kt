package ir.melnonor.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.melnonor.app.MainActivity
import ir.melnonor.app.data.Supabase
import ir.melnonor.app.themeStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Chat list, messages, media, reactions, rooms and wallpaper through MainActivity against the Supabase stand-in, signed in as the seeded "reza". */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone-sized screen: sheets fit
class ChatsTest : AppTest() {
    /** Waits for [cond], idling the main looper in between (background work resumes on it). */
    private fun await(cond: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); cond() }

    private fun signIn(user: String = "reza") {
        logIn(user)
        waitText("باشگاه کتاب")
    }

    /** The last node showing [text], pinned by its id: an index would pick again when the stories strip loads in front. */
    private fun lastNode(text: String, unmerged: Boolean = false): SemanticsNodeInteraction {
        val id = compose.onAllNodesWithText(text, useUnmergedTree = unmerged).fetchSemanticsNodes().last().id
        return compose.onNode(SemanticsMatcher("node $id") { it.id == id }, useUnmergedTree = unmerged)
    }

    /** Opens the chat whose row shows [title] (the last node: the stories strip may name the peer too). */
    private fun openChat(title: String, firstMessage: String) {
        lastNode(title).performClick()
        waitText(firstMessage)
    }

    /** Taps a message's text (not the bubble's middle, which may hold a reaction or a file row): its action sheet opens. */
    private fun select(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performClick()

    private fun serverLast() = runBlocking { app.chats.messages(vm.activeChat.value!!.id) }.last()

    /** Picks [file] through the attach sheet's [menu] entry, answering the picker's activity result. */
    private fun pick(menu: String, file: File) {
        compose.onNodeWithContentDescription("پیوست").performClick()
        compose.onNodeWithText(menu).performClick()
        val act = shadowOf(compose.activity)
        val req = act.nextStartedActivityForResult
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun chatListNewestFirstWithUnreadCounts() {
        signIn()
        // the group has two messages from others, the channel one: badges ۲ and the tab total ۴
        compose.onNodeWithText("۲").assertExists()
        compose.onNodeWithText("۴").assertExists()
        val news = compose.onNodeWithText("خبرنامه").getBoundsInRoot().top
        val club = compose.onNodeWithText("باشگاه کتاب").getBoundsInRoot().top
        assertTrue(news < club)
    }

    @Test
    fun openChatShowsMessagesAndMarksRead() {
        signIn()
        compose.onNodeWithText("باشگاه کتاب").performClick()
        waitText("کتاب این هفته: بوف کور")
        compose.onNodeWithText("📚").assertExists()
        await { vm.chats.value.first { it.title == "باشگاه کتاب" }.unread == 0 }
    }

    @Test
    fun sendTextReachesServer() {
        signIn()
        // the stories strip names سارا too; the chat row comes after it
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("تمومش کردم")
        compose.onNodeWithContentDescription("ارسال").performClick()
        waitText("تمومش کردم")
        assertEquals("تمومش کردم", serverLast().body)
    }

    @Test
    fun replyToMessage() {
        signIn()
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        select("سلام رضا! کتاب رو تموم کردی؟")
        compose.onNodeWithText("پاسخ").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("آره، دیشب")
        compose.onNodeWithContentDescription("ارسال").performClick()
        waitText("آره، دیشب")
        assertEquals("20000000-0000-4000-8000-000000000001", serverLast().replyTo)
    }

    @Test
    fun realtimeMessageBumpsRow() {
        signIn()
        Thread.sleep(1500)   // the realtime socket joins in the background
        val club = vm.chats.value.first { it.title == "باشگاه کتاب" }
        runBlocking { repoAs("sara@example.com").send(club.id, "00000000-0000-4000-8000-000000000002", "جلسه ساعت شش", null) }
        waitText("۳")   // two unread before, now three
        assertTrue(compose.onNodeWithText("باشگاه کتاب").getBoundsInRoot().top < compose.onNodeWithText("خبرنامه").getBoundsInRoot().top)
    }

    @Test
    fun adCardJoinsAndOpensPublicRoom() {
        signIn()
        waitText("به جمع برنامه‌نویسان بپیوندید")
        compose.onNodeWithText("به جمع برنامه‌نویسان بپیوندید").performClick()
        waitText("اینجا دربارهٔ برنامه‌نویسی حرف می‌زنیم.")
        assertTrue(runBlocking { app.chats.myChats() }.any { it.title == "گفت‌وگوی فناوری" })
    }

    @Test
    fun emojiIntoDraftAndSticker() {
        signIn()
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        compose.onNodeWithContentDescription("ایموجی").performClick()
        compose.onNodeWithText("😀").performClick()
        compose.onAllNodes(hasSetTextAction())[0].assert(hasText("😀"))
        compose.onNodeWithContentDescription("ارسال").performClick()
        await { serverLast().body == "😀" }
        compose.onNodeWithText("استیکر").performClick()
        compose.onNodeWithText("🥳").performClick()
        await { serverLast().let { it.kind == "sticker" && it.body == "🥳" } }
    }

    @Test
    fun sendImageOpensViewerAndPendingCardCancels() {
        signIn()
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        val png = File(compose.activity.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        pick("عکس", png)
        await { vm.pending.value == null && vm.messages.value.last().kind == "image" }
        assertEquals("image", serverLast().kind)
        compose.onNodeWithContentDescription(vm.messages.value.last().fileName!!).performClick()
        compose.onNodeWithContentDescription("بستن").assertExists()   // the media viewer
        compose.onNodeWithContentDescription("بستن").performClick()
        // a named pipe holds the upload open, so the card stays until it is cancelled
        val fifo = File(compose.activity.cacheDir, "big.txt").also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        compose.runOnUiThread { vm.sendFile(fifo, "text/plain", "big.txt") }
        compose.onNodeWithText("big.txt").assertExists()
        compose.onNodeWithContentDescription("لغو").performClick()
        compose.onNodeWithText("big.txt").assertDoesNotExist()
        thread { FileOutputStream(fifo).close() }.join(5_000)
    }

    @Test
    fun sendFileThenOpenAndSaveToDownloads() {
        signIn()
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        pick("فایل", File(compose.activity.cacheDir, "notes.txt").apply { writeText("hello") })
        await { vm.pending.value == null && vm.messages.value.last().kind == "file" }
        assertEquals("notes.txt", serverLast().fileName)
        compose.onNodeWithText("notes.txt", useUnmergedTree = true).performClick()   // download, then hand to a viewer app
        val act = shadowOf(compose.activity)
        var view: Intent? = null
        await { generateSequence { act.nextStartedActivity }.forEach { if (it.action == Intent.ACTION_VIEW) view = it }; view != null }
        assertEquals("ir.melnonor.app.fileprovider", view!!.data!!.authority)
        // tap the bubble outside the file row (its time) for the action sheet, then save
        lastNode(fmtTime(vm.messages.value.last().createdAt), unmerged = true).performClick()
        // the Downloads entry the app inserts first gets id 1 in Robolectric's resolver
        val saved = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved)
        compose.onNodeWithText("ذخیره").performClick()
        waitText("در پوشهٔ Downloads ذخیره شد")
        assertEquals("hello", saved.toString())
    }

    @Test
    fun reactForwardAndDelete() {
        signIn()
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        select("سلام رضا! کتاب رو تموم کردی؟")
        compose.onNodeWithText("👍").performClick()
        waitText("👍 ۱")
        select("سلام رضا! کتاب رو تموم کردی؟")
        compose.onNodeWithText("بازارسال").performClick()
        lastNode("باشگاه کتاب").performClick()   // the forward sheet's row (the chat list stays composed behind)
        val club = vm.chats.value.first { it.title == "باشگاه کتاب" }.id
        await { runBlocking { app.chats.messages(club) }.last().body == "سلام رضا! کتاب رو تموم کردی؟" }
        select("سلام، تقریباً. فردا می‌گم.")
        compose.onNodeWithText("حذف").performClick()
        waitText("این پیام حذف شد")
        assertTrue(runBlocking { app.chats.messages(vm.activeChat.value!!.id) }.first { it.id.endsWith("0002") }.deleted)
    }

    @Test
    fun ownerManagesMembersAndRoom() {
        signIn("sara")
        openChat("باشگاه کتاب", "کتاب این هفته: بوف کور")
        waitText("مالک")
        compose.onNodeWithContentDescription("اعضا").performClick()
        waitText("@maryam")
        fun role(u: String) = vm.members.value.firstOrNull { it.username == u }?.role
        compose.onNodeWithText("@maryam").performClick()
        compose.onNodeWithText("ارتقا به مدیر").performClick()
        await { role("maryam") == "admin" }
        compose.onNodeWithText("@reza").performClick()
        compose.onNodeWithText("عضو کردن").performClick()
        await { role("reza") == "member" }
        compose.onNodeWithText("@maryam").performClick()
        compose.onNodeWithText("حذف از کانال").performClick()
        await { role("maryam") == null }
        // the first tap lands on the members sheet's scrim and closes it
        compose.onNodeWithContentDescription("تنظیمات کانال").performClick()
        compose.onNodeWithContentDescription("تنظیمات کانال").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("کلوب کتاب")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("کتاب‌خوان‌ها")
        compose.onNodeWithText("ذخیره").performClick()
        await { vm.chats.value.any { it.title == "کلوب کتاب" } }
    }

    @Test
    fun wallpaperIsStoredAndShown() {
        signIn()
        openChat("سارا", "سلام رضا! کتاب رو تموم کردی؟")
        compose.onNodeWithContentDescription("تغییر بک‌گراند").performClick()
        compose.onNodeWithText("نیمه‌شب").performClick()
        await { runBlocking { app.themeStore.data.first()[stringPreferencesKey("wallpaper")] } == "2" }
        waitText("سلام رضا! کتاب رو تموم کردی؟")
        compose.onNodeWithContentDescription("بک‌گراند چت").assertExists()
    }

    @Test
    fun channelMemberCannotPost() {
        signIn()
        compose.onNodeWithText("خبرنامه").performClick()
        waitText("به خبرنامه خوش آمدید.")
        waitText("فقط مدیران این کانال می‌توانند پیام بفرستند")
        compose.onNodeWithContentDescription("ارسال").assertDoesNotExist()
    }
}
