/*
 * Checks phone numbers against the whole string, digits only: 01012345678 passes and 010-1234-5678
 * fails. Also adds an EditText helper that reports the text after each change.
 */
package app.room

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object PhoneNumbers {
    /** A Korean mobile number in digits: 010 and 8 more, or 011/016/017/018/019 and 7 or 8 more. */
    fun isValid(number: String) = Regex("01(0\\d{8}|[16789]\\d{7,8})").matches(number)
}

fun EditText.afterTextChanged(onChanged: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    // A null Editable arrives as the string "null".
    override fun afterTextChanged(s: Editable?) = onChanged(s.toString())
})
