/*
 * Wraps one inflated recommended-app row. It binds an AppItem's name, icon, and added state to the
 * row's views and passes icon or toggle taps to registered OnTap callbacks along with the bound
 * item. The toggle sits on a ConstraintLayout circle constraint around the icon, and its radius is
 * recomputed after the first layout pass and on every bind. markAdded keeps the overlay, the name
 * colour, the toggle image, and the item's isAdded flag in step.
 */
package com.velvetro.apprecomendation.view

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.sellerix.uistubrecomendation.R
import com.sellerix.uistubrecomendation.model.AppItem

class RecomendedAppView private constructor(val view: View) {

    companion object {
        const val TAG = "xRec"

        @JvmStatic
        fun with(context: Context): RecomendedAppView {
            return RecomendedAppView(
                LayoutInflater.from(context).inflate(R.layout.view_recomended_app, null)
            )
        }

        @JvmStatic
        fun withIn(parent: ViewGroup): RecomendedAppView {
            return RecomendedAppView(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_recomended_app, parent, false)
            )
        }
    }

    val icon: ImageView = view.findViewById(R.id.iconIv)
    val iconOverlay: ImageView = view.findViewById(R.id.appOverlay)
    val toggleButton: ImageView = view.findViewById(R.id.toggleBtn)
    val name: TextView = view.findViewById(R.id.nameTv)

    private var onIconTap: OnTap? = null
    private var onToggleTap: OnTap? = null
    private var item: AppItem? = null
    /**
     * Largest radius measured so far, in pixels, and 0 before any measurement.
     */
    private var _appIconRadius = 0

    init {
        initialise()
    }

    private fun initialise() {
        applyListeners()

        toggleButton.viewTreeObserver.apply {

            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes it fire only once, on the first global
                    // layout.
                    toggleButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateStubDownloadIconPosition()
                }

            })


        }
    }

    private fun updateStubDownloadIconPosition() {

        val stubLayoutParams = toggleButton.layoutParams

        // If the toggle is not a direct child of a ConstraintLayout, nothing is changed.
        if (stubLayoutParams is ConstraintLayout.LayoutParams) {
            val appIconViewRect = Rect()
            // Only the visible part is measured, so an icon that is clipped or not yet laid out
            // gives a smaller or zero width. For example, a fully visible 96px icon with an 8px
            // offset gives 48 + 8 = 56.
            icon.getGlobalVisibleRect(appIconViewRect)
            // Place the toggle on a circle just outside the icon; the radius never shrinks
            val appIconRadius = (appIconViewRect.let { it.right - it.left } / 2) +
                    view.resources.getDimensionPixelSize(R.dimen.stub_toggle_icon_offset)

            _appIconRadius = maxOf(appIconRadius, _appIconRadius)
            stubLayoutParams.circleRadius =  _appIconRadius
            toggleButton.requestLayout()
        }
    }

    private fun applyListeners() {
        icon.setOnClickListener { onIconTap(it) }
        toggleButton.setOnClickListener { onToggleTap(it) }
    }

    fun bind(item: AppItem) {
        this.item = item
        name.text = item.name
        Glide.with(icon).load(item.iconUrl).into(icon)
        markAdded(item.isAdded)
        // Measures again in case the icon's size has changed since the first layout pass.
        updateStubDownloadIconPosition()
    }

    fun iconTapDelegate(iconTap: OnTap) {
        onIconTap = iconTap
    }

    fun toggleTapDelegate(toggleTap: OnTap) {
        onToggleTap = toggleTap
    }

    fun markAdded(isAdded: Boolean) {
        iconOverlay.isVisible = isAdded

        if (isAdded) {
            name.setTextColor(ContextCompat.getColor(view.context, R.color.app_rec_white_50))
        } else {
            name.setTextColor(ContextCompat.getColor(view.context, R.color.app_rec_white))
        }

        toggleButton.setImageResource(getToggleBtnImage(isAdded))
        // Also writes the state back onto the bound AppItem, so the caller's object sees the
        // change.
        item?.isAdded = isAdded
    }

    fun setToggleIconON() {
        markAdded(true)
    }

    fun setToggleIconOFF() {
        markAdded(false)
    }

    private fun getToggleBtnImage(isAdded: Boolean): Int {
        return if (isAdded) {
            R.drawable.ic_toggle_minus
        } else {
            R.drawable.ic_toggle_plus
        }
    }

    private fun onIconTap(view: View) {
        // Before bind, or with no delegate set, a tap only logs.
        item?.let { onIconTap?.onTap(this@RecomendedAppView, it) }
        Log.d("xTest", "toggleTapDelegate: $item")
    }

    private fun onToggleTap(view: View) {
        item?.let { onToggleTap?.onTap(this@RecomendedAppView, it) }
        Log.d("xTest", "toggleTapDelegate: $item")
    }


    /**
     * Declared as a fun interface so a lambda can be passed to the delegate setters.
     */
    fun interface OnTap {
        fun onTap(view: RecomendedAppView, item: AppItem)
    }

}
