/*
 * Binds AppItem entries to RecomendedAppView rows, giving each view the icon and toggle tap
 * handlers from the shared StubDelegate when its holder is created. The adapter keeps its own copy
 * of the list, replaced as a whole through items().
 */
package com.sellerix.uistubrecomendation

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.sellerix.uistubrecomendation.model.AppItem
import com.velvetro.apprecomendation.view.RecomendedAppView

class RecomendedAppsAdapter(
    val stubDelegate: StubDelegate,
) : RecyclerView.Adapter<RecomendedAppsAdapter.Holder>() {
    class Holder(
        val view: RecomendedAppView,
        stubDelegate: StubDelegate,
    ) : RecyclerView.ViewHolder(view.view) {
        init {
            // Handlers are attached once per holder, not per bind, so recycled holders keep them.
            view.iconTapDelegate(stubDelegate.onIconTap)
            view.toggleTapDelegate(stubDelegate.onToggleTap)
        }

        fun bind(item: AppItem) {
            view.bind(item)
        }
    }

    private val items = mutableListOf<AppItem>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): Holder {
        val view = RecomendedAppView.withIn(parent)
        return Holder(view, stubDelegate)
    }

    override fun onBindViewHolder(
        holder: Holder,
        position: Int,
    ) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun items(items: MutableList<AppItem>) {
        // Copies the contents, so later changes to the caller's list are not shown until items()
        // runs again; every row is redrawn.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }
}
