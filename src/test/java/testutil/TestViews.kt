package testutil

import android.view.View
import android.view.ViewGroup

/** The first view of the class in this view's tree, depth first. */
fun <T : Any> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }
