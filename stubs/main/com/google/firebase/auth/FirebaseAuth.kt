// Stand-in for Firebase phone sign-in (a sign-in service, not served here). Verifying a valid number
// "sends" a code that it keeps in `inbox` (the phone's messages); signing in succeeds only with that
// code; a signed-in user gives an ID token. Nothing leaves this machine.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class FirebaseUser(val phoneNumber: String) {
    /**
     * forceRefresh is ignored and each call gives a new random token.
     */
    fun getIdToken(forceRefresh: Boolean) = Task(GetTokenResult("id-token-" + UUID.randomUUID()), null)
}

class GetTokenResult(val token: String?)

class AuthResult(val user: FirebaseUser?)

class PhoneAuthCredential(val verificationId: String, val smsCode: String?)

class FirebaseAuth private constructor() {
    /** The codes "sent by SMS", by phone number. */
    val inbox = mutableMapOf<String, String>()
    internal val pending = mutableMapOf<String, Pair<String, String>>()
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val (phone, code) = pending[credential.verificationId]
            ?: return Task(null, FirebaseAuthInvalidCredentialsException("unknown verification id"))
        if (code != credential.smsCode) return Task(null, FirebaseAuthInvalidCredentialsException("wrong code"))
        pending.remove(credential.verificationId)
        currentUser = FirebaseUser(phone)
        return Task(AuthResult(currentUser), null)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class PhoneAuthOptions private constructor(val auth: FirebaseAuth, val phoneNumber: String?, val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks?) {
    class Builder(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * The timeout is ignored here; Firebase uses it as the longest wait for automatic SMS
         * retrieval.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(auth, phoneNumber, callbacks)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
    }

    companion object {
        private val random = SecureRandom()

        /** A number in international form, +82 and 9 or 10 digits, gets a six-digit code. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val phone = options.phoneNumber.orEmpty()
            val callbacks = options.callbacks ?: return
            Handler(Looper.getMainLooper()).post {
                // Only +82 numbers with 9 or 10 digits pass here, whereas Firebase takes numbers
                // of any country in E.164 form; onVerificationCompleted is never called, so no
                // automatic sign-in happens.
                if (!Regex("\\+82\\d{9,10}").matches(phone)) {
                    callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("invalid phone number: $phone"))
                    return@post
                }
                val code = "%06d".format(random.nextInt(1_000_000))
                val verificationId = UUID.randomUUID().toString()
                options.auth.pending[verificationId] = phone to code
                options.auth.inbox[phone] = code
                callbacks.onCodeSent(verificationId, ForceResendingToken())
            }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
