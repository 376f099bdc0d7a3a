/*
 * Gathers launcher helpers backed by the Paper key-value store: the "gMap" map of games, the
 * "settings" map behind the flag getters, and the "language" entry. Both game-list readers turn
 * the stored map's values into a list, writing an empty map under "gMap" when the key is missing.
 * addGame checks an archive with RGA.isValid, then hands the real work to the top-level addGame
 * worker on the main dispatcher. checkUpdates likewise starts the top-level worker in the app-wide
 * coroutine scope and attaches CheckUpdatesErrorHandler for completion. The remaining members are
 * small helpers for search, package queries, ID generation, theme colors and locale.
 */
package com.alrira.alrira.utilities

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Environment
import android.util.Log
import android.util.TypedValue

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.alrira.alrira.AlriRa
import com.alrira.alrira.R
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.models.Game

// The top-level workers of AddGame.kt and CheckUpdates.kt, named apart from the members of the
// same name that would otherwise shadow them.
import com.alrira.alrira.utilities.addGame as addGameBlock
import com.alrira.alrira.utilities.checkUpdates as checkUpdatesBlock

import io.paperdb.Paper

import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile

object LauncherUtils {

    /**
     * Only the map's values are collected, in its iteration order, and the game-ID keys are
     * ignored. Any exception while reading is logged and yields an empty list.
     */
    fun getGameList() : MutableList<Game> {

        var gameMap: MutableMap<String, Game> = mutableMapOf()

        var gameList: MutableList<Game> = mutableListOf()

        try {

            if(Paper.book().contains("gMap"))
                gameMap = Paper.book().read("gMap")
            else
                Paper.book().write("gMap", gameMap)

            if(gameMap.isNotEmpty())
                for((gameID, game) in gameMap)
                    gameList.add(game)

            return gameList

        }catch (e: java.lang.Exception){

            LogUtils.log("Could not get game list.")

            return mutableListOf()

        }

    }

    /**
     * Does the same work on Dispatchers.Default with an untyped map. On an exception it returns
     * whatever was collected before the failure, so the list may be partial.
     */
    suspend fun getGameListAsync() : List<Game> = withContext(Dispatchers.Default) {

        var gameMap: MutableMap<Any?, Any?>

        var gameList: MutableList<Game> = mutableListOf()

        try {

            if(Paper.book().contains("gMap"))
                gameMap = Paper.book().read("gMap")
            else{

                gameMap = mutableMapOf()

                Paper.book().write("gMap", gameMap)

            }

            if(gameMap.isNotEmpty())
                for((gameID, game) in gameMap)
                    // A stored value that is not a Game throws ClassCastException here, which is
                    // caught below with the earlier games kept.
                    gameList.add(game as Game)

        }catch (e: java.lang.Exception){

            LogUtils.log("Could not get game list.")


        }

        gameList

    }

    /**
     * Validation happens synchronously, but the worker is only started and not awaited, so this
     * returns before the game is added.
     */
    fun addGame(context: Context, coroutineScope: CoroutineScope, recyclerView: RecyclerView, games: MutableList<Game>, file: ZipFile) {

        try {

            LogUtils.log("Launcher : Adding ${file.file.name} to launcher.")

            // Sets zip4j to run this archive's operations in a separate thread.
            file.isRunInThread = true

            // Mutable holders passed by reference so the worker can set the flags.
            val succ = Ref.BooleanRef()
            val idExist = Ref.BooleanRef()

            if (!RGA.isValid(file)) {
                // Assumes the context is a MainActivity; any other Context throws
                // ClassCastException, which the outer catch logs.
                val act = (context as MainActivity)
                val snack = Snackbar.make(act.window.decorView, context.getString(R.string.file_corrupted), Snackbar.LENGTH_SHORT)
                snack.show()
                return
            }

            // The Deferred is not kept, so the catch below covers only failures before this point.
            coroutineScope.async(Dispatchers.Main) {


                addGameBlock(context, file, games, idExist, succ, recyclerView)


            }

        } catch (e: java.lang.Exception) {

            LogUtils.log("Launcher : " + Log.getStackTraceString(e))

        }

    }

