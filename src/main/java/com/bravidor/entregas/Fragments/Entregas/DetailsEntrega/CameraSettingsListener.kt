/*
 * Dialog button listener with an empty onClick, so pressing its button triggers no action.
 */
package com.bravidor.entregas.Fragments.Entregas.DetailsEntrega

import android.content.DialogInterface

class CameraSettingsListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
