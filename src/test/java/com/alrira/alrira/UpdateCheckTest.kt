package com.alrira.alrira

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.utilities.LauncherUtils
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(AlriRaTestRunner::class)
class UpdateCheckTest {
    @get:Rule val server = StubServerRule()

    private fun entry(id: String, name: String, vInt: Int) =
        """"$name":{"id":"$id","name":"$name","vInt":$vInt,"url":"https://launcher.example/get/$id"}"""

    @Suppress("DEPRECATION")
    private fun install(id: String, versionCode: Int) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = id; this.versionCode = versionCode; applicationInfo = ApplicationInfo().apply { packageName = id } })

    private fun launch(): MainActivity {
        Paper.book().write("introFinished", true)
        return launchBehindCheck().get()
    }

    private fun log() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs/AlriRa.txt").let { if (it.exists()) it.readText() else "" }

    @Test
    fun aDialogForEachInstalledPackageWithANewerVersion() {
        install("com.example.plugin.one", 3)
        install("com.example.plugin.two", 7)
        install("com.example.plugin.same", 5)
        server.start(versionJson = "{" + listOf(entry("com.example.plugin.one", "One", 4), entry("com.example.plugin.two", "Two", 8),
            entry("com.example.plugin.same", "Same", 5), entry("com.example.plugin.absent", "Absent", 9)).joinToString(",") + "}")
        val activity = launch()

        LauncherUtils.checkUpdates(activity)
        waitUntil("the update dialogs") { ShadowDialog.getShownDialogs().size >= 2 }
        idle()
        val dialogs = ShadowDialog.getShownDialogs().map { it as MaterialDialog }
        assertEquals(2, dialogs.size)
        listOf("One", "Two").forEachIndexed { i, name ->
            assertTrue(texts(dialogs[i].window!!.decorView).contains(activity.getString(R.string.update_msg, name))) }

        dialogs[0].getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://launcher.example/get/com.example.plugin.one", started.dataString)
        dialogs[1].getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        assertFalse(dialogs.any { it.isShowing })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anUnreadableVersionListOnlyLogs() {
        install("com.example.plugin.one", 3)
        val activity = launch()

        // a version.json that can't be read: the error handler logs it
        server.start(versionJson = """{"One":{"id":"com.example.plugin.one","name":"One"""")
        LauncherUtils.checkUpdates(activity)
        waitUntil("the error handler's log") { log().contains("checkUpdates : ") }
        idle()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
