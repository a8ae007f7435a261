package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.MessageItemType

/**
 * Swipe a message row to the left to delete it; the subclass decides what a swipe does. The row
 * uncovers a delete background and icon as it moves.
 */
abstract class SwipeToDelete(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
    /**
     * The background and icon are built once per callback, not on every frame.
     */
    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.swipeDeleteBackground))
    private val icon = ContextCompat.getDrawable(context, R.drawable.swipe_delete_icon)

    /**
     * The drag directions are 0, so rows are never dragged and nothing is ever moved.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    /**
     * Only message rows can be swiped, not the loading or empty rows.
     */
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (viewHolder.itemViewType == MessageItemType.MESSAGE.ordinal) super.getSwipeDirs(recyclerView, viewHolder) else 0

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val row = viewHolder.itemView
        // dX is negative while a row is swiped left. The background covers the uncovered strip:
        // with row.right 1080 and dX -300, it spans 780 to 1080.
        if (dX < 0) {
            background.setBounds(row.right + dX.toInt(), row.top, row.right, row.bottom)
            background.draw(c)
            icon?.let {
                // The icon is centred vertically, with the same gap to the right edge. A 200 px
                // row and a 48 px icon give a margin of 76.
                val margin = (row.height - it.intrinsicHeight) / 2
                val top = row.top + margin
                it.setBounds(row.right - margin - it.intrinsicWidth, top, row.right - margin, top + it.intrinsicHeight)
                it.draw(c)
            }
        }
        // super moves the row by dX over what was drawn here.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
