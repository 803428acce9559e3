/*
 * Describes a picked image or video with its type and optional size; the Uri is kept as text
 * because Uri is Parcelable but not Serializable.
 */
package kr.pelvara.common.photo

import android.net.Uri
import java.io.Serializable

/** A picked or captured image or video, handed between screens as a Serializable extra. */
class MediaEntity(
    uri: Uri?,
    val mediaType: MediaType,
    val mediaSize: Long = 0,
    val imageWidth: Int = 0,
    val imageHeight: Int = 0
) : Serializable {
    enum class MediaType { IMAGE, VIDEO }

    private val uriText = uri?.toString()

    /**
     * Parsed again on every read; null when no uri was given.
     */
    val uri: Uri? get() = uriText?.let(Uri::parse)

    fun isVideo() = mediaType == MediaType.VIDEO

    fun isImage() = mediaType == MediaType.IMAGE
}
