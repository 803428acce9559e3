/*
 * Launches block wrapped in a progress dialog for its whole run: the dialog is shown before block
 * starts and dismissed after it ends, however it ends.
 */
package app.room

import android.app.Dialog
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.pelvara.common.utils.createProgressDialog
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Returns the launched Job. context only builds the dialog; coroutineContext and start go to
 * launch unchanged.
 */
fun CoroutineScope.launchWithProgress(
    context: Context,
    coroutineContext: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
) = launch(coroutineContext, start) {
    var progress: Dialog? = null
    // The dialog is created and shown on Main whatever dispatcher the coroutine runs on.
    withContext(Dispatchers.Main) {
        progress = context.createProgressDialog()
        progress?.show()
    }
    try {
        block()
    } finally {
        // Dismissed also when block throws or the coroutine is cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            progress?.dismiss()
        }
    }
}
