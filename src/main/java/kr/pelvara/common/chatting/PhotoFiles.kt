/*
 * Holds a message's file, its thumbnail and its pixel size; compress replaces file with a smaller
 * JPEG copy and updates the size to match.
 */
package kr.pelvara.common.chatting

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** The files of an image, video or audio message: the file itself, its thumbnail and its size. */
class PhotoFiles(
    var file: File,
    val thumbFile: File = file,
    var width: Int = 0,
    var height: Int = 0,
    var isCompressed: Boolean = false
) {
    /** Re-encodes the image as a JPEG of at most 1280 px a side beside the original; a file that
     * is missing or no image is left as it is. */
    fun compress() {
        // Set before decoding, so it is true even when the file is left as it is.
        isCompressed = true
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return
        // Never enlarges: a 4000 by 3000 image gets a scale of 0.32 and becomes 1280 by 960, while
        // an 800 by 600 image keeps a scale of 1.
        val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
        // The floor of 1 keeps a thin image such as 5000 by 2 from rounding to zero height, which
        // createScaledBitmap rejects.
        val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        // Written beside the original as c_ plus its base name with .jpg, so photo.png becomes
        // c_photo.jpg and the original stays in place.
        val out = File(file.parentFile, "c_" + file.nameWithoutExtension + ".jpg")
        out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // thumbFile still names the original file, because it was fixed at construction.
        file = out
        width = scaled.width
        height = scaled.height
    }
}
