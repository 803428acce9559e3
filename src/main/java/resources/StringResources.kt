/*
 * Resolves string ids through the application so callers need no context; the indexer performs the
 * same lookup.
 */
package resources

import app.common.Common

/** The app's strings, for code that has no context at hand. */
object StringResources {
    fun getString(resId: Int): String = Common.application.getString(resId)

    operator fun get(resId: Int) = getString(resId)
}
