/*
 * Base activity that fills Common on create and on resume, so Common.activity is always the last
 * one resumed. On destroy it cancels its coroutines.
 */
package base

import android.os.Bundle
import app.common.Common
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.android.ActivityEvent
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** An AppCompat screen that is a coroutine scope until it is destroyed and keeps Common current. */
abstract class BaseActivity : RxAppCompatActivity(), CoroutineScope by MainScope() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so code that runs during creation can already read
        // Common.application.
        Common.application = application
        Common.activity = this
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        Common.activity = this
    }

    override fun onDestroy() {
        // Cleared only while this activity is still current, since a newer one may already have
        // resumed.
        if (Common.activity === this) Common.activity = null
        cancel()
        super.onDestroy()
    }

    fun <T : Any> bindUntilDestroy(): LifecycleTransformer<T> = bindUntilEvent(ActivityEvent.DESTROY)
}
