/*
 * Inflates a menu resource once, at construction, into plain MenuItem values. Each show() call
 * then lists them in a RecyclerView inside a new AlertDialog, through MenuAdapter with a fixed row
 * layout.
 */
package app.menu

import android.content.Context
import android.view.Menu
import android.view.View
import android.view.MenuInflater
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A menu resource shown as a list dialog; a click reports the item and closes the list. */
class ActionMenu(
    context: Context,
    menuRes: Int,
    private val onItemClick: (MenuItem) -> Unit,
    private val showIcons: Boolean = true
) {
    val items: List<MenuItem>

    init {
        // A throwaway PopupMenu only supplies a Menu to inflate into; it is never shown.
        val menu: Menu = PopupMenu(context, View(context)).menu
        MenuInflater(context).inflate(menuRes, menu)
        // Copies the id, title and icon, so the items outlive the Menu.
        items = (0 until menu.size()).map { menu.getItem(it) }.map { MenuItem(it.itemId, it.title, it.icon) }
    }

    fun show(context: Context) {
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        val dialog = AlertDialog.Builder(context).setView(list).create()
        list.adapter = MenuAdapter(items, { item -> dialog.dismiss(); onItemClick(item) }, R.layout.item_action_menu, showIcons)
        dialog.show()
    }
}
