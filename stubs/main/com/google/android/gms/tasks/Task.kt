// Stand-in for Play services' Task, part of the Firebase phone sign-in stand-in: an already
// finished result whose listeners run on the main thread.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    /**
     * Ignores the activity; Play services drops the listener once it stops.
     */
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>) = addOnCompleteListener(listener)
}
