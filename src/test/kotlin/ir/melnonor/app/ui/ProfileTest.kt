/*
 * Signs in as reza, sara or admin through MainActivity and drives the profile, post, story and
 * admin screens. It checks results on screen and, through app.chats, on the server. The photo
 * picker is answered by hand: pickPng taps a button, then returns a file URI as the result of the
 * activity that tap started, through Robolectric's shadow. Text fields without unique labels are
 * found by index among nodes with a set-text action, so reordering a screen's fields changes which
 * one a test types into. The story-viewer test turns off the Compose clock's auto-advance to step
 * its timer by hand.
 */
package ir.melnonor.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.melnonor.app.MainActivity
import ir.melnonor.app.data.Supabase
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Avatar, posts, profile code, stories and the admin console through MainActivity against the Supabase stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileTest : AppTest() {
    /**
     * The chat list title "گفتگوها" appearing marks the end of sign-in.
     */
    private fun signIn(user: String) {
        logIn(user)
        waitText("گفتگوها")
    }

    // the closed drawer repeats the tab names; the bottom bar's come first
    private fun tab(name: String) = compose.onAllNodesWithText(name)[0].performClick()

    /** Taps [button], then answers the photo picker it launched with a small PNG from the cache dir. */
    private fun pickPng(button: String, png: File = File(compose.activity.cacheDir, "pick.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }) {
        // The default png is written afresh each time the default is evaluated: a blank 40×30 RGB
        // image.
        compose.onNodeWithText(button).performScrollTo().performClick()
        val act = shadowOf(compose.activity)
        // The tap must have started an activity for result; its intent is answered with RESULT_OK
        // and the file URI. Passing a file that was never written simulates a pick that cannot be
        // read.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    @Test
    fun textPostAddedThenDeleted() {
        signIn("reza")
        tab("پروفایل")
        waitText("متن")
        compose.onNodeWithText("متن").performScrollTo().performClick()
        waitText("انتشار")
        // The first text field on the composer is the post body.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("یادداشت تازه")
        compose.onNodeWithText("انتشار").performClick()
        waitText("پست منتشر شد")
        val uid = app.auth.user!!.id
        // The list must equal exactly this one post, so reza must have no posts before the test.
        assertEquals(listOf("یادداشت تازه"), runBlocking { app.chats.myPosts(uid) }.map { it.text })
        // Tapping the post opens its actions, among them "حذف" (delete).
        compose.onNodeWithText("یادداشت تازه").performScrollTo().performClick()
        compose.onNodeWithText("حذف").performClick()
        // The server is polled until the deletion lands.
        compose.waitUntil(10_000) { runBlocking { app.chats.myPosts(uid) }.isEmpty() }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun storyStripOpensViewerThatCloses() {
        signIn("sara")
        // her own story has a cell in the strip beside "استوری من"
        val ownCell = hasText("سارا") and hasClickAction()
        // The strip loads asynchronously, so the test waits for sara's clickable cell before
        // tapping it.
        compose.waitUntil(10_000) { compose.onAllNodes(ownCell).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(ownCell)[0].performClick()
        waitText("صبح بخیر ☕")
        // The viewer closes through the button whose content description is "بستن" (close).
        compose.onNodeWithContentDescription("بستن").performClick()
        waitText("صبح بخیر ☕", gone = true)
    }

    @Test
    fun adminConsoleOnlyForAdmins() {
        signIn("reza")
        tab("تنظیمات")
        waitText("زبان")
        // No node with the admin panel label may exist for a non-admin.
        assertTrue(compose.onAllNodesWithText("پنل مدیریت").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun adminSeesStatsAndBroadcasts() {
        signIn("admin")
        tab("تنظیمات")
        waitText("پنل مدیریت")
        compose.onNodeWithText("پنل مدیریت").performScrollTo().performClick()
        // The text "messages" appearing marks the stats as loaded.
        waitText("messages")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("خبر")
        // The two fields are filled in screen order before sending to all users.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("نسخه تازه آمد")
        compose.onNodeWithText("ارسال به همه").performScrollTo().performClick()
        waitText("پیام همگانی ارسال شد ✅")
    }

    @Test
    fun avatarAndPhotoPostFromPicker() {
        signIn("reza")
        tab("پروفایل")
        waitText("تنظیم عکس")
        val uid = app.auth.user!!.id
        pickPng("تنظیم عکس")
        waitText("عکس پروفایل به\u200cروز شد")
        // The uploaded avatar is stored under a media/<user id>/ path.
        assertTrue(runBlocking { app.chats.myState() }!!.avatarUrl!!.startsWith("media/$uid/"))
        pickPng("عکس")
        waitText("پست منتشر شد")
        // single() fails unless exactly one post exists, and that post must carry an image path.
        assertNotNull(runBlocking { app.chats.myPosts(uid) }.single().imagePath)
        // a picked image that can no longer be read is reported, and the last one is not posted again
        pickPng("عکس", File(compose.activity.cacheDir, "gone.png"))
        waitText("خواندن عکس ناموفق بود")
        // The count staying at 1 shows that nothing was posted for the unreadable file.
        assertEquals(1, runBlocking { app.chats.myPosts(uid) }.size)
    }

    @Test
    fun profileCodeDialogAndShare() {
        signIn("reza")
        tab("پروفایل")
        waitText("کد پروفایل")
        compose.onNodeWithText("کد پروفایل").performScrollTo().performClick()
        // The dialog shows reza's profile link; closing it must remove the link from the screen.
        waitText("https://app.example/@reza")
        compose.onNodeWithText("بستن").performClick()
        waitText("https://app.example/@reza", gone = true)
        compose.onNodeWithText("اشتراک").performScrollTo().performClick()
        // The share button starts a chooser wrapping a send intent that carries the same link as
        // plain text.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The getParcelableExtra(name, Class) overload exists only from API 33, so the test SDK
        // must be at least that.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://app.example/@reza", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // a phone-sized screen: the composer's publish button fits
    fun ultraUserPublishesStory() {
        signIn("sara")
        compose.onAllNodesWithText("استوری من")[0].performClick()
        waitText("افزودن عکس")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("کتاب تازه")
        compose.onNodeWithText("انتشار").performClick()
        waitText("استوری منتشر شد ✅")
        // The new story must show up in the feed built for sara's own id.
        assertTrue(runBlocking { app.chats.storyFeed(listOf(app.auth.user!!.id)) }.any { it.text == "کتاب تازه" })
    }

    @Test
    fun othersSeeTheStoryLock() {
        signIn("reza")
        compose.onAllNodesWithText("استوری من")[0].performClick()
        // reza's plan lacks the story feature, so the composer shows the plan-lock notice and
        // keeps publish disabled.
        waitText("استوری و استوری چندپستی مخصوص پلن Ultra است. با ارتقای پلن فعال می‌شود.")
        compose.onNodeWithText("انتشار").assertIsNotEnabled()
    }

    @Test
    fun storyViewerPausesStepsAndCloses() {
        // Gives sara a second text story, so the viewer has a next item to step to.
        runBlocking { repoAs("sara@example.com").storyAdd("text", "پست دوم", null, "#000000", "md", "center", 0.5) }
        signIn("reza")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("سارا").fetchSemanticsNodes().size >= 2 }
        compose.onAllNodesWithText("سارا")[0].performClick()
        waitText("صبح بخیر ☕")
        // RTL: the right half goes back, the left half forward. Holding pauses the 5 s clock.
        compose.mainClock.autoAdvance = false
        compose.onRoot().performTouchInput { down(centerRight - Offset(40f, 0f)) }
        // 8 s is 3 s past the 5 s story time, so without the pause the viewer would have moved on.
        compose.mainClock.advanceTimeBy(8_000)
        assertTrue(compose.onAllNodesWithText("پست دوم").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("صبح بخیر ☕").assertExists()
        compose.onRoot().performTouchInput { up() }
        // Taps 40 px inside each half's edge so they land clearly within that half. Each tap is
        // followed by 500 ms of clock time to let the change show.
        compose.onRoot().performTouchInput { click(centerLeft + Offset(40f, 0f)) }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("پست دوم").assertExists()
        compose.onRoot().performTouchInput { click(centerRight - Offset(40f, 0f)) }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("صبح بخیر ☕").assertExists()
        // Auto-advance must be back on before waitText, or recomposition would stall.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithContentDescription("بستن").performClick()
        waitText("صبح بخیر ☕", gone = true)
    }
}
