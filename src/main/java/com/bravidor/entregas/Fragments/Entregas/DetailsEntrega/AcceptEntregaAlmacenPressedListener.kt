/*
 * Dialog button listener that does nothing when pressed, and both of its arguments are ignored.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.DialogInterface

class AcceptEntregaAlmacenPressedListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
