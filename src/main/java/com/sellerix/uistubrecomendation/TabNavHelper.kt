/*
 * Keeps a TabLayout and a ViewPager2 in step and colours tab text by selection. setUp must run
 * once before use: it registers a page callback that selects the matching tab, attaches a mediator
 * that creates one tab per pager page without configuring it, and listens for tab selections that
 * move the pager. A swipe selects a tab, and selecting a tab moves the pager.
 */
package com.sellerix.uistubrecomendation

import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class TabNavHelper(
    val pager: ViewPager2,
    val tabs: TabLayout,
) : TabLayout.OnTabSelectedListener {
    fun setUp() {
        applyViewPagerListener()
        // False means tabs are not rebuilt when the pager's adapter data changes; true makes
        // tab-driven page changes scroll smoothly.
        TabLayoutMediator(tabs, pager, false, true) { _, _ ->
        }.attach()
        tabs.addOnTabSelectedListener(this)
    }

    fun moveTo(position: Int) {
        pager.setCurrentItem(position)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab ?: return
        makeTab(tab)
        pager.setCurrentItem(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab ?: return
        makeTab(tab)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Reselection runs the same path, restyling the tab and moving the pager to it again.
        onTabSelected(tab)
    }

    /**
     * Styling applies only when the tab's custom view is a TextView; other tabs are left as they
     * are.
     */
    private fun makeTab(tab: TabLayout.Tab) {
        when (tab.isSelected) {
            true -> makeTabSelected(tab)
            false -> makeTabNormal(tab)
        }
    }

    private fun makeTabSelected(tab: TabLayout.Tab) {
        val view = tab.customView
        if (view is TextView) {
            view.setTextColor(ContextCompat.getColor(view.context, R.color.app_rec_white))
        }
    }

    private fun makeTabNormal(tab: TabLayout.Tab) {
        val view = tab.customView
        if (view is TextView) {
            // Only the unselected state clears the background.
            view.background = null
            view.setTextColor(ContextCompat.getColor(view.context, R.color.app_rec_white_50))
        }
    }

    private fun applyViewPagerListener() {
        pager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val tab = tabs.getTabAt(position)
                    tab?.select()
                }
            },
        )
    }
}
