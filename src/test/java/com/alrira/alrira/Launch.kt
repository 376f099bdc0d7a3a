package com.alrira.alrira

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.models.Game
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController

/**
 * Android creates the content providers of the manifest when the app starts (Coil's gives Coil its
 * context); Robolectric creates them only on first use, so this does what the start would.
 */
fun startProviders() {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
}

/**
 * Starts MainActivity the way the tests reach the launcher: create() stops at the app's own
 * protection check, and the same controller is driven on from there.
 */
fun launchBehindCheck(intent: Intent? = null): ActivityController<MainActivity> {
    startProviders()
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
    val error = assertThrows(Exception::class.java) { controller.create() }
    assertEquals("Wrong game format", error.message)
    controller.start().postCreate(null).resume().visible()
    idle()
    return controller
}

/** A GET request as a WebView hands it to its client: a redirect of the page, or a request the page makes. */
fun webRequest(url: String, pageRedirect: Boolean) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = pageRedirect
    override fun isRedirect() = pageRedirect
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for background work, idling the main looper, for at most 20 s. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Every text shown in a view tree, e.g. a dialog's window. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

fun storedGames(): Map<String, Game> = Paper.book().read("gMap", mutableMapOf<String, Game>())!!

/**
 * In the open material-dialogs file chooser, clicks [names] in turn (folders, then the entry), then
 * Choose; [hidden] is a name the chooser's filter must keep out of every listing on the way. A
 * folder's listing arrives in the background, so a row is clicked only in a settled list, and the
 * folder is clicked again when a late listing of the one before it shows instead.
 */
fun choose(vararg names: String, hidden: String? = null) {
    val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
    val list = chooser.getCustomView().findViewById<RecyclerView>(com.afollestad.materialdialogs.files.R.id.list)
    val deadline = System.currentTimeMillis() + 20_000
    var next = 0
    var clicked = 0L
    while (next < names.size) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for ${names[next]} in the chooser" }
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 2000)
        if (list.hasPendingAdapterUpdates()) continue
        if (hidden != null) assertFalse(texts(list).contains(hidden))
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val row = rows.firstOrNull { texts(it).contains(names[next]) }
            ?: if (next > 0 && System.currentTimeMillis() - clicked > 1_000) rows.firstOrNull { texts(it).contains(names[next - 1]) }?.also { next-- } else null
        if (row != null) { row.performClick(); clicked = System.currentTimeMillis(); next++ } else Thread.sleep(10)
    }
    idle()
    chooser.getActionButton(WhichButton.POSITIVE).performClick(); idle()
}
