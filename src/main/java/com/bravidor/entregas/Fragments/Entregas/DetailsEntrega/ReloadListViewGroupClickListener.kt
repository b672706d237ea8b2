/*
 * Group click listener that returns true, which marks every group click as handled so the list
 * does not expand or collapse the group.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.view.View
import android.widget.ExpandableListView

class ReloadListViewGroupClickListener internal constructor() : ExpandableListView.OnGroupClickListener {
    override fun onGroupClick(expandableListView: ExpandableListView, view: View, i: Int, l: Long): Boolean {
        return true
    }
}
