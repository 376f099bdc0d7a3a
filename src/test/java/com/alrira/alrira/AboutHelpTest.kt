/*
 * Robolectric tests of the About and Help dialogs, both opened through the launcher's menu.
 * about() opens About, checks that it is showing and returns the activity with the dialog's custom
 * view. The About tests click each link button and read the intent the activity started from the
 * shadow's queue. They also check that a stored membership token and language change the login
 * label and show the translation credit. The Help test checks that the page loaded into the
 * dialog's WebView follows the stored language, falling back to "en".
 */
package com.alrira.alrira

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.activities.MainActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The runner empties the Paper book first, so each test starts with no stored token or language.
 */
@RunWith(AlriRaTestRunner::class)
class AboutHelpTest {

    /**
     * Asserting isShowing here makes a menu item that opened nothing fail at once rather than at a
     * later lookup.
     */
    private fun about(): Pair<MainActivity, View> {
        val activity = LauncherUi.launcher()
        LauncherUi.menu(activity, R.id.actionbar_about)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        return Pair(activity, dialog.getCustomView())
    }

    @Test
    fun aboutFromTheMenu() {
        // a mail app, so the mail button has somewhere to send
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's package manager knows no activities by itself, so without this filter
        // nothing would match the mailto intent.
        val mailApp = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })

        val (activity, view) = about()
        assertEquals("AlriRa 1.01.80rc1-Public", view.findViewById<MaterialTextView>(R.id.aboutTitle).text.toString())
        assertTrue(view.findViewById<MaterialTextView>(R.id.aboutText).text.contains("Alice Example"))
        // With no token stored, the button offers login.
        val login = view.findViewById<MaterialButton>(R.id.connectWithPatreonButton)
        assertEquals(activity.getString(R.string.login), login.text.toString())

        val links = mapOf(R.id.aboutWebButton to "https://launcher.example",
            R.id.aboutPatreonButton to "https://membership.example/launcher",
            R.id.aboutDiscordButton to "https://chat.example/invite")
        // nextStartedActivity removes the intent it returns, so each round reads the intent from
        // its own click.
        for ((button, url) in links) {
            view.findViewById<View>(button).performClick()
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(Uri.parse(url), sent.data)
        }
        view.findViewById<View>(R.id.aboutMailButton).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Only the scheme of the data is checked; the address comes as EXTRA_EMAIL, and single()
        // fails unless the array holds exactly one entry.
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("support@launcher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun aboutForAMemberOffersLogoutAndTheTranslationCredit() {
        // Both keys are written before the launcher starts, so the dialog is built from them.
        Paper.book().write("patreon", "token")
        Paper.book().write("language", "vi")
        val (activity, view) = about()
        // With a stored language of "vi", the translation credit is made visible.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.aboutTranslationText).visibility)
        assertEquals(activity.getString(R.string.logout), view.findViewById<MaterialButton>(R.id.connectWithPatreonButton).text.toString())
    }

    @Test
    fun helpShowsThePageOfTheStoredLanguage() {
        // null writes nothing, so the first round expects the "en" page; "ko" is stored before the
        // second round's fresh launcher.
        for (lang in listOf(null, "ko")) {
            if (lang != null) Paper.book().write("language", lang)
            val activity = LauncherUi.launcher()
            LauncherUi.menu(activity, R.id.actionbar_help)
            val page = latestDialog().getCustomView().findViewById<WebView>(R.id.helpDialogWebview)
            // The shadow WebView records the last URL it was asked to load.
            assertEquals("file:///android_asset/help/index-${lang ?: "en"}.html", shadowOf(page).lastLoadedUrl)
        }
    }
}
