/*
 * Runs a phone-number verification dialog: the user enters a number, Firebase phone auth sends a
 * code, and the resulting credential signs in to Firebase. The Firebase ID token is then sent to
 * the chat API's requestAuthToken, and the dialog closes after that call. The send-button click
 * stores the verificationId from onCodeSent and starts a 120-second countdown. The countdown runs
 * through the scheduleTick and tickCountdown pair and re-enables sending when it ends. Both the
 * manual verify button and automatic verification end in signInWithCredential.
 */
package app.phoneverify

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import app.base.BaseDialogFragment
import app.http.RetrofitManager
import app.common.R
import kotlinx.coroutines.launch
import app.room.PhoneNumbers
import app.room.afterTextChanged
import kr.pelvara.common.auth.AuthIdTokenRequest
import kr.pelvara.common.utils.createProgressDialog
import kr.pelvara.common.utils.showLongToast
import kr.pelvara.common.utils.showToast
import java.io.IOException
import java.util.concurrent.TimeUnit

class PhoneVerifyDialog : BaseDialogFragment() {
    /**
     * Stays null until onCodeSent assigns it, so until then the verify button stays disabled and
     * its click does nothing.
     */
    var verificationId: String? = null
    /**
     * Counts countdown ticks since the last code was sent; onCodeSent resets it to 0 and
     * tickCountdown increments it once per second.
     */
    var elapsedSeconds: Int = 0
    /**
     * Epoch milliseconds of the back press that opened the double-press exit window; starting at 0
     * makes the first press always fall outside the window.
     */
    var lastBackPressTime: Long = 0

