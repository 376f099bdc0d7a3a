package com.alrira.alrira

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.WebView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alrira.alrira.activities.TyranoActivity
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.TyranoJSInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(AlriRaTestRunner::class)
class TyranoTest {
    private val game = File(Environment.getExternalStorageDirectory(), "Novel")

    /** A small TyranoBuilder game in folder, started with its card's intent. */
    private fun launch(folder: File = game): ActivityController<TyranoActivity> {
        File(folder, "tyrano").mkdirs()
        File(folder, "index.html").writeText("<html><head><title>Novel</title><script src='tyrano/libs.js'></script></head>\n<body></body></html>\n")
        return Robolectric.buildActivity(TyranoActivity::class.java,
            cardIntent(Game("Novel", "novel", folder.path, "index.html", null, "1.0", "tyrano"))).setup()
    }

    private fun web(activity: TyranoActivity) = activity.findViewById<WebView>(R.id.aWebView)

    private fun storage(activity: TyranoActivity) = shadowOf(web(activity)).getJavascriptInterface("appJsInterface") as TyranoJSInterface

    @Test
    fun gameLoadsItsIndexWithThePlayerScriptUnderThePad() {
        val controller = launch()
        val activity = controller.get()
        val page = shadowOf(web(activity)).lastLoadDataWithBaseURL
        assertEquals("file://${game.path}/", page.baseUrl)
        assertEquals("<html><head><title>Novel</title><script src='tyrano/libs.js'></script>" +
            "<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>\n</head>\n<body></body></html>\n", page.data)
        assertSame(activity.findViewById(R.id.webLay), activity.findViewById<View>(R.id.joiLay).parent)
        // The page's scripts reach no other origin through file URLs
        assertFalse(web(activity).settings.allowUniversalAccessFromFileURLs)

        // Started again from its saved state, the game keeps its bridge and its pad
        val saved = Bundle().also { controller.saveInstanceState(it) }
        val again = Robolectric.buildActivity(TyranoActivity::class.java, activity.intent).setup(saved).get()
        assertTrue(shadowOf(web(again)).getJavascriptInterface("appJsInterface") is TyranoJSInterface)
        assertSame(again.findViewById(R.id.webLay), again.findViewById<View>(R.id.joiLay).parent)
    }

    @Test
    fun appJsInterfaceKeepsSavFilesInsideTheGameFolder() {
        val bridge = storage(launch().get())
        bridge.setStorage("novel_sf", "%7B%22a%22%3A1%7D")
        assertEquals("%7B%22a%22%3A1%7D\n", File(game, "novel_sf.sav").readText())
        assertEquals("%7B%22a%22%3A1%7D", bridge.getStorage("novel_sf"))
        assertEquals("", bridge.getStorage("never_saved"))

        // A key that leads out of the folder is refused both ways
        File(game.parentFile, "outside.sav").writeText("kept")
        bridge.setStorage("../outside", "changed")
        assertEquals("kept", File(game.parentFile, "outside.sav").readText())
        assertEquals("", bridge.getStorage("../outside"))
    }

    @Test
    fun gameOutsideExternalStorageSavesUnderExternalFiles() {
        val app = RuntimeEnvironment.getApplication()
        val bridge = storage(launch(File(app.filesDir, "Novel")).get())
        bridge.setStorage("novel_sf", "data")
        assertEquals("data\n", File(app.getExternalFilesDir(null), "novel/novel_sf.sav").readText())
        assertEquals("data", bridge.getStorage("novel_sf"))
    }

    @Test
    fun pauseAndResumeCallThePlayer() {
        val controller = launch()
        val web = shadowOf(web(controller.get()))
        controller.pause()
        assertEquals("javascript:_tyrano_player.pauseAllAudio();", web.lastLoadedUrl)
        assertTrue(web.wasOnPauseCalled())
        controller.resume()
        assertEquals("javascript:_tyrano_player.resumeAllAudio();", web.lastLoadedUrl)
        assertTrue(web.wasOnResumeCalled())
    }

    @Test
    fun backAsksBeforeClosingTheGame() {
        val activity = launch().get()
        val answer = { button: WhichButton ->
            activity.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertEquals(activity.getString(R.string.close_game_msg),
                dialog.findViewById<android.widget.TextView>(R.id.md_text_message).text.toString())
            dialog.getActionButton(button).performClick()
            idle()
        }
        answer(WhichButton.NEGATIVE)
        assertFalse(activity.isFinishing)
        answer(WhichButton.POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
