package com.alrira.alrira.views

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid whose number of columns follows the list's width: as many columns of columnWidth pixels
 * as fit, and at least one.
 */
class GridListManager(context: Context, private val columnWidth: Int) : GridLayoutManager(context, 1) {

    // The width is only known at layout time, and it changes when the screen turns.
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val totalSpace = width - paddingLeft - paddingRight
        spanCount = maxOf(1, totalSpace / maxOf(1, columnWidth))
        super.onLayoutChildren(recycler, state)
    }
}
