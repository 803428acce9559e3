/*
 * Creates Android Handlers for a Looper, asynchronous when asked and the API level allows it. On
 * first access it passes an asynchronous main-thread Handler to HandlerContext and discards any
 * failure.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Builds the main-thread context eagerly; a failure is ignored
        runCatching { HandlerContext(createHandler(Looper.getMainLooper(), true)) }.getOrNull()
    }

    fun createHandler(looper: Looper, async: Boolean): Handler {
        // Asynchronous handlers need API 16 or later; below that, or when async is false, a plain
        // Handler is returned.
        return if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 28 and later, Handler.createAsync is called through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler

            return try {
                // Otherwise it uses the hidden (Looper, Callback, Boolean) constructor, and falls
                // back to a plain Handler if that constructor is missing.
                Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
                    .newInstance(looper, null, true) as Handler
            } catch (ignore: NoSuchMethodException) {
                Handler(looper)
            }
        } else {
            Handler(looper)
        }
    }
}