    /**
     * Falls back to the external storage root when either the settings map or its "defFolder" key
     * is missing.
     */
    fun getDefaultFolder() : String {

        return if (Paper.book().contains("settings")) {

            val settings: MutableMap<String, Any?> = Paper.book().read("settings")

            if (settings.containsKey("defFolder"))
                settings["defFolder"] as String
            else
                Environment.getExternalStorageDirectory().absolutePath

        } else
            Environment.getExternalStorageDirectory().absolutePath

    }

    /**
     * Each flag getter returns its default when settings or the key is absent: local saves true,
     * copy text false, WebGL true. A stored non-Boolean value throws ClassCastException.
     */
    fun isLocalSaveEnabled() : Boolean {

        return if (Paper.book().contains("settings")) {

            val settings: MutableMap<String, Any?> = Paper.book().read("settings")

            if (settings.containsKey("uselocalsaves"))
                settings["uselocalsaves"] as Boolean
            else
                true

        } else
            true

    }

    fun isCopyTextEnabled() : Boolean {

        return if (Paper.book().contains("settings")) {

            val settings: MutableMap<String, Any?> = Paper.book().read("settings")

            if (settings.containsKey("copyText"))
                settings["copyText"] as Boolean
            else
                false

        } else
            false

    }

    fun isWebGLEnabled() : Boolean {

        return if (Paper.book().contains("settings")) {

            val settings: MutableMap<String, Any?> = Paper.book().read("settings")

            if (settings.containsKey("webgl"))
                settings["webgl"] as Boolean
            else
                true

        } else
            true

    }

    /**
     * Matches the query as a case-insensitive substring of the title and keeps input order. An
     * empty query matches every game, and a null title throws NullPointerException.
     */
    fun searchGames(games: List<Game>, query: String) : MutableList<Game>
    {

            var sList: MutableList<Game> = mutableListOf()

            games.forEach {
                if (it.title!!.toLowerCase().contains(query.toLowerCase())) {
                    sList.add(it)
                }
            }

            return sList

    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
     */
    fun isInstalled(context: Context, packageName: String) : Boolean
    {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false // not installed
        }
    }

    fun getPackageVersion(context: Context, packageName: String) : Int
    {
        return try {
            // Yields 0 when the package is not found.
            context.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    fun checkUpdates(context: Context) {

        AlriRa.getCoroutineScope().async {

            // The handler runs when the job finishes and receives the failure cause, or null on
            // success.
            checkUpdatesBlock(context)

        }.invokeOnCompletion(CheckUpdatesErrorHandler)

    }

    /**
     * Keeps only ASCII letters and digits, so "Tom's Game 2!" becomes "TomsGame2". For "!!!" three
     * random lowercase letters seeded by the clock are used instead, so the ID differs between
     * calls. An empty title returns "".
     */
    fun generateID(title: String): String{
        val regex = Regex("[^A-Za-z0-9]")
        var id = regex.replace(title, "")

        // No usable characters left: fall back to random letters, one per title character
        if (id.isBlank() ) {
            val charPool : CharRange = 'a'..'z'
            val random : Random = Random(System.currentTimeMillis())
            for (c in title) {
                id += charPool.random(random)
            }
        }
        return id
    }

    /**
     * Returns a new list holding only the app's own package name.
     */
    fun generateGamelist() : MutableList<String> {

        var list: MutableList<String> = mutableListOf()
        list.add("com.alrira.alrira")

        return list

    }

    /**
     * Resolves the attribute and follows references; for a color attribute, data holds the color
     * int.
     */
    fun getColorFromTheme(context: Context, id: Int): Int {

        val typedValue = TypedValue()
        context.theme.resolveAttribute(id, typedValue, true)

        return typedValue.data

    }

    fun applyLanguage(context : Activity) {

        var lan : String = "en" //English default

        if(Paper.book().contains("language")) //Get already selected language
            // A stored null also falls back to "en".
            lan = Paper.book().read("language") ?: "en"

        val locale = Locale(lan)
        val res = context.resources

        val conf = Configuration(res.configuration)

        Locale.setDefault(locale)
        conf.setLocale(locale)
        // Sets the JVM default locale and updates the base context's resources with a copy of the
        // current configuration.
        context.baseContext.resources.updateConfiguration(conf, context.baseContext.resources.displayMetrics)

    }

    /**
     * Uses the same lookup and default as applyLanguage but applies nothing.
     */
    fun getLang() : String {
        return if(Paper.book().contains("language"))
            Paper.book().read("language") ?: "en"
        else
            "en"
    }

}
