/*
 * Runs a game's HTML entry page in a full-screen WebView and feeds it files from a game folder,
 * either by intercepting WebView requests or through a local HTTP server. onCreate reads the
 * launch intent, configures the WebView, wires JoiPad so its callbacks inject key events and
 * synthetic mouse taps, shows a bundled caching page, and builds a path cache on the IO
 * dispatcher; PathCacheCompletion then receives the game type, folder and entry file. Key and
 * generic motion events reach JoiPad before normal dispatch. pathMap is shared state: the cache
 * coroutine writes it and request interception reads it, so requests made before caching ends see
 * an empty map.
 */
package com.alrira.alrira.activities

import android.app.DownloadManager
import android.content.res.Resources
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.inputmethod.BaseInputConnection
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad
import com.alrira.alrira.AlriRa
import com.alrira.alrira.R
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.NWJSApi
import com.alrira.alrira.utilities.ScreenUtilies

import fi.iki.elonen.NanoHTTPD

import im.delight.android.webview.AdvancedWebView

import io.paperdb.Paper

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

class NWJSActivity : AppCompatActivity() {

    lateinit var webview: AdvancedWebView
    private lateinit var webLay: RelativeLayout
    var nanoHTTP: HTTPServer? = null
    lateinit var joiPad: JoiPad
    private lateinit var inputConnection: BaseInputConnection

    /**
     * Starts empty and is replaced by the result of FileUtils.rpgmFileCache; it is also passed
     * into FileUtils.urlToWebResourceResponse on every intercepted request.
     */
    var pathMap = mapOf<String, String>()

    var useServer = false
    var debug = false
    lateinit var logfile: File

