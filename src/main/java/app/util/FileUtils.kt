/*
 * Each call creates a new, uniquely named record_…m4a file in the cache.
 */
package app.util

import app.common.Common
import java.io.File

object FileUtils {
    /** A new, empty audio file in the cache. */
    @JvmStatic
    fun createFile(): File = File.createTempFile("record_", ".m4a", Common.application.cacheDir)
}
