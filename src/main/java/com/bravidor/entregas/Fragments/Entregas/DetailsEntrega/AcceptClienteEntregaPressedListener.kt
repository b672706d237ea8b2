/*
 * Dialog button listener whose onClick ignores the dialog and button index and does nothing.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.DialogInterface

class AcceptClienteEntregaPressedListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