    /**
     * Parent of every coroutine this activity starts, including the IO path-cache job, so
     * cancelling it in onDestroy stops them all.
     */
    private val parentJob: CompletableJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)

    /**
     * Defaults to true and is overwritten only when the stored settings map has an "uselocalsaves"
     * key.
     */
    private var useLocalSaves = true

    private var sWidth = Resources.getSystem().displayMetrics.widthPixels
    private var sHeight = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Does not call super, so the back button never finishes the activity; closing goes through
     * JoiPad's onClose callback.
     */
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFormat(PixelFormat.TRANSLUCENT);
        // Immersive sticky lets swiped-in system bars hide again by themselves, keeping the game
        // full screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        ScreenUtilies.setTheme(this)

        LauncherUtils.applyLanguage(this)

        // Views
        setContentView(R.layout.activity_nwjs)

        webLay = findViewById(R.id.nwjsLay)
        webview = findViewById(R.id.nwjsWeb)
        // The WebView itself is the target view, so key events sent through this connection by
        // onDown and onUp reach the page.
        inputConnection = BaseInputConnection(webview, true)

        val id = intent.getStringExtra("id") ?: ""
        val gameFolder = intent.getStringExtra("gameFolder") ?: ""
        // Required extra: a missing "type" throws a NullPointerException here.
        val gameType = intent.getStringExtra("type")!!

        debug = intent.getBooleanExtra("debug", false)

        var execFile = intent.getStringExtra("execFile") ?: "$gameFolder/index.html"

        val replaceSave = intent.getBooleanExtra("cheats", true)

        // Game folders on internal paths get the log beside the game; others get it under the
        // app's external files dir, e.g. id "g1" gives ".../files/g1/logs.txt".
        logfile = if (FileUtils.isInternalPath(gameFolder)) {
            File("$gameFolder/log.txt")
        } else {
            File("${this.getExternalFilesDir(null)!!.absolutePath}${File.separator}$id${File.separator}logs.txt")
        }

        if (debug) {
            // Runs on the main dispatcher; it removes the previous run's log before writing device
            // details, so each debug launch starts a fresh file.
            coroutineScope.async {
                if (logfile.exists()) {
                    logfile.delete()
                }
                LogUtils.log(logfile, "Brand = ${Build.BRAND}")
                LogUtils.log(logfile, "Model = ${Build.MODEL}")
                LogUtils.log(logfile, "SDK Version = ${Build.VERSION.SDK_INT}")
            }.invokeOnCompletion {
            }
        }

        useServer = intent.getBooleanExtra("useServer", useServer)

        // Any entry file not ending in "html" falls back to a bare "index.html" without the game
        // folder prefix, e.g. "game/start.htm" becomes "index.html".
        if (execFile.isNullOrBlank() or !(execFile.endsWith("html"))) {
            execFile = "index.html"
        }

        if (Paper.book().contains("settings")) {
            val settings = Paper.book().read<Map<String, Any>>("settings")
            // The cast throws if the stored value is not a Boolean.
            useLocalSaves = if (settings.containsKey("uselocalsaves")) settings["uselocalsaves"] as Boolean else true
        }

        // Clear data
        webview.clearCache(true)
        // Clearing cache, form data and history at each launch keeps resources from an earlier run
        // from being served.
        webview.clearFormData()
        webview.clearHistory()

        webview.settings.blockNetworkImage = false
        webview.settings.blockNetworkLoads = false
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.setMixedContentAllowed(true)
        webview.settings.allowUniversalAccessFromFileURLs = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webview.settings.safeBrowsingEnabled = false
        }

        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false

        webview.settings.domStorageEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.settings.javaScriptEnabled = true
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.javaScriptCanOpenWindowsAutomatically = true

        // More flags
        webview.settings.setSupportZoom(true)
        webview.isSoundEffectsEnabled = true
        webview.settings.allowUniversalAccessFromFileURLs = true
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.defaultZoom = WebSettings.ZoomDensity.FAR

        webview.setDownloadListener { url, _, _, _, _ ->
            if (!url.startsWith("http") and !url.startsWith("https")) {
                MaterialDialog(this@NWJSActivity)
                        .title(text = resources.getString(R.string.error))
                        .message(text = resources.getString(R.string.blob_not_supported))
                        .positiveButton(text = resources.getString(R.string.ok), click = { })
                        .show()
            } else {
                val request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.split("/").last())
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        }

        var gameFolderFile: File?
        if (gameType.contentEquals("rpgmmv")) {
            // RPG Maker MV games keep assets in a www subfolder: "/sd/Game" becomes
            // "/sd/Game/www", while "/sd/Game/www" stays as is. Only NWJSApi gets this adjusted
            // folder.
            gameFolderFile = if (gameFolder.endsWith("/www")) {
                File(gameFolder)
            } else {
                File("$gameFolder/www")
            }
        } else {
            gameFolderFile = File(gameFolder)
        }

        // Page scripts reach this object as window.NWJSApi.
        webview.addJavascriptInterface(NWJSApi(this, gameFolderFile, id), "NWJSApi")

        if (debug) {
            webview.webChromeClient = object : WebChromeClient() {
                // Returning true marks each console message handled after it is appended to the
                // log.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    LogUtils.log(logfile, "${consoleMessage!!.message()} from ${consoleMessage.sourceId()} line ${consoleMessage.lineNumber()}")
                    return true
                }
            }
        }

        webview.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val requestUrl = request?.url?.toString()
                if (!useServer) {
                    // The bundled pages (caching.html) are left to the WebView, as they lie outside the game folder
                    return if ((requestUrl!!.startsWith("file") and !requestUrl.startsWith("file:///android_asset/")) or requestUrl.contains("127.0.0.1")) {
                        try {
                            FileUtils.urlToWebResourceResponse(requestUrl, gameFolder, pathMap, logfile, debug)
                        } catch (e: Exception) {
                            super.shouldInterceptRequest(view, request)
                        }
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
                } else {
                    return super.shouldInterceptRequest(view, request)
                }
            }
        }

        if (gameType.contentEquals("rpgmmv")) {
            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false

            // Scrollbars are hidden and MoveTouchListener is attached only for the rpgmmv type.
            webview.setOnTouchListener(MoveTouchListener)
        }

        val onDown: (Int) -> Unit = { key: Int ->
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        }

        val onUp: (Int) -> Unit = { key: Int ->
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }

        val onClose: () -> Unit = {
            webview.destroy()
            finish()
        }
        // Each mouse callback dispatches a down and an up event at once, so the page sees a single
        // tap at (x, y); left passes button state 0 and right passes 1.
        val onMouseLeft: (Float, Float) -> Unit = { x, y ->
            val motionEvents = obtainMouseEvent(x, y, 0)
            webview.dispatchTouchEvent(motionEvents.first)
            webview.dispatchTouchEvent(motionEvents.second)
        }

        val onMouseRight: (Float, Float) -> Unit = { x, y ->
            val motionEvents = obtainMouseEvent(x, y, 1)
            webview.dispatchTouchEvent(motionEvents.first)
            webview.dispatchTouchEvent(motionEvents.second)
        }

        // JoiPad gets every callback at construction and must be initialised before the key and
        // motion overrides below call into it.
        joiPad = JoiPad(this, intent, webLay, id, LauncherUtils.getLang(), onDown, onUp, onMouseLeft, onMouseRight, onClose)
        joiPad.init()

        // The bundled caching page stays on screen while the path cache builds.
        webview.loadUrl("file:///android_asset/caching.html")

        coroutineScope.async(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()

            pathMap = FileUtils.rpgmFileCache(File(gameFolder))

            if (debug) {
                LogUtils.log(logfile, "Path caching took ${System.currentTimeMillis() - startTime}")
            }
        }.invokeOnCompletion(PathCacheCompletion(this, gameType, gameFolder, Ref.ObjectRef<String>().also { it.element = execFile }))
    }

    /**
     * Builds a one-pointer mouse event whose down time is 100 ms before its event time; the up
     * event is a copy with only the action changed, so both share coordinates, button state and
     * source.
     */
    private fun obtainMouseEvent(x: Float, y: Float, buttonState: Int): Pair<MotionEvent, MotionEvent> {
        val downTime = System.currentTimeMillis() - 100
        val eventTime = System.currentTimeMillis()
        val metastate = 0

        val pointerProps = MotionEvent.PointerProperties()
        pointerProps.toolType = MotionEvent.TOOL_TYPE_MOUSE
        pointerProps.id = 0
        val ppArray = arrayOf(pointerProps)

        val pointerCords = MotionEvent.PointerCoords()
        pointerCords.x = x
        pointerCords.y = y
        pointerCords.orientation = 0f
        pointerCords.pressure = 1f
        pointerCords.size = 1f
        val pcArray = arrayOf(pointerCords)

        val motionDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 1, ppArray, pcArray, metastate, buttonState, 1f, 1f, 1, 0, InputDevice.SOURCE_MOUSE, 0)
        val motionUp = MotionEvent.obtain(motionDown)
        motionUp.action = MotionEvent.ACTION_UP
        return Pair(motionDown, motionUp)
    }

    override fun onDestroy() {
        // Cancels this activity's coroutines and the app-wide AlriRa job, then stops the HTTP
        // server only in server mode.
        parentJob.cancel()
        AlriRa.getParentJob().cancel()
        if (useServer and (nanoHTTP != null)) {
            nanoHTTP?.stop()
        }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            // JoiPad gets first claim on each key event; anything it does not consume follows
            // normal dispatch.
            if (joiPad.processGamepadEvent(event)) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Joystick and other generic motion events go to JoiPad first in the same way.
            if (joiPad.processJoystickEvent(event)) {
                return true
            }
        }

        return super.dispatchGenericMotionEvent(event)
    }

    class HTTPServer(
            var port: Int,
            var gameFolder: String,
            var pathMap: Map<String, String>,
            var logFile: File,
            var log: Boolean) : NanoHTTPD("127.0.0.1", port) {

        @Throws(IOException::class)
        fun startServer() {
            // The false argument runs the listener on a non-daemon thread, using NanoHTTPD's
            // default socket read timeout.
            start(SOCKET_READ_TIMEOUT, false)
        }

        override fun serve(session: IHTTPSession?): Response {
            val url = session?.uri

            if (!url.isNullOrBlank()) {
                // The session path is appended to a fixed host and port string so FileUtils can
                // resolve it like an intercepted URL; the port field does not change this string.
                val fileUrl = "http://127.0.0.1:4263/${url}"
                val data = FileUtils.urlToWebResourceResponse(fileUrl, gameFolder, pathMap, logFile, log)
                // Every resolved file returns status OK, with the length taken from available() on
                // the file stream; a null or blank URI goes to NanoHTTPD's default serve instead.
                return newFixedLengthResponse(Response.Status.OK, data.mimeType, data.data, data.data.available().toLong())
            }
            return super.serve(session)
        }
    }
}
