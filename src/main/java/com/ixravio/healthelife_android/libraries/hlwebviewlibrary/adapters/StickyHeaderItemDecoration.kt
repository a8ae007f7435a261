/*
 * Draws over the list a copy of the header row for the section that contains the topmost visible
 * row, so the section title stays pinned while its rows scroll. The header is found by walking
 * back from that row's position with the isHeader predicate. It is bound into one cached view
 * holder and measured to the list's width. When the next section's header reaches the pinned one,
 * the drawing shifts up by the overlap, so the new header pushes the old one away.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Pins the header row of the section the first visible row belongs to at the top of the list;
 * the next section's header pushes it up.
 */
class StickyHeaderItemDecoration(
    @Suppress("UNUSED_PARAMETER") recyclerView: RecyclerView,
    private val isHeader: (itemPosition: Int) -> Boolean
) : RecyclerView.ItemDecoration() {
    /**
     * One holder is created on first use and rebound on every draw. Later sections are bound into
     * it whatever their view type.
     */
    private var header: RecyclerView.ViewHolder? = null

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // An empty list has nothing to pin.
        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) {
            return
        }
        val headerView = headerViewFor(topPosition, parent) ?: return
        // A candidate is a visible row other than the top one that sits at a header position and
        // straddles the pinned header's bottom edge.
        val nextHeader = (0 until parent.childCount).map { parent.getChildAt(it) }.firstOrNull { child ->
            child.bottom > headerView.height && child.top <= headerView.height && child !== topChild &&
                parent.getChildAdapterPosition(child).let { it != RecyclerView.NO_POSITION && isHeader(it) }
        }
        canvas.save()
        // For a 48 px header and a next header whose top is at 30, the shift is -18, so the pinned
        // header's bottom meets the new header's top. Otherwise it is drawn at y 0.
        canvas.translate(0f, if (nextHeader != null) (nextHeader.top - headerView.height).toFloat() else 0f)
        headerView.draw(canvas)
        canvas.restore()
    }

    private fun headerViewFor(position: Int, parent: RecyclerView): View? {
        // From position 7 with headers at 0 and 5, the section starts at 5. With no header at or
        // above the position, nothing is drawn.
        val sectionStart = (position downTo 0).firstOrNull { isHeader(it) } ?: return null
        @Suppress("UNCHECKED_CAST")
        val adapter = parent.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return null
        val holder = header ?: adapter.createViewHolder(parent, adapter.getItemViewType(sectionStart)).also { header = it }
        // Rebinding happens on every draw pass, so the header always shows the current section.
        adapter.onBindViewHolder(holder, sectionStart)
        holder.itemView.let { view ->
            val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
            // The width is exact, minus the list's horizontal padding, and the height wraps its
            // content with no bound.
            view.measure(
                ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT),
                ViewGroup.getChildMeasureSpec(heightSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            // The view is laid out only so it can be drawn; it is never attached to the list.
            view.layout(parent.paddingLeft, 0, parent.paddingLeft + view.measuredWidth, view.measuredHeight)
        }
        return holder.itemView
    }
}
