/*
 * Helpers for the Robolectric tests: a depth-first search for a view of a given class, and a
 * polling wait.
 */
package testutil

import android.view.View
import android.view.ViewGroup

/** The first view of the class in this view's tree, depth first. */
fun <T : Any> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** Runs the main looper until the condition holds, for work that comes back from other threads. */
fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // Fails with an IllegalStateException past the deadline, by default 15 × 1000 ms.
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
