// Stand-in for the UI utilities' page transformer (com.inmobi.uiutilmodule.transformers): pages shrink
// and fade as they slide away, and are hidden beyond offscreen pages.
package com.inmobi.uiutilmodule.transformers

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.min

class SliderTransformer(
    private val offscreen: Int,
    private val viewPager: ViewPager2
) : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val distance = abs(position)
        page.alpha = if (distance >= offscreen) 0f else 1f - distance / offscreen
        val scale = 1f - 0.2f * min(distance, 1f)
        page.scaleX = scale
        page.scaleY = scale
        // Pages shrink towards the edge they slide out by.
        val edge = if (position < 0) 1f else 0f
        if (viewPager.orientation == ViewPager2.ORIENTATION_VERTICAL) {
            page.pivotY = page.height * edge
        } else {
            page.pivotX = page.width * edge
        }
    }
}