    init {
        setLayoutResource(R.layout.dialog_phone_verify)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 다이얼로그 속성 설정
        setCancelable(false)
        // Because the dialog is not cancelable, back and outside touches cannot dismiss it; only
        // the key listener below reacts to back.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        // 다이얼로그에서 뒤로가기 처리
        dialog?.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // If the first press is at time t, a second press at t+1500 is within 2000 ms and
                // closes the app, while one at t+2500 shows the toast again and restarts the
                // window.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    lastBackPressTime = System.currentTimeMillis()
                    requireActivity().showToast("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.")
                } else {
                    ActivityCompat.finishAffinity(requireActivity())
                }
            }
            // The event is left unconsumed, and since the dialog is not cancelable it stays open.
            false
        }

        // 전화번호 edit text 설정
        val phoneEditText = requireView().findViewById<EditText>(R.id.edit_phone_number)
        phoneEditText.afterTextChanged { input ->
            fun formatPhoneNumber(text: String) {
                val digits = text.filter { it.isDigit() }
                // Text that is already all digits, or has no digits at all, only updates the send
                // button; any other text is rewritten to its digits, so "010-1234" becomes
                // "0101234" with the cursor moved to the end.
                if (digits == text || digits.isEmpty()) {
                    requireView().findViewById<Button>(R.id.send_code_button).isEnabled =
                        text.isNotEmpty() && PhoneNumbers.isValid(text)
                    return
                }

                requireView().findViewById<EditText>(R.id.edit_phone_number).setText(digits)
                requireView().findViewById<EditText>(R.id.edit_phone_number)
                    .setSelection(digits.length)
            }

            formatPhoneNumber(input)
        }

        // 인증번호 전송 버튼
        val sendCodeButton = requireView().findViewById<Button>(R.id.send_code_button)
        sendCodeButton.setOnClickListener {
            // Disabled to block repeated sends; it is enabled again only by onVerificationFailed
            // or when the countdown reaches 120 seconds.
            sendCodeButton.isEnabled = false
            val auth = FirebaseAuth.getInstance()
            val phoneNumberEditText = requireView().findViewById<EditText>(R.id.edit_phone_number)
            // 전화번호 포맷 변환
            val phoneNumber = "+82" + phoneNumberEditText.text.drop(1)

            // The 120-second timeout matches the 120 ticks of the on-screen countdown.
            val options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(120L, TimeUnit.SECONDS)
                .setActivity(requireActivity())
                .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    override fun onCodeSent(
                        verificationId: String,
                        token: PhoneAuthProvider.ForceResendingToken
                    ) {
                        super.onCodeSent(verificationId, token)
                        context?.showToast("인증코드가 전송되었습니다")
                        elapsedSeconds = 0
                        // elapsedSeconds is reset before the first tick, so the countdown starts
                        // at 02:00.
                        scheduleTick()
                        requireView().findViewById<EditText>(R.id.edit_verify_code).apply {
                            isFocusableInTouchMode = true
                            requestFocus()
                        }

                        // The verify button's enabled state is recomputed only when the code text
                        // changes, so it becomes enabled once a code is typed after this
                        // assignment.
                        this@PhoneVerifyDialog.verificationId = verificationId
                    }

                    // Reached when Firebase verifies without manual entry: the code field is
                    // filled when an SMS code is available, and sign-in proceeds directly.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        credential.smsCode?.let { code ->
                            requireView().findViewById<EditText>(R.id.edit_verify_code)
                                .setText(code)
                        }
                        val progressDialog = requireContext().createProgressDialog()
                        signInWithCredential(
                            credential,
                            { progressDialog.dismiss() },
                        )
                    }

                    override fun onVerificationFailed(e: FirebaseException) {
                        context?.showLongToast("잘못된 전화번호 입니다 ${e.message}", Toast.LENGTH_LONG)
                        // Reports the failure to the server in a coroutine; the call's result is
                        // not used.
                        launch {
                            RetrofitManager.getChatApi().reportClientError(
                                mapOf(
                                    "type" to "phone auth",
                                    "error" to (e.message ?: "empty")
                                )
                            )
                        }
                        sendCodeButton.isEnabled = true
                    }
                })
                .build()

            PhoneAuthProvider.verifyPhoneNumber(options)
        }
        // 인증번호 확인 edit text 설정
        val verifyCodeEditText = requireView().findViewById<EditText>(R.id.edit_verify_code)
        verifyCodeEditText.afterTextChanged {
            val button = requireView().findViewById<Button>(R.id.verify_code_button)
            // Requires both a non-blank code and an existing verificationId.
            button.isEnabled = !it.isNullOrBlank() && !verificationId.isNullOrBlank()
        }

        val verifyCodeButton = requireView().findViewById<Button>(R.id.verify_code_button)
        verifyCodeButton.setOnClickListener {
            verificationId?.let {
                val progressDialog = requireContext().createProgressDialog()
                // 전화번호 인증처리
                val credential = PhoneAuthProvider.getCredential(
                    it,
                    requireView().findViewById<EditText>(R.id.edit_verify_code).text.toString()
                )

                signInWithCredential(credential, { progressDialog.dismiss() })
            }
        }
    }

    /**
     * Signs in with the credential, force-refreshes the ID token, and posts it to
     * requestAuthToken, dismissing the dialog when that call returns. On handled failures onDone
     * runs before onError. Firebase callbacks are bound to the host activity through
     * addOnCompleteListener(requireActivity()).
     */
    private fun signInWithCredential(
        credential: PhoneAuthCredential,
        onDone: (() -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null,
    ) {
        FirebaseAuth.getInstance()
            .signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    val user = task.result?.user ?: return@addOnCompleteListener
                    // Passing true forces a fresh token instead of a cached one.
                    user.getIdToken(true)
                        .addOnCompleteListener { tokenTask ->
                            if (!tokenTask.isSuccessful) {
                                this.context?.showToast("인증에 실패했습니다")
                                tokenTask.exception?.let {
                                    onDone?.invoke()
                                    onError?.invoke(it)
                                }
                                return@addOnCompleteListener
                            }

                            val idToken = tokenTask.result?.token!!
                            launch {
                                // Only IOException is handled here: it runs onDone and then
                                // onError, and the dialog stays open for another attempt.
                                try {
                                    RetrofitManager.getChatApi()
                                        .requestAuthToken(AuthIdTokenRequest(idToken))
                                } catch (e: IOException) {
                                    onDone?.invoke()
                                    onError?.invoke(e)
                                    return@launch
                                }
                                onDone?.invoke()
                                dismiss()
                            }
                        }
                    return@addOnCompleteListener
                }

                // Only invalid-credential errors get a toast; other sign-in failures go only to
                // the callbacks.
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    this.context?.showToast("인증코드를 잘못 입력했습니다")
                }

                // The callbacks run only when the task carries an exception.
                task.exception?.let {
                    onDone?.invoke()
                    onError?.invoke(it)
                }
            }
    }

    private fun tickCountdown() {
        // If the view is gone, no text view is found and the tick chain stops without
        // rescheduling.
        val countdownTextView = view?.findViewById<TextView>(R.id.countdown_text)
        countdownTextView?.let {
            // 증가 전의 경과 시간으로 남은 시간 표시
            val remainingSeconds = 120 - elapsedSeconds++
            val minutes = remainingSeconds / 60
            val seconds = remainingSeconds % 60
            val timerText = String.format("%02d:%02d", minutes, seconds)
            countdownTextView.text = timerText

            if (elapsedSeconds >= 120) {
                // 120초 경과 후 버튼 활성화
                val button = requireView().findViewById<Button>(R.id.send_code_button)
                // Lets the user request a new code once the 120-second verification timeout has
                // passed.
                button.isEnabled = true
            } else {
                scheduleTick()
            }
        }
    }

    private fun scheduleTick() {
        // 타이머 표시 후 1초 뒤 다음 틱 예약
        val countdownTextView = view?.findViewById<TextView>(R.id.countdown_text)
        countdownTextView?.apply {
            visibility = View.VISIBLE
        }
        // Each call posts exactly one tick on the text view's handler; tickCountdown then calls
        // back here until 120 ticks have passed.
        countdownTextView?.postDelayed({ tickCountdown() }, 1000)
    }
}
