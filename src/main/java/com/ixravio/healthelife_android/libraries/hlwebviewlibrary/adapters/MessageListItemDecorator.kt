/*
 * Draws a divider below each row that the caller's predicate accepts, and reserves that much space
 * below the row so the divider does not overlap the next one. The predicate is asked once when
 * offsets are measured and again when drawing, so it must answer the same way for a given row in
 * both passes.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws [divider] under each row for which [shouldDraw] is true.
 */
class MessageListItemDecorator(
    private val divider: Drawable,
    private val shouldDraw: (child: View, parent: RecyclerView) -> Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (shouldDraw(view, parent)) {
            // The reserved gap equals the divider's own height.
            outRect.bottom = divider.intrinsicHeight
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        // The divider spans the list's width inside its horizontal padding.
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (shouldDraw(child, parent)) {
                // The divider starts below the row's bottom margin, inside the gap getItemOffsets
                // reserved.
                val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
                divider.setBounds(left, top, right, top + divider.intrinsicHeight)
                divider.draw(canvas)
            }
        }
    }
}
