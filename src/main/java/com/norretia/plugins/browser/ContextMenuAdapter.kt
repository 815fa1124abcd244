/*
 * Renders a list of menu labels in a RecyclerView, each row inflated from context_menu_item and
 * passing its label to the click callback when tapped. The theme flag is handed from adapter to
 * each holder, which fixes its text color once.
 */
package com.norretia.plugins.browser

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ContextMenuAdapter(
    private val isDarkTheme: Boolean,
    private val items: List<String>,
    private val itemClickListener: (String) -> Unit,
) : RecyclerView.Adapter<ContextMenuAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.context_menu_item, parent, false)
        return ViewHolder(view, isDarkTheme = isDarkTheme)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
    ) {
        holder.bind(items[position], itemClickListener)
    }

    override fun getItemCount() = items.size

    class ViewHolder(itemView: View, isDarkTheme: Boolean) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.item_text)
        /**
         * White text on dark theme, black otherwise; chosen when the holder is built, so a theme
         * change needs a new adapter.
         */
        private val textColor: String = if (isDarkTheme) "#FFFFFF" else "#000000"

        fun bind(
            item: String,
            clickListener: (String) -> Unit,
        ) {
            textView.text = item
            textView.setTextColor(Color.parseColor(textColor))
            // Rebinding replaces the previous listener, so a recycled row reports its current
            // label.
            itemView.setOnClickListener { clickListener(item) }
        }
    }
}
