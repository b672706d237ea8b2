/*
 * Stateless singleton view click listener whose onClick does nothing with the clicked view.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.view.View

internal object LoadViewsClickListener : View.OnClickListener {
    override fun onClick(view: View) {}
}
