/*
 * One stateless string helper, where whitespace-only input such as "  " counts as blank.
 */
package util

object StringUtil {
    /** The value unless it is null or blank, else the default. */
    fun orDefault(value: String?, default: String?) = if (value.isNullOrBlank()) default else value
}
