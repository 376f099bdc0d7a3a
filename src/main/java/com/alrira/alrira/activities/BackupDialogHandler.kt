/*
 * Handles the backup action: invoking it opens a folder chooser, and picking a folder shows the
 * progress dialog and starts an IO coroutine that builds the backup archive in that folder. The
 * coroutine and its completion callback share four ZipFile variables captured from the chooser
 * callback. Whether or not the job succeeds, the completion callback dismisses the progress dialog
 * and tries to delete the three intermediate archives. It then logs any error and posts a success
 * or failure dialog to the UI thread.
 */
package com.alrira.alrira.activities

import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.alrira.alrira.R
import com.alrira.alrira.utilities.LogUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

/**
 * progText and progDialog report progress while the work runs. zPass goes only to the final
 * archive, zParams to the folder zips and zParamsE to the bundling step.
 */
class BackupDialogHandler(
    private val activity: MainActivity,
    private val progText: AppCompatTextView,
    private val progDialog: MaterialDialog,
    private val zPass: CharArray,
    private val zParams: ZipParameters,
    private val zParamsE: ZipParameters
) : (MaterialDialog) -> Unit {

    override operator fun invoke(dialog: MaterialDialog) {
        MaterialDialog(activity.translatedActivity).apply {
            title(R.string.backup, null)
            message(R.string.backup_msg, null, null)
            folderChooser(activity, allowFolderCreation = true) {
                    _: MaterialDialog, file: File ->
                progText.text = activity.translatedActivity.getString(R.string.backup_creating)
                progDialog.show()

                // These are declared outside the coroutine so the completion callback can reach
                // them; any left null by an early failure are skipped by the ?. calls below.
                var bf: ZipFile? = null
                var cf: ZipFile? = null
                var ff: ZipFile? = null
                var eff: ZipFile? = null

                val backupJob = activity.coroutineScope.async(Dispatchers.IO) {
                    // The timestamped name keeps successive backups apart down to the second,
                    // while the three intermediate archive names are fixed.
                    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    val n = sdf.format(Date()) + ".joiback"

                    bf = ZipFile(file.absolutePath + File.separator + n, zPass)
                    cf = ZipFile(file.absolutePath + File.separator + "cache.joiback")
                    ff = ZipFile(file.absolutePath + File.separator + "ff.joiback")
                    eff = ZipFile(file.absolutePath + File.separator + "eff.joiback")

                    // Each app directory is zipped separately, then the parts are bundled into the backup archive
                    cf!!.addFolder(activity.cacheDir, zParams)
                    ff!!.addFolder(activity.filesDir, zParams)
                    eff!!.addFolder(activity.getExternalFilesDir(null), zParams)

                    bf!!.addFile(cf!!.file, zParamsE)
                    bf!!.addFile(ff!!.file, zParamsE)
                    bf!!.addFile(eff!!.file, zParamsE)
                }
                // Runs once when the job ends: on success t is null, otherwise t is the thrown
                // exception or the cancellation. It need not run on the main thread, so the
                // dialogs go through runOnUiThread.
                backupJob.invokeOnCompletion { t: Throwable? ->
                    progDialog.dismiss()
                    // A failed delete is only logged, so the result dialog below still appears.
                    try {
                        cf?.file?.delete()
                        ff?.file?.delete()
                        eff?.file?.delete()
                    }
                    catch (e: Exception) {
                        val log = Log.getStackTraceString(e)
                        LogUtils.log(log)
                    }
                    if (t == null) {
                        activity.runOnUiThread {
                            MaterialDialog(activity.translatedActivity).apply {
                                title(R.string.backup, null)
                                message(null, activity.translatedActivity.getString(R.string.backup_success,
                                    bf!!.file.absolutePath), null)
                                show()
                            }
                        }
                    }
                    else {
                        val log = Log.getStackTraceString(t)
                        LogUtils.log(log)
                        activity.runOnUiThread {
                            MaterialDialog(activity.translatedActivity).apply {
                                title(R.string.backup, null)
                                message(R.string.backup_failure, null, null)
                                show()
                            }
                        }
                    }
                }
            }
            show()
        }
    }
}
