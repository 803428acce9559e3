/*
 * Checks that InputFragment saves only non-blank text to TextStore, then removes itself and runs
 * its submit callback once. The local submit helper types into the edit text, taps the button and
 * idles the main looper, so the fragment's removal has taken effect before the asserts.
 */
package app.input

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import app.R
import kr.pelvara.common.photo.PhotoViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.TextStore

@RunWith(RobolectricTestRunner::class)
class InputFragmentTest {
    @Test
    fun submitSavesNonBlankTextClosesAndCallsBack() {
        val activity = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()
        var calls = 0
        val fragment = InputFragment().apply { submitCallback = { calls++ } }
        // commitNow attaches the fragment at once, so rootView is ready for the helper.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fun submit(text: String) {
            fragment.rootView.findViewById<EditText>(R.id.editText).setText(text)
            fragment.rootView.findViewById<Button>(R.id.submitButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Whitespace-only input is ignored: nothing is stored, the fragment stays added and the
        // callback is not called.
        submit("  ")
        assertNull(TextStore.store.load())
        assertTrue(fragment.isAdded)
        assertEquals(0, calls)

        // The text is stored exactly as typed, and only this submit counts as a call.
        submit("my name")
        assertEquals("my name", TextStore.store.load())
        assertFalse(fragment.isAdded)
        assertEquals(1, calls)
    }
}
