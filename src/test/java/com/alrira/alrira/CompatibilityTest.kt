/*
 * Robolectric tests of the compatibility list against a stub server seeded with four entries whose
 * names all contain "quest". open() starts the server, launches the list activity and waits for
 * the first list. A new list is recognised by a new adapter object. cards measures and lays the
 * RecyclerView out at a fixed size so its cards exist as child views. The tests cover reaching the
 * list from the launcher menu, the details dialog, the patch download, sending a rating, filtering
 * and ranked search, colours by rating, and the rating checks that refuse input, after which
 * neither the list nor the server has grown.
 */
package com.alrira.alrira

import android.app.DownloadManager
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.actions.hasActionButton
import com.alrira.alrira.activities.CompatibilityListActivity
import com.alrira.alrira.utilities.NetworkUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AlriRaTestRunner::class)
class CompatibilityTest {
    /**
     * The rule is created for each test; every test calls server.start itself with the seed.
     */
    @get:Rule val server = StubServerRule()

    /**
     * Only the first entry has a patch; the ratings are Gold, Platinum, Garbage and Unrated, and
     * the types are RPG Maker MV except for the Ren'Py entry.
     */
    private val seed = listOf(
        """{"id":1,"name":"The Quest","version":"1.0","type":"RPG Maker MV","rating":"Gold","issues":"Slow saves","patch":"https://compat-db.example/patches/thequest.zip"}""",
        """{"id":2,"name":"Quest","version":"2.1","type":"RPG Maker MV","rating":"Platinum","issues":"","patch":null}""",
        """{"id":3,"name":"Quest for Glory","version":"0.9","type":"RPG Maker MV","rating":"Garbage","issues":"Crashes","patch":null}""",
        """{"id":4,"name":"Night Quest","version":"1.2","type":"Ren'Py","rating":"Unrated","issues":"","patch":null}""")

    private fun open(): CompatibilityListActivity {
        server.start(compat = seed)
        // awaitList also confirms all four seeded entries arrived.
        return Robolectric.buildActivity(CompatibilityListActivity::class.java).setup().get().also { assertEquals(seed.size, awaitList(it, null)) }
    }

    /** Waits for the next list the activity shows (a new adapter) and gives its size. */
    private fun awaitList(activity: CompatibilityListActivity, before: Any?): Int {
        // Compared by reference, so a reload showing the same entries still counts as a new list.
        waitUntil("the list") { activity.cListView.adapter.let { it != null && it !== before } }
        return activity.cListView.adapter!!.itemCount
    }

