// Stand-in for the UI utilities' page transformer (com.inmobi.uiutilmodule.transformers): the pages
// beside the current one are smaller and dimmer.
package com.inmobi.uiutilmodule.transformers

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.min

class CarouselTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val distance = min(abs(position), 1f)
        page.scaleY = 1f - 0.15f * distance
        page.alpha = 1f - 0.5f * distance
    }
}
