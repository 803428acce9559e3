/*
 * Fixed paths under cache/media for captured media, so each capture overwrites the previous one.
 */
package app.room

import app.common.Common
import java.io.File

/** Where the camera writes: one temporary image and one temporary video in the cache. */
object MediaFiles {
    /**
     * A getter, so each access recreates the directory if it was cleared.
     */
    private val dir get() = File(Common.application.cacheDir, "media").apply { mkdirs() }

    fun getTempImageFile() = File(dir, "temp_image.jpg")

    /**
     * Deletes any earlier image, so a capture that writes nothing leaves no stale file.
     */
    fun createImageFile() = getTempImageFile().apply { delete() }

    /** The last captured video, or null when there is none. */
    fun getTempVideoFile() = File(dir, "temp_video.mp4").takeIf { it.exists() && it.length() > 0 }

    /** Drops the last video, so a cancelled capture leaves none behind. */
    fun prepareVideoFile() {
        File(dir, "temp_video.mp4").delete()
    }

    fun createVideoFile() = File(dir, "temp_video.mp4")
}
