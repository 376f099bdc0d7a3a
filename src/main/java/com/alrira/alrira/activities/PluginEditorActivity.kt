/*
 * Shows a game's plugin list from its www/js/plugins.js file and writes the edited list back.
 * onCreate reads the game folder from the launching intent, parses the file on an IO coroutine,
 * then fills the RecyclerView with a PluginListAdapter on the main thread. Save serializes the
 * adapter's plugins back to the same file. Errors and the close button both finish this screen and
 * reopen MainActivity.
 */
package com.alrira.alrira.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.alrira.R
import com.alrira.alrira.adapters.PluginListAdapter
import com.alrira.alrira.models.MVPlugin
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.ScreenUtilies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class PluginEditorActivity: AppCompatActivity() {

    /**
     * Parent job of coroutineScope; onDestroy cancels it, which also cancels any load or save
     * still running.
     */
    private val cJob = Job()
    val coroutineScope = CoroutineScope(Dispatchers.Main + cJob)

    /**
     * Game folder path from the "gameFolder" extra. If the extra is missing it stays null, and the
     * string template turns the path into "null/www/js/plugins.js".
     */
    private var gF: String? = null
    private lateinit var toolbar : Toolbar
    private lateinit var saveBtn : AppCompatButton
    private lateinit var cancelBtn : AppCompatButton

    private lateinit var pListView : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {

        // Theme and language are applied before setContentView, so the inflated layout uses them.
        ScreenUtilies.setTheme(this)

        LauncherUtils.applyLanguage(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_plugineditor)

        toolbar = findViewById(R.id.pluginToolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.app_name)

        pListView = findViewById(R.id.pluginList)

        saveBtn = findViewById(R.id.pluginSaveButton)
        cancelBtn = findViewById(R.id.pluginCloseButton)

        if (intent != null) {
            if (intent.hasExtra("gameFolder")) {
                gF = intent.getStringExtra("gameFolder")
            }else {
                showError(this, R.string.edit_plugins_intent_error)
            }
        }else {
            showError(this, R.string.edit_plugins_intent_error)
        }

        // The IO coroutine reassigns this list, and the completion handler reads it. The handler
        // only runs after the block has finished, so it sees the result.
        var pList  = mutableListOf<MVPlugin>()

        // The completion handler gets null on success. Otherwise it gets the thrown cause: a
        // missing file, a JSONException, or a cancellation.
        this.coroutineScope.async (Dispatchers.IO){
            pList = getPluginList("$gF/www/js/plugins.js")
        }.invokeOnCompletion { e ->
            if (e == null){
                Log.d("PluginEditorActivity", "Plugin count = ${pList.size}")
                // The completion handler is not guaranteed to run on the main thread, so view
                // setup goes through runOnUiThread.
                runOnUiThread{
                    val layManager = LinearLayoutManager(this)
                    layManager.orientation = LinearLayoutManager.VERTICAL
                    pListView.layoutManager = layManager
                    val adapter = PluginListAdapter(pList)
                    pListView.adapter = adapter
                }

            }else {
                Log.d("PluginEditorActivity", Log.getStackTraceString(e))
                // Without a game folder its own error is already shown
                if (gF != null) runOnUiThread { showError(this, R.string.edit_plugins_not_found_error) }
            }
        }

        saveBtn.setOnClickListener {

            // If no adapter was ever set, nothing is written. The block still completes without
            // error, so the saved dialog is shown anyway.
            this.coroutineScope.async(Dispatchers.IO) {
                if (pListView.adapter != null) {
                    var adapter = pListView.adapter as PluginListAdapter
                    var plugins = adapter.plugins
                    writePlugins("$gF/www/js/plugins.js", plugins)
                }
            }.invokeOnCompletion { e -> if (e != null){
                runOnUiThread {
                    showError(this, R.string.edit_plugins_not_found_error)
                }
            } else {
                runOnUiThread {
                    var dialog = MaterialDialog(this)
                    dialog.title(R.string.edit_plugins)
                    dialog.message(R.string.edit_plugins_saved)
                    dialog.show()

                    }
                }

            }
        }

        cancelBtn.setOnClickListener {
            // Uses the same flags as showError's OK button, returning to an existing MainActivity
            // rather than stacking a new one.
            var intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            finish()
            startActivity(intent)
        }
    }

    /**
     * The dialog cannot be dismissed, so OK is the only way out. OK finishes the given activity
     * and opens MainActivity.
     */
    fun showError(activity: Activity, message : Int){
        var dialog = MaterialDialog(activity)
        dialog.title(R.string.error)
        dialog.message(message)
        dialog.cancelable(false)
        dialog.positiveButton(R.string.ok) {
            var intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.finish()
            startActivity(intent)
        }
        dialog.show()
    }

    override fun onBackPressed() {
        // Back is disabled; the close button leaves this screen.
    }

    override fun onDestroy() {
        cJob.cancel()
        super.onDestroy()
    }

    private fun getPluginList(pluginsPath: String) : MutableList<MVPlugin>{

        var pList = mutableListOf<MVPlugin>()

        var pluginsjs = File(pluginsPath)
        if (pluginsjs.exists()){

            var pluginsLines = pluginsjs.readLines()
            var pluginsString = ""

            // Only lines whose first characters are "//" are dropped; indented or trailing
            // comments remain. The kept lines are joined with no separator.
            pluginsLines.forEach { line ->
                if(!line.startsWith("//")){
                    pluginsString += line
                }
            }
            // For example, with "var $plugins = [ {...} ];" i1 is the index of the first '[' and
            // i2 is just past the last ']'. The substring is exactly the array text handed to
            // JSONArray.
            var i1 = pluginsString.indexOf("[")
            var i2 = pluginsString.lastIndexOf("]") + 1
            var pString = pluginsString.substring(i1, i2)

            var pArray = JSONArray(pString)

            // Every entry must have name, status, description and a parameters object. Any missing
            // or mistyped key throws, and the whole load fails.
            for (i in 0 until pArray.length()) {
                var plugin = pArray.getJSONObject(i)
                var name = plugin.getString("name")
                var status : Boolean = plugin.getBoolean("status")
                var description = plugin.getString("description")
                var parameters = plugin.getJSONObject("parameters")
                var mv_plugin = MVPlugin(name,status,description,parameters)
                pList.add(mv_plugin)
            }
        }else {
            throw Exception("plugins.js does not exist.")
        }
        return pList
    }

    /**
     * Throws if the file is gone, which the save handler reports as the not-found error.
     */
    fun writePlugins(pluginsPath : String, plugins : List<MVPlugin>){
        var pluginsjs = File(pluginsPath)
        if (pluginsjs.exists()){
           var pluginsString = pluginsjs.readText(Charsets.UTF_8)

           var i1 = pluginsString.indexOf("[")
           var p1 = pluginsString.substring(0, i1+1)
           var p2 = pluginsString.lastIndexOf("]")
           var p3 = pluginsString.substring(p2,  pluginsString.length - 1)

           val jArray = JSONArray()

           // Each plugin becomes an object with the same four keys that getPluginList reads.
           plugins.forEach {plugin->
               val jObject = JSONObject()
               jObject.put("name", plugin.name)
               jObject.put("status", plugin.status)
               jObject.put("description", plugin.description)
               jObject.put("parameters", plugin.parameters)
               jArray.put(jObject)
           }

            // The whole file is replaced by a "var $plugins =" header, the array pretty-printed
            // with 4-space indent, and a closing semicolon.
            pluginsjs.writeText("var \$plugins = \r\n" +  jArray.toString(4) + ";", Charsets.UTF_8)
       }else {
           throw Exception("plugins.js does not exist.")
       }
    }
}