    private fun cards(activity: CompatibilityListActivity): List<View> {
        val list = activity.cListView
        // 20000 px of height leaves room for every seeded card plus one added by a rating.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(activity: CompatibilityListActivity) = cards(activity).map { it.findViewById<MaterialTextView>(R.id.compatName).text.toString() }

    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Searches every text under the root view, so a message shown anywhere in the window counts.
     */
    private fun shows(view: View, text: String) = waitUntil("\"$text\"") { texts(view.rootView).contains(text) }

    /** The rate button, its help dialog, then the rate dialog filled in and sent. */
    private fun rate(activity: CompatibilityListActivity, name: String, version: String): MaterialDialog {
        // The rate button first shows a help dialog, and its positive button opens the rate
        // dialog.
        activity.findViewById<MaterialButton>(R.id.compatRateButton).performClick()
        idle()
        latest().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        val rateDialog = latest()
        rateDialog.findViewById<TextInputLayout>(R.id.rateNameInputLay).editText!!.setText(name)
        rateDialog.findViewById<TextInputLayout>(R.id.rateVersionInputLay).editText!!.setText(version)
        // Index 5 of this spinner ends up as TyranoBuilder on the added card, while index 5 of the
        // filter spinner is RPG Maker MV, so the two lists differ.
        rateDialog.findViewById<MaterialSpinner>(R.id.rateTypeSpinner).selectedIndex = 5
        rateDialog.findViewById<MaterialButton>(R.id.rateRateButton).performClick()
        idle()
        return rateDialog
    }

    /**
     * Asks the stub server's get action directly and counts the entries in the JSON array.
     */
    private fun serverCount() = JSONArray(NetworkUtils.stringFromUrl("https://compat-db.example/api/compat.php?key=&action=get")).length()

    @Test
    fun listFromTheMenuWithDetailsPatchAndRating() {
        server.start(compat = seed)
        Paper.book().write("introFinished", true)
        val main = launchBehindCheck().get()
        // onOptionsItemSelected returns true when the item was handled.
        assertTrue(main.onOptionsItemSelected(main.toolbar.menu.findItem(R.id.actionbar_compatibility)))
        val started = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(CompatibilityListActivity::class.java, started).setup().get()
        assertEquals(seed.size, awaitList(activity, null))
        val card = cards(activity)[0]
        assertEquals("The Quest", card.findViewById<MaterialTextView>(R.id.compatName).text.toString())
        // A Gold rating gives the card the colorGold background.
        assertEquals(ContextCompat.getColor(activity, R.color.colorGold), card.findViewById<MaterialCardView>(R.id.compatCardView).cardBackgroundColor.defaultColor)

        card.performClick()
        idle()
        val details = latest()
        assertTrue(texts(details.window!!.decorView).containsAll(listOf("The Quest", "1.0", "RPG Maker MV", "Gold", "Slow saves")))
        details.getActionButton(WhichButton.POSITIVE).performClick()
        // The shadow DownloadManager records requests; exactly one, for the first entry's patch.
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        assertEquals("https://compat-db.example/patches/thequest.zip", shadowOf(downloads.getRequest(0)).uri.toString())

        // The current adapter is kept so the wait below ends only on the list reloaded after
        // rating.
        val before = activity.cListView.adapter
        rate(activity, "Moon Tale", "1.5")
        shows(activity.cListView, activity.getString(R.string.rate_sent))
        assertEquals(seed.size + 1, awaitList(activity, before))
        val added = cards(activity).last()
        assertEquals(listOf("Moon Tale", "1.5", "TyranoBuilder", "Platinum"),
            listOf(R.id.compatName, R.id.compatVersion, R.id.compatType, R.id.compatRating).map { added.findViewById<MaterialTextView>(it).text.toString() })
        // sent without a patch: no download in its details
        added.performClick()
        idle()
        // An entry with no patch offers no positive button in its details.
        assertFalse(latest().hasActionButton(WhichButton.POSITIVE))
    }

    @Test
    fun filterByTypeAndSearchRankedAndColoursByRating() {
        val activity = open()
        // Each filter waits for a new adapter, so the names read next come from the filtered list.
        fun filter(typeIndex: Int, query: String) {
            activity.findViewById<MaterialButton>(R.id.compatFilterButton).performClick()
            idle()
            val dialog = latest()
            dialog.findViewById<MaterialSpinner>(R.id.filterTypeSpinner).selectedIndex = typeIndex
            dialog.findViewById<android.widget.EditText>(R.id.filterSearchEditText).setText(query)
            val before = activity.cListView.adapter
            dialog.findViewById<View>(R.id.filterFilterButton).performClick()
            waitUntil("the filtered list") { activity.cListView.adapter !== before }
        }
        // type RPG Maker MV (index 0 is All), ranked by where "quest" starts, then by how much of the name it covers
        filter(5, " QUEST")
        // " QUEST" still matches, so the query is trimmed and case is ignored. "Quest" and "Quest
        // for Glory" both start at 0, but "Quest" covers all 5 of its letters against 5 of 15, and
        // "The Quest" starts at 4; "Night Quest" is Ren'Py and drops out.
        assertEquals(listOf("Quest", "Quest for Glory", "The Quest"), names(activity))
        filter(1, "")
        // Index 1 keeps only the Ren'Py entry.
        assertEquals(listOf("Night Quest"), names(activity))
        filter(0, "glory")
        assertEquals(listOf("Quest for Glory"), names(activity))
        filter(0, "")
        // Type All with an empty query brings back all four in the server's order.
        assertEquals(listOf("The Quest", "Quest", "Quest for Glory", "Night Quest"), names(activity))

        val colours = listOf(R.color.colorGold, R.color.colorPlatinum, R.color.colorGarbage, R.color.colorMint).map { ContextCompat.getColor(activity, it) }
        // Names are grey except on the Garbage card, which uses colorPrimaryDark; the Unrated card
        // is colorMint.
        val texts = listOf(R.color.colorGrey, R.color.colorGrey, R.color.colorPrimaryDark, R.color.colorGrey).map { ContextCompat.getColor(activity, it) }
        assertEquals(colours, cards(activity).map { it.findViewById<MaterialCardView>(R.id.compatCardView).cardBackgroundColor.defaultColor })
        assertEquals(texts, cards(activity).map { it.findViewById<MaterialTextView>(R.id.compatName).currentTextColor })
    }

    @Test
    fun rateRefusesMissingFieldsShortAndDuplicateNames() {
        val activity = open()
        // A field that is only a space counts as missing, and the rate dialog stays open.
        for ((name, version) in listOf("Moon Tale" to " ", " " to "1.0")) {
            val missing = rate(activity, name, version)
            shows(missing.window!!.decorView, activity.getString(R.string.rate_missing_name_or_version))
            assertTrue(missing.isShowing)
            missing.dismiss()
        }

        // Five characters long with space and punctuation, yet refused as a short name.
        rate(activity, "A-1 !", "1.0")
        shows(activity.cListView, activity.getString(R.string.rate_short_name))
        // Refused as a duplicate of "The Quest" despite the different case, the double space and
        // the "!".
        rate(activity, "the  QUEST!", "3.0")
        shows(activity.cListView, activity.getString(R.string.rate_duplicate_name))

        // A reload still shows four entries and the server also holds four, so none of the refused
        // ratings was sent.
        val before = activity.cListView.adapter
        activity.loadList()
        assertEquals(seed.size, awaitList(activity, before))
        assertEquals(seed.size, serverCount())
        assertFalse(texts(activity.cListView.rootView).contains(activity.getString(R.string.rate_sent)))
    }
}
