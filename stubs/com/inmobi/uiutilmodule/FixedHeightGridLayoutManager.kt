// Stand-in for the UI utilities' grid (com.inmobi.uiutilmodule): a vertical grid whose rowCount rows
// share the RecyclerView's height.
package com.inmobi.uiutilmodule

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager

class FixedHeightGridLayoutManager(
    context: Context,
    spanCount: Int,
    private val rowCount: Int
) : GridLayoutManager(context, spanCount) {

    override fun addView(child: View, index: Int) {
        child.layoutParams.height = (height - paddingTop - paddingBottom) / rowCount
        super.addView(child, index)
    }
}
