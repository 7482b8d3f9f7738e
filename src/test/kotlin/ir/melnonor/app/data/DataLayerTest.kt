/*
 * Exercises AuthRepo, ChatRepo, Files and RealtimeClient against a SupabaseStub started before
 * each test and stopped after it. setUp stores the stub's URL under "ritm_url" so the app's own
 * auth and chats reach it. Logging in through app.auth decides which user app.chats acts as, so a
 * later login switches the reader. The companion holds the seeded ids the stub's data uses.
 */
package ir.melnonor.app.data

import android.content.Context
import ir.melnonor.app.RitengerApp
import ir.melnonor.app.realtime.RealtimeClient
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SupabaseStub

/** AuthRepo, ChatRepo, Files and RealtimeClient against the Supabase stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var stub: SupabaseStub
    private lateinit var app: RitengerApp

    @Before fun setUp() {
        stub = SupabaseStub().start()
        app = RuntimeEnvironment.getApplication() as RitengerApp
        // commit() writes synchronously, so the URL is stored before the test body builds any
        // client.
        app.getSharedPreferences("ritm_app", Context.MODE_PRIVATE).edit().putString("ritm_url", stub.url).commit()
    }

    @After fun tearDown() = stub.stop()

    @Test fun loginByUsernameRestoresAndRejectsWrongPassword() = runBlocking {
        assertEquals(SARA, app.auth.login("sara", "secret123").id)
        // A new client and SessionStore over the same preferences find the saved session. This
        // shows that login persisted the session.
        assertEquals(SARA, AuthRepo(Supabase(stub.url, "anon"), SessionStore(app)).restore()?.id)
        try {
            app.auth.login("sara", "wrong"); fail()
        } catch (e: AuthError) {
            assertTrue(e.message!!.contains("Invalid login", true))
        }
        // a refresh that cannot reach the server keeps the saved session for the next start
        stub.stop()
        // The result of restore is ignored. The only check is that the stored session survives.
        runCatching { AuthRepo(Supabase(stub.url, "anon"), SessionStore(app)).restore() }
        assertEquals(SARA, SessionStore(app).load()?.userId)
    }

    @Test fun signupSignsInAndRefusesTakenUsername() = runBlocking {
        val u = app.auth.signup("neda@example.com", "neda", "ندا", "secret123")
        assertEquals("neda@example.com", u.email)
        // The second signup uses a different email but the same username, so only the username
        // clashes.
        val e = runCatching { app.auth.signup("other@example.com", "neda", "ندا", "secret123") }.exceptionOrNull()
        // The message is passed as the assertion's text, so a failure shows what was actually
        // thrown.
        assertTrue(e?.message, e?.message == "USERNAME_TAKEN")
    }

    @Test fun channelMemberCannotPost() = runBlocking {
        app.auth.login("reza", "secret123")
        try {
            // The seeded user REZA only has the member role in CHANNEL, so the send must fail with
            // CHANNEL_READ_ONLY.
            app.chats.send(CHANNEL, REZA, "سلام", null); fail()
        } catch (e: RestError) {
            assertTrue(e.message!!.contains("CHANNEL_READ_ONLY"))
        }
        assertEquals("member", app.chats.chatRole(CHANNEL))
    }

    @Test fun onlyMembersReadAChat() = runBlocking {
        app.auth.login("maryam", "secret123")
        // A non-member gets an empty list rather than an error. After switching login, REZA sees
        // both messages.
        assertTrue(app.chats.messages(PRIVATE).isEmpty())
        app.auth.login("reza", "secret123")
        assertEquals(2, app.chats.messages(PRIVATE).size)
    }

    @Test fun uploadedImageDownloadsFromItsMediaUrl() = runBlocking {
        app.auth.login("sara", "secret123")
        val f = File(app.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        // The returned storage path feeds mediaUrlFor, which must produce the stub's public object
        // URL. The download must return the same three bytes.
        val path = app.chats.uploadImage(f, SARA, "image/png")
        val url = mediaUrlFor(path, app)!!
        assertEquals("${stub.url}/storage/v1/object/public/$path", url)
        assertArrayEquals(byteArrayOf(7, 8, 9), Files.download(app, url, "copy.png", "image/png")!!.readBytes())
    }

    @Test fun realtimeDeliversAMessageToTheOtherMember() = runBlocking {
        app.auth.login("sara", "secret123")
        val got = CompletableDeferred<Msg>()
        val scope = CoroutineScope(Dispatchers.IO)
        // The callback completes the deferred with the first message received. Later completions
        // are ignored.
        val rt = RealtimeClient(app.supa.url, "anon", app.supa.http, scope) { got.complete(it) }
        rt.start(app.supa.accessToken)
        val reza = Supabase(stub.url, "anon")
        // A second client signs in as the other member by password grant, separate from the app's
        // session.
        reza.accessToken = reza.authGrant("password", """{"email":"reza@users.example","password":"secret123"}""").accessToken
        // The join and token frames race the first send, so send until one arrives.
        var m: Msg? = null
        // At most ten sends with a 500 ms wait each, so about 5 s before m stays null.
        for (i in 0 until 10) {
            ChatRepo(reza).send(PRIVATE, REZA, "پیام $i", null)
            m = withTimeoutOrNull(500) { got.await() }
            if (m != null) break
        }
        // The socket and scope are stopped before the assertions, so they are closed whichever way
        // the test ends.
        rt.stop(); scope.cancel()
        assertNotNull(m)
        assertEquals(PRIVATE, m!!.chatId)
    }

    /**
     * Seeded ids that the stub's users and chats are keyed by.
     */
    private companion object {
        const val SARA = "00000000-0000-4000-8000-000000000002"
        const val REZA = "00000000-0000-4000-8000-000000000003"
        const val PRIVATE = "10000000-0000-4000-8000-000000000001"
        const val CHANNEL = "10000000-0000-4000-8000-000000000003"
    }
}
