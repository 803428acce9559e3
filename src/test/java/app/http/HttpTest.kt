/*
 * Tests the HTTP layer against the in-process ChatServer stub. It checks that the retrofit chat
 * API reaches the stub, and that ErrorHandlerInterceptor turns failed calls into dialogs, toasts
 * and code-zero responses. setUp clears the stub and opens a PhotoViewActivity, which the dialogs
 * and started intents are checked against. failedCallShows queues one failure, makes a call,
 * idles, and returns the message of the alert dialog that the failure brought up.
 */
package app.http

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.resources.R
import java.io.FileNotFoundException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kr.pelvara.common.photo.PhotoViewActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.ChatServer
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private lateinit var activity: PhotoViewActivity

    @Before
    fun setUp() {
        // start returns the server, so reset can be chained. Starting from an empty stub makes the
        // room ids and counts below predictable.
        ChatServer.start().reset()
        activity = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun shown() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Fails the next call with [code] and [body] and gives the message of the dialog it brings up. */
    private fun failedCallShows(code: Int, body: String = ""): String {
        // The dialog already showing is kept so the test can prove a new one appeared, instead of
        // reading a stale one.
        val before = ShadowDialog.getLatestDialog()
        ChatServer.failNext(code, body)
        // The failure still arrives as a response carrying that status code, not as an exception.
        assertEquals(code, runBlocking { RetrofitManager.getChatApi().getRoomCount() }.code())
        // The error dialog is posted to the main looper, so it exists only after idling.
        idle()
        assertNotSame(before, dialog())
        return shown()
    }

    @Test
    fun chatApiReachesTheServerAndReadsWhatItStored() {
        // One room exists already, so the room created next gets id 2 and the count becomes 2.
        ChatServer.addRoom(5)
        val api = RetrofitManager.getChatApi()
        val created = runBlocking { api.createRoom(7) }.body()
        assertEquals(2, created)
        assertEquals(7L, ChatServer.room(2)?.otherUserId)
        assertEquals(2, runBlocking { api.getRoomCount() }.body()?.roomCount)
    }

    @Test
    fun clientErrorsShowTheServersMessageOrTheGenericOne() {
        // A JSON body with a message field is shown as it is. A body that is not JSON, or an empty
        // body, falls back to the server_error text.
        assertEquals("gone", failedCallShows(404, """{"message":"gone"}"""))
        val generic = activity.getString(R.string.server_error)
        assertEquals(generic, failedCallShows(400, "not json"))
        assertEquals(generic, failedCallShows(403))
    }

    @Test
    fun upgradeAndUnauthorizedDialogsActOnConfirm() {
        assertEquals(activity.getString(R.string.update_required_message), failedCallShows(426))
        // Confirming the 426 dialog must open the store page for this app's own package name.
        dialog().getButton(BUTTON_POSITIVE).apply { assertEquals(activity.getString(R.string.update_required_button), text) }.performClick()
        idle()
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)

        assertEquals(activity.getString(R.string.unauthorized_message), failedCallShows(401))
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the 401 dialog finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedConnectionBecomesACodeZeroResponseAndAnAlert() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        // A bare OkHttp client carrying only the interceptor tests it apart from the retrofit
        // setup.
        val client = OkHttpClient.Builder().addInterceptor(ErrorHandlerInterceptor()).build()
        val response = client.newCall(Request.Builder().url("http://localhost:$port/").build()).execute()
        val text = activity.getString(R.string.network_unavailable)
        // The interceptor answers with code 0 and the network_unavailable text as the body,
        // instead of throwing.
        assertEquals(0, response.code)
        assertEquals(text, response.body!!.string())
        // The alert is shown asynchronously, so the test waits for it rather than idling once.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(text, shown())
    }

    @Test
    fun missingUploadFileBecomesACodeZeroResponseAndAToastFromTheBackground() {
        // Interceptors run in the order they were added, so the FileNotFoundException thrown by
        // the second one passes back up through ErrorHandlerInterceptor.
        val client = OkHttpClient.Builder().addInterceptor(ErrorHandlerInterceptor()).addInterceptor { throw FileNotFoundException() }.build()
        assertEquals(0, client.newCall(Request.Builder().url("http://localhost/").build()).execute().code)
        // The toast is raised from a background thread, so the test waits for its text to appear.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.invalid_file) }
    }
}
