/*
 * Gives every grid item the same left, top and right offset and no bottom offset, reading the
 * pixel size from a dimension resource each time offsets are requested.
 */
package com.sellerix.uistubrecomendation

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(private val spaceX: Int, private val spaceY: Int, private val spanCount: Int, private val includeEdge: Boolean) :
    RecyclerView.ItemDecoration() {

    /**
     * Uses one spacing value for both the horizontal and vertical spacing.
     */
    constructor(spanCount: Int, spacing: Int, includeEdge: Boolean) : this(spacing, spacing, spanCount, includeEdge)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = view.resources.getDimensionPixelSize(R.dimen.stub_space_between_icons)


        outRect.set(space, space, space, 0)
    }
}
