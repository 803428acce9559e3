/*
 * Robolectric tests for small shared pieces: the action menu dialog and its adapter, the progress
 * wrapper around a coroutine block, the main-looper handler factory and the coroutine helpers.
 * Each test uses a bare AppCompatActivity and drives the UI by hand. It then calls idle() so that
 * queued main-looper work, such as showing a dialog, dismissing it or running a posted runnable,
 * has happened before the asserts.
 */
package app

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coroutine.CoroutineUtilsKt
import app.handler.MainHandler
import app.menu.ActionMenu
import app.menu.MenuAdapter
import app.menu.MenuItem
import app.room.launchWithProgress
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testutil.find

@RunWith(RobolectricTestRunner::class)
class BasicsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Runs every task already due on the main looper. Showing and dismissing dialogs and posted
     * runnables only take effect after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun actionMenuListsTheMenuAndReportsTheClickedItem() {
        var clicked: MenuItem? = null
        val menu = ActionMenu(activity, R.menu.menu_room, onItemClick = { clicked = it })
        // The menu resource must hold exactly these two items in this order, because the row index
        // picked below relies on it.
        assertEquals(listOf(R.id.menuDeleteAll, R.id.menuPointTransfer), menu.items.map { it.id })
        menu.show(activity)
        idle()
        val list = ShadowDialog.getLatestDialog().window!!.decorView.find(RecyclerView::class.java)!!
        // A RecyclerView that was never attached has no child rows until it is measured and laid
        // out, so it is forced into a 1000 px square.
        list.measure(1000, 1000)
        list.layout(0, 0, 1000, 1000)
        // Index 1 is the second row, the point-transfer item.
        val row = list.getChildAt(1)
        assertEquals(activity.getString(R.string.point_transfer), row.findViewById<TextView>(R.id.title).text)
        row.performClick()
        assertEquals(R.id.menuPointTransfer, clicked?.id)
        // One click both reports the item and dismisses the menu dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun menuAdapterShowsTheIconOnlyWhenIconsAreOnAndTheItemHasOne() {
        val icon = activity.getDrawable(R.drawable.ic_play)
        val items = listOf(MenuItem(1, "a", icon), MenuItem(2, "b", null))
        val parent = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // Builds a fresh holder and binds it for the position directly, with no layout pass, then
        // reads whether its icon is visible.
        fun iconShown(adapter: MenuAdapter, position: Int) = adapter.createViewHolder(parent, 0)
            .also { adapter.bindViewHolder(it, position) }.icon.visibility == android.view.View.VISIBLE
        // The last constructor argument switches icons on or off. The adapter built with false
        // hides the icon even for item 1, which has one.
        val withIcons = MenuAdapter(items, null, R.layout.item_action_menu, true)
        assertTrue(iconShown(withIcons, 0))
        assertFalse(iconShown(withIcons, 1))
        assertFalse(iconShown(MenuAdapter(items, null, R.layout.item_action_menu, false), 0))
    }

    @Test
    fun launchWithProgressShowsTheDialogWhileTheBlockRuns() {
        var shownDuringBlock = false
        // Dispatchers.Main posts to the main looper, so the block runs only during idle() below.
        // It records whether the progress dialog is already showing while the block runs.
        CoroutineScope(Dispatchers.Main).launchWithProgress(activity) {
            shownDuringBlock = ShadowDialog.getLatestDialog()?.isShowing == true
        }
        idle()
        assertTrue(shownDuringBlock)
        // The same latest dialog must be dismissed once the block has returned.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun createHandlerGivesAnAsyncHandlerOnTheLooper() {
        // The second argument asks for an asynchronous handler. This test checks only that the
        // handler is bound to the given looper and that posted work runs.
        val handler = MainHandler.createHandler(Looper.getMainLooper(), true)
        assertSame(Looper.getMainLooper(), handler.looper)
        var ran = false
        handler.post { ran = true }
        idle()
        assertTrue(ran)
    }

    @Test
    fun coroutineUtilsCreateInterceptAndMarkSuspension() {
        var outcome: Result<Int>? = null
        val completion = Continuation<Int>(EmptyCoroutineContext) { outcome = it }
        val block: suspend String.() -> Int = { length }
        // The suspend lambda with receiver is cast to its JVM form, a two-argument function taking
        // the receiver and a continuation, which is the shape createCoroutine takes.
        @Suppress("UNCHECKED_CAST")
        val coroutine = CoroutineUtilsKt.createCoroutine(block as Function2<String, Continuation<Int>, Any?>, "four", completion)
        // Creating the coroutine does not run it. The body runs only on the first resume, which is
        // given Unit.
        assertNull(outcome)
        coroutine.resumeWith(Result.success(Unit))
        // The receiver "four" has length 4, and that value reaches the completion as a success.
        assertEquals(4, outcome?.getOrNull())
        // A continuation whose context has no dispatcher intercepts to itself.
        assertSame(completion, CoroutineUtilsKt.intercept(completion))
        val dispatched = block.createCoroutineUnintercepted("x", Continuation(Dispatchers.Main) {})
        // With Dispatchers.Main in its context, the continuation is wrapped in a dispatching one,
        // so a different object comes back.
        assertNotSame(dispatched, CoroutineUtilsKt.intercept(dispatched))
        // The helper must return the same marker object that kotlin.coroutines.intrinsics uses to
        // signal a suspended call.
        assertSame(COROUTINE_SUSPENDED, CoroutineUtilsKt.getSuspendedMarker())
    }
}
