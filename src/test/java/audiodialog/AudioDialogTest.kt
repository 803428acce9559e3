/*
 * Tests AudioRecordDialog and AudioPlayerDialog with Robolectric's media shadows. The record
 * dialog moves from idle to recording, to ready, to playing and back to ready, and each state has
 * its own button icon, confirm state and time text. Confirm hands the recorded file to the
 * callback and closes the dialog. A shadow recorder that always throws covers the failure path.
 * The player dialog plays a Uri and returns to the play icon when it ends. show adds a dialog
 * fragment, idles and returns its view, and the View extensions read the state that the asserts
 * compare.
 */
package audiodialog

import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.R
import app.common.Common
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioDialogTest {
    /**
     * Common.application is set as soon as the activity exists, before any dialog is shown.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        .also { Common.application = it.application }
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun show(dialog: DialogFragment): View {
        activity.supportFragmentManager.beginTransaction().add(dialog, "audio").commit()
        looper.idle()
        return dialog.requireView()
    }

    /**
     * createdFromResId tells which drawable resource the record button is showing now.
     */
    private fun View.icon() = shadowOf(findViewById<ImageButton>(R.id.button_record).drawable).createdFromResId
    private fun View.confirmEnabled() = findViewById<View>(R.id.button_audio_confirm).isEnabled
    private fun View.time() = findViewById<TextView>(R.id.txt_audio_time).text.toString()
    private fun View.tap(id: Int = R.id.button_record) = findViewById<View>(id).performClick()

    @Test
    fun recordDialogGoesIdleRecordingReadyPlaybackReadyAndConfirmHandsOverTheFile() {
        // Every data source reports a 1000 ms clip with no preparation delay, so playback ends
        // within the two seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        var handed: File? = null
        val dialog = AudioRecordDialog { handed = it }
        val view = show(dialog)
        // Idle state: the microphone icon, confirm disabled and the hint text.
        assertEquals(listOf(R.drawable.ic_microphone, false, activity.getString(R.string.hint_record_audio)),
            listOf(view.icon(), view.confirmEnabled(), view.time()))
        view.tap()
        // The first tap starts recording: the stop icon, a 00:00 timer, and confirm still
        // disabled.
        assertEquals(listOf(R.drawable.ic_stop, false, "00:00"), listOf(view.icon(), view.confirmEnabled(), view.time()))
        view.tap()
        // The second tap stops recording. The play icon returns and confirm turns on.
        assertEquals(listOf(R.drawable.ic_play, true), listOf(view.icon(), view.confirmEnabled()))
        view.tap()
        // The third tap plays the recording back, and confirm stays enabled.
        assertEquals(listOf(R.drawable.ic_stop, true, "00:00"), listOf(view.icon(), view.confirmEnabled(), view.time()))
        looper.idleFor(Duration.ofSeconds(2)) // plays to the end
        assertEquals(listOf(R.drawable.ic_play, true), listOf(view.icon(), view.confirmEnabled()))
        view.tap(R.id.button_audio_confirm)
        looper.idle()
        // The file handed over must exist on disk, and confirm also closes the dialog.
        assertTrue(handed!!.exists())
        assertFalse(dialog.isAdded)
    }

    /** A microphone that cannot record: start fails, so stop fails too. */
    @Implements(MediaRecorder::class)
    class BrokenRecorder : ShadowMediaRecorder() {
        /**
         * start always throws, so recording never begins, and stop throws as well.
         */
        @Implementation override fun start(): Unit = throw IllegalStateException("no microphone")
        @Implementation override fun stop(): Unit = throw IllegalStateException("not started")
        /**
         * Notes that release happened, then still performs the normal shadow release.
         */
        @Implementation override fun release() { released = true; super.release() }
        /**
         * Kept on the companion because Robolectric creates the shadow instance itself, out of the
         * test's reach.
         */
        companion object { var released = false }
    }

    @Test
    @Config(shadows = [BrokenRecorder::class])
    fun aRecordingThatFailsReleasesTheRecorderAndStartsOver() {
        var handed: File? = null
        val view = show(AudioRecordDialog { handed = it })
        // The failed start shows the cannot_start_record toast and must release the recorder.
        view.tap()
        assertEquals(activity.getString(R.string.cannot_start_record), ShadowToast.getTextOfLatestToast())
        assertTrue(BrokenRecorder.released)
        // Tapping again fails the same way and leaves the microphone icon with confirm disabled.
        view.tap()
        assertEquals(listOf(R.drawable.ic_microphone, false), listOf(view.icon(), view.confirmEnabled()))
        // Confirm with no finished recording hands nothing over.
        view.tap(R.id.button_audio_confirm)
        assertNull(handed)
    }

    @Test
    fun playerDialogPlaysTheUriAndReturnsToIdleAtTheEnd() {
        val uri = Uri.parse("file:///sdcard/clip.m4a")
        // Registers a 1500 ms clip for exactly this Uri's data source, so two seconds of idling
        // reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()), MediaInfo(1500, 0))
        val view = show(AudioPlayerDialog(uri))
        assertEquals(R.drawable.ic_play, view.icon())
        view.tap()
        assertEquals(listOf(R.drawable.ic_stop, "00:00"), listOf(view.icon(), view.time()))
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(R.drawable.ic_play, view.icon())
    }
}
