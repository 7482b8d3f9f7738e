/*
 * Drives the contacts screen, user search, the add-contact screen and room creation through
 * MainActivity, on top of AppTest's harness. Every test first signs in as the seeded user "sara"
 * and opens contacts. Results are read from MainViewModel's activeChat and, for new rooms, from
 * the server's member list.
 */
package ir.melnonor.app.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.melnonor.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Contacts, user search, room creation and the add-contact screen through MainActivity against the Supabase stand-in, signed in as the seeded "sara". */
@RunWith(AndroidJUnit4::class)
class ContactsTest : AppTest() {
    private fun openContacts() {
        logIn("sara")
        waitText("مخاطبین جدید")
        compose.onNodeWithText("مخاطبین جدید").performClick()
        // Waiting for the sort-order caption ensures the contacts list has rendered before the
        // test touches it.
        waitText("مرتب‌شده بر اساس آخرین بازدید")
    }

    @Test
    fun contactsListShowsPrivateChatsAndOpensOne() {
        openContacts()
        // Only the private chat counts as a contact. The group chat must not be listed.
        compose.onNodeWithText("1 مخاطب").assertExists()
        compose.onNodeWithText("باشگاه کتاب").assertDoesNotExist()
        compose.onNodeWithText("رضا").performClick()
        // Opening a chat sets activeChat asynchronously, so the test polls the view model.
        compose.waitUntil(10_000) { vm.activeChat.value != null }
        assertEquals("10000000-0000-4000-8000-000000000001", vm.activeChat.value?.id)
    }

    @Test
    fun searchStartsDm() {
        openContacts()
        compose.onNodeWithContentDescription("جستجو").performClick()
        // The prefix "ma" must find the user whose handle is @maryam. Tapping that user opens a
        // direct chat with her seeded id as peer.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ma")
        waitText("@maryam")
        compose.onNodeWithText("@maryam").performClick()
        compose.waitUntil(10_000) { vm.activeChat.value != null }
        assertEquals("00000000-0000-4000-8000-000000000004", vm.activeChat.value?.peerId)
    }

    @Test
    fun addContactScreenSharesInviteAndStartsDm() {
        openContacts()
        compose.onNodeWithContentDescription("مخاطب جدید").performClick()
        // The query "Rez", with a capital first letter, must still list @reza.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Rez")
        waitText("@reza")
        compose.onNodeWithText("دعوت با لینک").performClick()
        // The invite is a chooser wrapping an ACTION_SEND intent.
        val share = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        compose.onNodeWithText("@reza").performClick()
        compose.waitUntil(10_000) { vm.activeChat.value != null }
        // Tapping an existing contact must reopen the existing private chat rather than create a
        // new one.
        assertEquals("10000000-0000-4000-8000-000000000001", vm.activeChat.value?.id)
    }

    @Test
    fun createGroupWithMemberOpensIt() {
        openContacts()
        compose.onAllNodesWithText("گروه جدید")[0].performClick() // [1] is the closed drawer's row
        waitText("ساخت گروه")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("تیم تست")
        compose.onNodeWithText("ساخت گروه").performScrollTo()
        compose.onAllNodesWithText("رضا")[1].performClick() // [0] is the contact list under the screen
        compose.onNodeWithText("ساخت گروه").performClick()
        compose.waitUntil(10_000) { vm.activeChat.value != null }
        val room = vm.activeChat.value!!
        assertEquals("تیم تست", room.title)
        // The new group's members must be exactly the creator and the one selected contact, so the
        // creator is added without being picked.
        val members = runBlocking { app.chats.roomMembers(room.id) }.map { it.userId }.toSet()
        assertEquals(setOf("00000000-0000-4000-8000-000000000002", "00000000-0000-4000-8000-000000000003"), members)
    }

    @Test
    fun publicChannelNeedsAValidHandle() {
        openContacts()
        compose.onAllNodesWithText("کانال جدید")[0].performClick()
        waitText("ساخت کانال")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("خبرهای تیم")
        // The first toggle makes the channel public. After it, the third text field takes the
        // handle.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("ab")
        // The handle "ab" must leave the create button disabled.
        compose.onNodeWithText("ساخت کانال").performScrollTo().assertIsNotEnabled()
        // Input is appended, so the handle becomes "ab_news", which enables the button.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("_news")
        compose.onNodeWithText("ساخت کانال").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { vm.activeChat.value != null }
        assertEquals("channel", vm.activeChat.value!!.type)
        assertEquals("خبرهای تیم", vm.activeChat.value!!.title)
    }
}
