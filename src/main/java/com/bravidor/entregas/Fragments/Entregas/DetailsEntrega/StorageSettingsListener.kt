/*
 * Dialog button listener whose onClick body is empty, and the pressed button index is unused.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.DialogInterface

class StorageSettingsListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
