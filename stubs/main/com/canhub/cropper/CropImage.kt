// Stand-in for the image cropper (not served in a version aapt can take): reads the result the
// crop screen returns, the cropped image's Uri under EXTRA_RESULT.
package com.canhub.cropper

import android.content.Context
import android.content.Intent
import android.net.Uri

object CropImage {
    const val EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"

    fun getActivityResult(data: Intent?): ActivityResult? = data?.getParcelableExtra<Uri>(EXTRA_RESULT)?.let(::ActivityResult)

    class ActivityResult(val uriContent: Uri) {
        /** The cropped image's file path, for a file Uri. */
        fun getUriFilePath(context: Context): String? = uriContent.path.takeIf { uriContent.scheme == "file" }
    }
}
