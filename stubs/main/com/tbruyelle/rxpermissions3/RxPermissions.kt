// Stand-in for RxPermissions (not served): checks the permissions, asks the system for the missing
// ones through a headless fragment, and emits whether all are granted.
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {
    fun request(vararg permissions: String): Observable<Boolean> {
        // Permissions are checked and the request fragment added right at the call, whereas
        // RxPermissions does this only when the result is subscribed.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return Observable.just(true)
        val fragment = RequestFragment(missing.toTypedArray())
        activity.supportFragmentManager.beginTransaction().add(fragment, "RxPermissions").commitNow()
        return fragment.result
    }

    class RequestFragment(private val permissions: Array<String>) : Fragment() {
        val result: PublishSubject<Boolean> = PublishSubject.create()

        override fun onStart() {
            super.onStart()
            @Suppress("DEPRECATION")
            requestPermissions(permissions, 42)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            result.onComplete()
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
