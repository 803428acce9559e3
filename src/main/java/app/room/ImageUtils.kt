/*
 * Reads image dimensions without loading any pixels.
 */
package app.room

import android.graphics.BitmapFactory

object ImageUtils {
    /** Width and height of the image file, read from its header. */
    fun getImageSize(path: String): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, no bitmap is returned; a file that cannot be decoded leaves
        // both sizes at -1.
        BitmapFactory.decodeFile(path, options)
        return options.outWidth to options.outHeight
    }
}
