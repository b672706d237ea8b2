// Stand-in for KProgressHUD, which no registry serves: a small progress dialog with its label.
package com.kaopiz.kprogresshud

import android.app.ProgressDialog
import android.content.Context

@Suppress("DEPRECATION")
class KProgressHUD private constructor(context: Context) {
    /**
     * Only the spinning style exists here; the library also offers determinate pie, annular and
     * bar styles.
     */
    enum class Style { SPIN_INDETERMINATE }

    private val dialog = ProgressDialog(context)

    fun setStyle(style: Style): KProgressHUD {
        dialog.isIndeterminate = style == Style.SPIN_INDETERMINATE
        return this
    }

    fun setLabel(label: String): KProgressHUD {
        dialog.setMessage(label)
        return this
    }

    fun setMaxProgress(maxProgress: Int): KProgressHUD {
        dialog.max = maxProgress
        return this
    }

    fun show(): KProgressHUD {
        dialog.setCancelable(false)
        dialog.show()
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): KProgressHUD = KProgressHUD(context)
    }
}
