/*
 * Fills the screen with an ImageView, loads the url extra into it with Glide, and closes itself
 * after the timeout extra when one is given.
 */
package kr.pelvara.common.photo

import android.os.Bundle
import android.widget.ImageView
import base.BaseActivity
import com.bumptech.glide.Glide

/** Shows the image of urlKey; a timeout image (timestampKey, in ms) closes when its time is up. */
class PhotoViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        setContentView(imageView)
        Glide.with(this).load(intent.getStringExtra(urlKey)).into(imageView)
        val timeout = intent.getLongExtra(timestampKey, 0L)
        // An absent or zero timeout keeps the image open until the user leaves; a value of 5000
        // closes the screen after five seconds.
        if (timeout > 0) imageView.postDelayed({ finish() }, timeout)
    }

    companion object {
        const val urlKey = "photo.url"
        const val timestampKey = "photo.timeout"
    }
}
