package com.alrira.alrira.activities

import androidx.appcompat.app.AlertDialog

// Asks for confirmation, then restarts the activity to return to the title
internal class ConfirmReturnToTitle(private val activity: TyranoActivity, private val context: TyranoActivity) : Runnable {
    override fun run() {
        // Cancel only dismisses the dialog; the game state is touched only after OK is pressed.
        AlertDialog.Builder(context).setTitle("Confirmation").setMessage("I will return to the title. Are you sure? If not saved, the state will be discarded.").setPositiveButton("OK") { _, _ ->
            activity.finish()
            // Relaunching with the same intent reloads the same game, which starts again at its
            // title screen.
            activity.startActivity(activity.intent)
        }.setNegativeButton("Cancel", null).show()
    }
}
