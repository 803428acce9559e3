/*
 * Coroutines dispatched here resume on the handler's thread, always posted to the end of its
 * queue, even when already on that thread.
 */
package app.handler

import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** A coroutine dispatcher that runs its work through the given handler. */
class HandlerContext(private val handler: Handler) : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
