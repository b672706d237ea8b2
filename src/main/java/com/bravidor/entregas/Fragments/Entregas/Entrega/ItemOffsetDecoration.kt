/*
 * Gives every item of a RecyclerView the same gap on all four sides, taken from itemOffset.
 */
package com.bravidor.entregas.Fragments.Entregas.Entrega

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemOffsetDecoration : RecyclerView.ItemDecoration() {
    var itemOffset: Int? = null

    /**
     * Call this before the first layout pass, because getItemOffsets reads itemOffset with !! and
     * throws while it is null.
     */
    fun itemOffsetDecoration(itemOffset: Int) {
        this.itemOffset = itemOffset
    }
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.set(itemOffset!!, itemOffset!!, itemOffset!!, itemOffset!!)
    }
}
