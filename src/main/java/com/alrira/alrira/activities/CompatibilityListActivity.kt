package com.alrira.alrira.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import android.widget.ProgressBar
import com.alrira.alrira.R
import com.alrira.alrira.adapters.CompatibilityListAdapter
import com.alrira.alrira.models.Compatibility
import com.alrira.alrira.utilities.Constants
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.NetworkUtils
import com.alrira.alrira.utilities.ScreenUtilies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import org.json.JSONArray
import java.net.URLDecoder

/**
 * Shows the games reported in the compatibility database. The filter and rate buttons hand this
 * activity to FilterDialogClickListener and RateDialogClickListener, which read cList and swap
 * the adapter of cListView.
 */
class CompatibilityListActivity : AppCompatActivity() {

    private val cJob = Job()
    val coroutineScope = CoroutineScope(Dispatchers.Main + cJob)
    val constants = Constants

    /**
     * Every entry the server sent, unfiltered. It is replaced as a whole on each load, never
     * changed in place, because the rate check iterates it on an IO thread.
     */
    var cList: List<Compatibility> = listOf()
        private set

    private lateinit var toolbar: MaterialToolbar
    lateinit var cListView: RecyclerView
    private lateinit var progDialog: MaterialDialog

    override fun onCreate(savedInstanceState: Bundle?) {

        ScreenUtilies.setTheme(this)

        LauncherUtils.applyLanguage(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_compatibility)

        toolbar = findViewById(R.id.compatToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.compat_title)

        cListView = findViewById(R.id.compatListView)
        val layManager = LinearLayoutManager(this)
        layManager.orientation = LinearLayoutManager.VERTICAL
        cListView.layoutManager = layManager

        progDialog = MaterialDialog(this).cancelable(false).customView(R.layout.dialog_progress)
        progDialog.getCustomView().findViewById<ProgressBar>(R.id.dialogProgressBar).isIndeterminate = true

        findViewById<MaterialButton>(R.id.compatFilterButton).setOnClickListener(FilterDialogClickListener(this, progDialog))
        findViewById<MaterialButton>(R.id.compatRateButton).setOnClickListener(RateDialogClickListener(this))

        loadList()
    }

    /**
     * Fetches the whole list again and shows it unfiltered; also called after a new entry is sent.
     */
    fun loadList() {
        progDialog.show()
        var tmpList: MutableList<Compatibility> = mutableListOf()
        // The list request uses the same key as the add request in RateDialogClickListener.
        val url = "https://compat-db.example/api/compat.php?key=${constants.crsk()}&action=get"
        coroutineScope.async(Dispatchers.IO) {
            val json = NetworkUtils.stringFromUrlAsync(url) ?: throw Exception("No answer from the compatibility server.")
            tmpList = getCompatibilityList(json)
        }.invokeOnCompletion { e ->
            runOnUiThread {
                if (e == null) {
                    cList = tmpList
                    cListView.adapter = CompatibilityListAdapter(cList)
                } else {
                    LogUtils.log("CompatibilityListActivity : " + e.toString())
                    Snackbar.make(cListView, R.string.compat_load_failed, Snackbar.LENGTH_LONG).show()
                }
                progDialog.dismiss()
            }
        }
    }

    /**
     * Parses the server's JSON array of {id, name, version, type, rating, issues, patch}.
     */
    private fun getCompatibilityList(json: String): MutableList<Compatibility> {
        val list = mutableListOf<Compatibility>()
        val cArray = JSONArray(json)
        for (i in 0 until cArray.length()) {
            val c = cArray.getJSONObject(i)
            // getString turns a JSON null patch into the text "null", which the adapter reads as
            // no patch.
            list.add(Compatibility(c.getString("name"), c.getString("version"), c.getString("type"),
                c.getString("rating"), c.getString("issues"), c.getString("patch"), c.getInt("id")))
        }
        return list
    }

    /**
     * Case-insensitive substring search on the name. Results are ranked by where the query
     * starts in the name, and for the same start by how much of the name it covers, so the
     * closest names come first.
     */
    fun searchCompatibility(list: MutableList<Compatibility>, query: String): MutableList<Compatibility> {
        val q = query.trim().toLowerCase()
        val ranked = mutableListOf<Pair<Compatibility, Float>>()
        for (c in list) {
            val pos = c.name.toLowerCase().indexOf(q)
            if (pos >= 0) ranked.add(Pair(c, pos + 1f - q.length.toFloat() / c.name.length))
        }
        return ranked.sortedWith(SearchCompatibilityComparator()).map { it.first }.toMutableList()
    }

    /**
     * The inverse of the URL-encoding the rate dialog applies: runs of valid %XX escapes in typed
     * text are decoded, so a name pasted from a link is not encoded twice in the add request. A
     * '+' or a lone '%' stays as typed.
     */
    fun denormalize(text: String): String {
        return Regex("(%[0-9A-Fa-f]{2})+").replace(text) { URLDecoder.decode(it.value, "UTF-8") }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up returns to the launcher this screen was opened from.
        finish()
        return true
    }

    override fun onDestroy() {
        // Cancelling the job stops a list load still running in this scope.
        cJob.cancel()
        super.onDestroy()
    }
}
