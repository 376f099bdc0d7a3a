/*
 * Calls showAdIfRequested directly on the activity's coroutine scope and checks the showAd flag in
 * the book. Without the flag nothing appears; with it the dialog shows, cannot be cancelled and
 * the flag is removed, so it shows once per request. The negative button then closes it.
 */
package com.alrira.alrira

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.alrira.alrira.activities.CancelAdDialog
import com.alrira.alrira.activities.showAdIfRequested
import io.paperdb.Paper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AlriRaTestRunner::class)
class AdsTest {

    @Test
    fun theAdDialogShowsOnceWhenRequested() {
        // With introFinished stored, the launcher can start behind its check without the intro.
        Paper.book().write("introFinished", true)
        val activity = launchBehindCheck().get()
        // onCreate sets up the ad dialog behind the protection check, as here
        val adDialog = MaterialDialog(activity).customView(R.layout.dialog_ad)
        adDialog.negativeButton(R.string.cancel, click = CancelAdDialog(adDialog))

        activity.coroutineScope.showAdIfRequested(activity, adDialog)
        // The work runs on the coroutine scope, so the looper is idled before asserting.
        idle()
        // No flag stored, so no dialog has been shown at all.
        assertNull(ShadowDialog.getLatestDialog())

        Paper.book().write("showAd", true)
        activity.coroutineScope.showAdIfRequested(activity, adDialog)
        idle()
        assertTrue(adDialog.isShowing)
        assertFalse(shadowOf(adDialog).isCancelable)
        // The flag is consumed, so a later call would show nothing.
        assertFalse(Paper.book().contains("showAd"))

        // The negative button carries CancelAdDialog, the only way out since the dialog is not
        // cancelable.
        adDialog.getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        assertFalse(adDialog.isShowing)
    }
}
