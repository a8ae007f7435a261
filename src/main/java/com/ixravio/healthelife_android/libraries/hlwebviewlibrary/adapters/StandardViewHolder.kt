package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder that names its row view and the row's context.
 */
abstract class StandardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The same view as itemView, under the name the adapters use.
     */
    val containerView: View
        get() = itemView

    val context: Context
        get() = itemView.context
}
