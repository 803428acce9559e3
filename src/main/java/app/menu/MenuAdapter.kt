/*
 * Binds a fixed list of MenuItem entries to rows inflated from a layout the caller chooses, which
 * must contain views with the ids icon and title. Each row shows its title. It shows its icon only
 * when icons are enabled and the item has one, and it passes taps to the optional click callback.
 */
package app.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class MenuAdapter(
    private val menuItems: List<MenuItem>,
    val onItemClick: ((MenuItem) -> Unit)?,
    private val layoutRes: Int,
    private val showIcons: Boolean
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    open class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
    }

    override fun getItemCount() = menuItems.size

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = menuItems[position]
        // GONE rather than INVISIBLE, so rows without an icon give its space to the title.
        holder.icon.visibility = if (showIcons && item.icon != null) View.VISIBLE else View.GONE
        holder.icon.setImageDrawable(item.icon)
        holder.title.text = item.title

        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows.
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)
        return MenuViewHolder(view)
    }
}
