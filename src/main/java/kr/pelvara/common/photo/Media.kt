/*
 * Declares Media; isGif checks the url's ending while ignoring case, and is false when url is
 * null.
 */
package kr.pelvara.common.photo

/** The image or video a message shows. */
class Media(val url: String?, val width: Int, val height: Int, val thumbnailUrl: String? = null) {
    val isGif get() = url?.endsWith(".gif", ignoreCase = true) == true
}
