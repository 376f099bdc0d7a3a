/*
 * Checks the sign-in flow that starts from the About dialog. The sign-in button opens a web
 * dialog, and the tests call its WebViewClient directly with the URLs the login page would
 * navigate to. A redirect carrying a code triggers an exchange with the local server rule, and
 * each outcome appears as a message dialog. A successful sign-in stores the token in the Paper
 * book, and signing out removes it.
 */
package com.alrira.alrira

import android.webkit.WebView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.utilities.PatreonAPI
import com.google.android.material.button.MaterialButton
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AlriRaTestRunner::class)
class SignInTest {
    /**
     * A test that needs the token exchange calls server.start() before launching, optionally with
     * the user JSON it should answer.
     */
    @get:Rule val server = StubServerRule()

    private lateinit var activity: MainActivity

    private fun launch() {
        Paper.book().write("introFinished", true)
        activity = launchBehindCheck().get()
    }

    /** About's sign-in button, as the About dialog shows it. */
    private fun aboutButton(): MaterialButton {
        activity.onOptionsItemSelected(activity.toolbar.menu.findItem(R.id.actionbar_about))
        idle()
        // The same button reads login or logout depending on whether a token is stored.
        return (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView().findViewById(R.id.connectWithPatreonButton)
    }

    /** Login from About: the web dialog with the login page. */
    private fun openLogin(): MaterialDialog {
        val button = aboutButton()
        assertEquals(activity.getString(R.string.login), button.text.toString())
        button.performClick()
        idle()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** The login page navigates to [url]; the dialog's WebViewClient sees it first. */
    private fun redirect(login: MaterialDialog, url: String) {
        val webView = login.getCustomView().findViewById<WebView>(R.id.webviewDialogWebview)
        // The client is called directly, as the WebView would call it when the page navigates.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(url, pageRedirect = true))
    }

    private fun awaitMessage(id: Int) = activity.getString(id).let { text ->
        waitUntil("the message \"$text\"") { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).contains(text) } == true }
    }

    @Test
    fun aMemberWithoutPledgeIsTurnedAway() {
        // The server answers with its default user, who has no pledge.
        server.start()
        launch()
        val login = openLogin()
        assertTrue(login.isShowing)

        // A redirect with a code closes the login dialog, shows patron_only and stores nothing.
        redirect(login, "https://auth.launcher.example/redirect?code=abc")
        awaitMessage(R.string.patron_only)
        assertFalse(login.isShowing)
        assertFalse(Paper.book().contains("patreon"))
    }

    @Test
    fun otherRedirectsMissingCodeAndCancel() {
        launch()
        val login = openLogin()
        // a page on another host stays in the web dialog
        redirect(login, "https://www.patreon.com/login")
        idle()
        // A page on another host leaves the same dialog instance in place and still showing.
        assertSame(login, ShadowDialog.getLatestDialog())
        assertTrue(login.isShowing)

        // A redirect that carries an error and no code ends in login_failed.
        redirect(login, "https://auth.launcher.example/redirect?error=access_denied")
        awaitMessage(R.string.login_failed)

        val again = openLogin()
        // The negative button closes the dialog and shows login_cancelled.
        again.getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        assertFalse(again.isShowing)
        awaitMessage(R.string.login_cancelled)
        assertFalse(Paper.book().contains("patreon"))
    }

    @Test
    fun aMemberIsSignedInAndCanLogOut() {
        // this test alone makes the stand-in answer for a member with an active pledge
        server.start(currentUser = """{"data":{"id":"2","type":"user","relationships":{"pledges":{"data":[
            {"id":"7","type":"pledge","attributes":{"amount_cents":500,"declined_since":null}}]}}}}""")
        launch()
        redirect(openLogin(), "https://auth.launcher.example/redirect?code=xyz")
        awaitMessage(R.string.login_success)
        // The stored token follows the code, so code xyz yields access-xyz.
        assertEquals("access-xyz", Paper.book().read<PatreonAPI.PatreonAuthResponse>("patreon")!!.access_token)

        val button = aboutButton()
        assertEquals(activity.getString(R.string.logout), button.text.toString())
        // Signing out clears the key at once and relabels this same button without reopening
        // About.
        button.performClick()
        assertFalse(Paper.book().contains("patreon"))
        assertEquals(activity.getString(R.string.login), button.text.toString())
    }
}
