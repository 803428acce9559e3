/*
 * A copied menu entry; its title and icon may be null.
 */
package app.menu

import android.graphics.drawable.Drawable

class MenuItem(val id: Int, val title: CharSequence?, val icon: Drawable?)
