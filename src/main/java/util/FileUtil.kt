/*
 * Gives a file's name, the last part of its path, through java.io.File.
 */
package util

import java.io.File

object FileUtil {
    fun getName(file: File): String = file.name
}
