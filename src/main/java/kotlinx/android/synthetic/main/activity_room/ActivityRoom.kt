/*
 * Exposes the activity_room views as extension properties on Activity, each found by id through
 * findViewById. Nothing is cached, so every read searches the view tree again. The lookups only
 * work once the activity shows a layout containing these ids.
 */
package kotlinx.android.synthetic.main.activity_room

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import core.R
import kr.pelvara.common.widget.AttachView

// The views of activity_room, found by id on the activity, in the form the screen's code uses.

val Activity.contentView: View get() = findViewById(R.id.contentView)
/**
 * Each property's declared type must match the view's class in the layout, or reading it fails
 * with a cast error.
 */
val Activity.layoutTopContent: View get() = findViewById(R.id.layoutTopContent)
val Activity.buttonPickImage: Button get() = findViewById(R.id.buttonPickImage)
val Activity.buttonLeave: Button get() = findViewById(R.id.buttonLeave)
val Activity.adView: AdView get() = findViewById(R.id.adView)
val Activity.listViewMessages: ListView get() = findViewById(R.id.listViewMessages)
val Activity.textViewInputInvalid: TextView get() = findViewById(R.id.textViewInputInvalid)
val Activity.buttonAttach: Button get() = findViewById(R.id.buttonAttach)
val Activity.editTextMessage: EditText get() = findViewById(R.id.editTextMessage)
val Activity.buttonSend: Button get() = findViewById(R.id.buttonSend)
val Activity.attachView: AttachView get() = findViewById(R.id.attachView)
