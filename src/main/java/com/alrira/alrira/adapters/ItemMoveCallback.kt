package com.alrira.alrira.adapters

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the launcher's cards be dragged in every direction after a long press; swiping does
 * nothing. The adapter hears each move, the start of a drag and its end, and decides at the end
 * whether it was a reorder or a long press that opens the game menu.
 */
class ItemMoveCallback(private val adapter: ItemTouchHelperContract) : ItemTouchHelper.Callback() {

    interface ItemTouchHelperContract {
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemSelected(myViewHolder: GameListAdapter.GLViewHolder)
        fun onItemClear(myViewHolder: GameListAdapter.GLViewHolder)
    }

    // The cards sit in a grid, so a card may move to any side.
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    // The long press starts the drag; the card's own long click listener only swallows it.
    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        adapter.onItemMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only the start of a drag is passed on; its end arrives through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is GameListAdapter.GLViewHolder) {
            adapter.onItemSelected(viewHolder)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is GameListAdapter.GLViewHolder) {
            adapter.onItemClear(viewHolder)
        }
    }
}
