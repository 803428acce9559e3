/*
 * Drives PhoneVerifyDialog against the ChatServer stub and the test FirebaseAuth. The test
 * FirebaseAuth's inbox maps an international number to the code sent to it. setUp resets the stub,
 * sets Common.application, adds the dialog to a bare activity and idles so that its view exists.
 * sendCode and enterCode each type into a field, tap a button and idle. The tests cover sign-in, a
 * dropped token request, number formatting, a wrong code, a rejected number and the resend
 * countdown.
 */
package app.phoneverify

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.common.Common
import app.common.R
import com.google.firebase.auth.FirebaseAuth
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PhoneVerifyDialogTest {
    private val dialog = PhoneVerifyDialog()
    private lateinit var view: View
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val phone get() = view.findViewById<EditText>(R.id.edit_phone_number)
    private val send get() = view.findViewById<Button>(R.id.send_code_button)

    @Before
    fun setUp() {
        ChatServer.start()
        ChatServer.reset()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Common.application = activity.application
        // commit is asynchronous, and the idle after it runs the transaction so that requireView
        // succeeds.
        activity.supportFragmentManager.beginTransaction().add(dialog, "verify").commit()
        looper.idle()
        view = dialog.requireView()
    }

    private fun sendCode(number: String) {
        phone.setText(number)
        send.performClick()
        looper.idle()
    }

    private fun enterCode(code: String) {
        view.findViewById<EditText>(R.id.edit_verify_code).setText(code)
        view.findViewById<Button>(R.id.verify_code_button).performClick()
        looper.idle()
    }

    @Test
    fun rightCodeSignsInSendsTheIdTokenAndCloses() {
        sendCode("010-1234-5678")
        // The number typed as 010-1234-5678 is looked up in the inbox as +821012345678, with the
        // leading 0 replaced by +82.
        enterCode(FirebaseAuth.getInstance().inbox.getValue("+821012345678"))
        // Posting the ID token to the server and dismissing the dialog both happen asynchronously,
        // so the test waits for both.
        waitUntil { ChatServer.authTokens.isNotEmpty() && !dialog.isAdded }
        assertTrue(ChatServer.authTokens.single().startsWith("id-token-"))
    }

    @Test
    fun aDroppedTokenRequestClosesTheSpinnerAndLeavesTheDialogOpen() {
        sendCode("01012345678")
        // The connection drop is switched on only after the code is sent, so only the token
        // request fails.
        ChatServer.dropConnections = true
        enterCode(FirebaseAuth.getInstance().inbox.getValue("+821012345678"))
        // The latest dialog must be the progress spinner, not this dialog, and it must already be
        // closed.
        waitUntil { ShadowDialog.getLatestDialog().let { it !== dialog.dialog && !it.isShowing } }
        assertTrue(dialog.isAdded)
    }

    @Test
    fun formattedNumberBecomesDigitsAndEnablesSendOnlyWhenValid() {
        // Dashes are stripped as they are typed. Ten digits is one short of a valid number, so
        // send stays disabled.
        phone.setText("010-1234-567")
        assertEquals("0101234567" to false, phone.text.toString() to send.isEnabled)
        phone.setText("010-1234-5678")
        assertEquals("01012345678" to true, phone.text.toString() to send.isEnabled)
        // After reformatting, the cursor sits after the last of the 11 digits.
        assertEquals(11, phone.selectionEnd)
    }

    @Test
    fun wrongCodeShowsTheToastAndLeavesTheDialogOpen() {
        sendCode("01012345678")
        // A code that the inbox never sent is rejected with a toast, and no token reaches the
        // server.
        enterCode("1234567")
        assertEquals("인증코드를 잘못 입력했습니다", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().let { it !== dialog.dialog && !it.isShowing }) // the spinner came and went
        assertTrue(dialog.isAdded)
        assertTrue(ChatServer.authTokens.isEmpty())
    }

    @Test
    fun rejectedNumberIsReportedAndSendIsEnabledAgain() {
        // The stub rejects this number. The failure is reported to the server with type "phone
        // auth", and send becomes usable again.
        sendCode("0101234")
        waitUntil { ChatServer.clientErrors.isNotEmpty() }
        assertEquals("phone auth", ChatServer.clientErrors.single()["type"])
        assertTrue(send.isEnabled)
    }

    @Test
    fun countdownRunsFromTwoMinutesThenEnablesSendAndRestartsOnTheNextCode() {
        val countdown = view.findViewById<TextView>(R.id.countdown_text)
        // Runs twice to prove that sending a new code restarts the countdown from the top.
        repeat(2) {
            sendCode("01012345678")
            looper.idleFor(Duration.ofSeconds(1))
            // One second in, the countdown shows 02:00 and send is locked.
            assertEquals("02:00" to false, countdown.text.toString() to send.isEnabled)
            // At 101 seconds, still short of two minutes, send stays locked.
            looper.idleFor(Duration.ofSeconds(100))
            assertFalse(send.isEnabled)
            looper.idleFor(Duration.ofSeconds(30)) // Robolectric moves its clock on each redraw, so ticks drift
            // At 131 seconds the countdown shows 00:01 and send is enabled again. The 11 seconds
            // past two minutes absorb the drift noted above.
            assertEquals("00:01" to true, countdown.text.toString() to send.isEnabled)
        }
    }
}
