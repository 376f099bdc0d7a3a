/*
 * Asks for confirmation before closing the pad. A tap animates the close button, then shows an
 * alert dialog whose "yes" button dismisses it and calls pad.onClose, while "no" only dismisses
 * it.
 */
package com.alrira.joipad

import android.content.DialogInterface
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog

class CloseClickListener(private val pad: JoiPad, private val closeBtn: ImageButton): View.OnClickListener {
    override fun onClick(view: View) {
            Utils.animateBtnTouchOnce(closeBtn, pad.activity)

            // The dialog is built on pad.activity, so that activity must still be running when the
            // tap arrives, or show() fails.
            val dBuilder = AlertDialog.Builder(pad.activity)
            dBuilder.setTitle(R.string.close)
            dBuilder.setMessage(R.string.close_game_message)
            dBuilder.setPositiveButton(R.string.yes, object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    // Runs only after the dialog is dismissed, so the pad closes with no dialog
                    // left on screen.
                    pad.onClose()
                }
            })

            dBuilder.setNegativeButton(R.string.no, object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            })

            val dDialog = dBuilder.create()
            dDialog.show()
    }
}
