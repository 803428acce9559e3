/*
 * Opens the system content picker for images and videos right away. When the picker returns, wraps
 * the chosen uri and its type in a MediaEntity, sets it as the result and closes. The size fields
 * stay at their default of 0.
 */
package kr.pelvara.common.photo

import android.content.Intent
import android.os.Bundle
import base.BaseActivity

/** Picks an image or video through the system picker and returns it as a MediaEntity under KEY_ENTITY. */
class MediaPickActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation, so a screen recreated while the picker is open does not
        // launch a second picker.
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            startActivityForResult(pick, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelling, or getting no uri, finishes without setting a result, which the caller sees
        // as RESULT_CANCELED.
        if (resultCode != RESULT_OK || uri == null) {
            finish()
            return
        }
        // A type the resolver cannot tell (null) counts as an image.
        val video = contentResolver.getType(uri)?.startsWith("video/") == true
        val entity = MediaEntity(uri, if (video) MediaEntity.MediaType.VIDEO else MediaEntity.MediaType.IMAGE)
        setResult(RESULT_OK, Intent().putExtra(KEY_ENTITY, entity))
        finish()
    }

    companion object {
        const val KEY_ENTITY = "media.entity"
    }
}
