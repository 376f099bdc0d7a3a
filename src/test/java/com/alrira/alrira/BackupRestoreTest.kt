/*
 * Robolectric tests of backup and restore through the menu dialog and its file choosers. setUp
 * grants storage and creates the Backups folder before each test. backupRestore presses Backup or
 * Restore, choose walks up into Backups and picks a file, and result waits until the latest
 * dialog's title is the expected one. The round trip writes an encrypted archive of three parts,
 * restores deleted and changed files and restarts MainActivity, while the failure tests check that
 * nothing is left behind.
 */
package com.alrira.alrira

import android.content.Intent
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alrira.alrira.activities.MainActivity
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AlriRaTestRunner::class)
class BackupRestoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the external directory is looked up on every use; !! fails the test if there is
     * none.
     */
    private val external get() = app.getExternalFilesDir(null)!!
    /**
     * The folder the user picks: both choosers open in the app's external files, and their row for
     * going up leads two levels up (past data/<package>).
     */
    private val backups get() = File(external.parentFile!!.parentFile, "Backups")

    @Before
    fun setUp() {
        grantStorage()
        // The folder must exist before a chooser opens, or there would be no row to click.
        backups.mkdirs()
    }

    /**
     * The dialog's text message lives in the view with id md_text_message.
     */
    private fun message(dialog: MaterialDialog) = dialog.view.findViewById<TextView>(R.id.md_text_message).text.toString()

    /** Menu backup/restore, then the dialog's Backup (positive) or Restore (negative) button. */
    private fun backupRestore(activity: MainActivity, which: WhichButton): MaterialDialog {
        LauncherUi.menu(activity, R.id.actionbar_br)
        // After idling, the latest dialog is the chooser that the button opened.
        latestDialog().getActionButton(which).performClick()
        idle()
        return latestDialog()
    }

    /** In a chooser: up, into Backups, then the named file. */
    private fun choose(chooser: MaterialDialog, name: String? = null) {
        val list = LauncherUi.chooserList(chooser)
        // The up row is found by the name of the folder it leads to, the parent of Backups.
        LauncherUi.clickRow(list, backups.parentFile!!.name)
        LauncherUi.clickRow(list, "Backups")
        if (name != null) LauncherUi.clickRow(list, name)
        LauncherUi.positive(chooser)
    }

    /** The result dialog that follows the progress dialog, once the background work is done. */
    private fun result(title: Int): MaterialDialog {
        lateinit var dialog: MaterialDialog
        // The progress dialog is the latest one at first, so the loop waits until the title
        // switches; lateinit lets the lambda hand the dialog out.
        LauncherUi.await("result dialog") {
            dialog = latestDialog()
            dialog.view.findViewById<TextView>(R.id.md_text_title).text == app.getString(title)
        }
        return dialog
    }

    @Test
    fun backupAndRestoreFromTheMenu() {
        // One file in each storage area that the backup covers.
        File(app.cacheDir, "c.txt").writeText("cache")
        File(app.filesDir, "f.txt").writeText("files")
        File(external, "e.txt").writeText("external")
        val activity = LauncherUi.launcher()

        choose(backupRestore(activity, WhichButton.POSITIVE))
        val done = result(R.string.backup)
        val backup = backups.listFiles()!!.single()
        // The archive name is eight digits, an underscore, six digits and ".joiback".
        assertTrue(backup.name.matches(Regex("\\d{8}_\\d{6}\\.joiback")))
        assertEquals(app.getString(R.string.backup_success, backup.absolutePath), message(done))
        val zip = ZipFile(backup)
        assertTrue(zip.isEncrypted)
        // Exactly these three entries, with no extras.
        assertEquals(setOf("cache.joiback", "ff.joiback", "eff.joiback"), zip.fileHeaders.map { it.fileName }.toSet())
        done.dismiss()

        // Two files are deleted and one is changed, so restore must both recreate missing files
        // and overwrite changed ones.
        File(app.cacheDir, "c.txt").delete()
        File(app.filesDir, "f.txt").delete()
        File(external, "e.txt").writeText("changed")
        choose(backupRestore(activity, WhichButton.NEGATIVE), backup.name)
        val restored = result(R.string.restore)
        assertEquals(app.getString(R.string.restore_success), message(restored))
        assertEquals("cache", File(app.cacheDir, "c.txt").readText())
        assertEquals("files", File(app.filesDir, "f.txt").readText())
        assertEquals("external", File(external, "e.txt").readText())
        // Restore leaves no backup folder in the cache.
        assertFalse(File(app.cacheDir, "backup").exists())

        // Restart: MainActivity afresh in a new task
        restored.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Masking keeps only these two flags, so any other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun backupThatCannotBeWrittenReportsFailure() {
        // a folder already holding a directory under a part's name
        File(backups, "cache.joiback").mkdirs()
        val activity = LauncherUi.launcher()
        choose(backupRestore(activity, WhichButton.POSITIVE))
        assertEquals(app.getString(R.string.backup_failure), message(result(R.string.backup)))
        // A failed backup leaves no timestamped archive behind.
        assertTrue(backups.listFiles()!!.none { it.name.matches(Regex("\\d{8}_\\d{6}\\.joiback")) })
    }

    @Test
    fun restoreOfAFileThatIsNoBackupReportsFailure() {
        // The first file has the backup extension but is not a zip; the second checks the
        // chooser's filter.
        File(backups, "notes.joiback").writeText("not an archive")
        File(backups, "notes.txt").writeText("not a backup either")
        val activity = LauncherUi.launcher()
        val chooser = backupRestore(activity, WhichButton.NEGATIVE)
        choose(chooser, "notes.joiback")
        // the chooser offered folders and .joiback files only
        val list = LauncherUi.chooserList(chooser)
        // The list is read again after choosing, and no row shows the .txt file.
        assertFalse((0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.name).text == "notes.txt" })

        val failed = result(R.string.restore)
        assertEquals(app.getString(R.string.restore_failure), message(failed))
        // A failed restore leaves no temporary folder and triggers no restart.
        assertFalse(File(app.cacheDir, "backup").exists())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
