package com.alrira.alrira.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad
import com.alrira.alrira.R
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.ScreenUtilies
import com.alrira.alrira.utilities.TyranoJSInterface
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter

public class TyranoActivity : AppCompatActivity() {
    private val basePath: String = ""

    private lateinit var webLay: RelativeLayout

    private lateinit var webview: WebView

    private lateinit var inputConnection: BaseInputConnection

    private lateinit var folder: String

    /**
     * Stays false until the first onResume, which follows onCreate, so that first resume does not
     * call into page script before the page has loaded.
     */
    private var flagInit: Boolean = false
    /**
     * Chooses where setStorage and getStorage keep .sav files: the game folder when true,
     * internalGameDir when false.
     */
    private var isInternal: Boolean = true
    private var internalGameDir: String = ""

    private var baseUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                )

        ScreenUtilies.setTheme(this)
        LauncherUtils.applyLanguage(this)

        setContentView(R.layout.activity_tyrano)

        webLay = this.findViewById(R.id.webLay)

        webview = this.findViewById(R.id.aWebView)

        folder = intent.getStringExtra("gameFolder")

        // The result is read only by the storage methods, to pick the save directory.
        isInternal = FileUtils.isInternalPath(folder)

        val id = intent.getStringExtra("id")

        this.internalGameDir = this.getExternalFilesDir(null)!!.absolutePath + File.separator + id

        webview.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        webview.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Both gamepad key callbacks below dispatch through this connection, so their events reach
        // the WebView as if typed.
        inputConnection = BaseInputConnection(webview, true)

        webview.settings.blockNetworkImage = false
        webview.settings.blockNetworkLoads = false
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.settings.builtInZoomControls = true
        webview.settings.domStorageEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.settings.javaScriptEnabled = true

        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.useWideViewPort = true;
        webview.settings.loadWithOverviewMode = true;
        webview.settings.javaScriptCanOpenWindowsAutomatically = true;
        webview.settings.setSupportZoom(false)
        webview.settings.displayZoomControls = false
        webview.settings.allowUniversalAccessFromFileURLs = false


        // On recreation the WebView rebuilds its page state from the bundle, and the interface is
        // registered again on this new WebView instance; baseUrl stays null and index.html is not
        // read again.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
            webview.addJavascriptInterface(TyranoJSInterface(this, basePath), "appJsInterface")
        } else {
            val file = File(folder)
            baseUrl = "file://" + folder + "/"

            val userAgent: String = webview.settings.userAgentString
            // Appends a marker to the default agent string, so page script can detect that it is
            // running in this player.
            webview.settings.userAgentString = userAgent + ";tyranoplayer-android-1.0"

            webview.settings.javaScriptEnabled = true

            webview.settings.allowFileAccessFromFileURLs = true
            webview.settings.allowUniversalAccessFromFileURLs = false

            webview.settings.domStorageEnabled = true

            webview.settings.mediaPlaybackRequiresUserGesture = false

            webview.settings.useWideViewPort = true;
            webview.settings.loadWithOverviewMode = true;
            webview.settings.loadsImagesAutomatically = true;

            webview.clearCache(true)

            val tjsInterface = TyranoJSInterface(this, basePath)
            webview.addJavascriptInterface(tjsInterface, "appJsInterface")

            try {
                val indexFile = File("$folder${File.separator}index.html")
                val fIn = FileInputStream(indexFile)
                val isr = InputStreamReader(fIn, "UTF-8")
                val readBuff = BufferedReader(isr)

                // use closes the reader once startGame returns or throws.
                readBuff.use { startGame(it) }
            } catch (ex: Exception) {
                Log.d("AlriRa", Log.getStackTraceString(ex));
            }
        }

        val onDown: (Int) -> Unit = { key -> inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)) }
        val onUp: (Int) -> Unit = { key -> inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key)) }
        val onMouseLeft: (Float, Float) -> Unit = IgnoreMouseLeftClick
        val onMouseRight: (Float, Float) -> Unit = IgnoreMouseRightClick
        // The WebView is destroyed before finish, the same order used by finishGame and the back
        // dialog.
        val onClose: () -> Unit = { this.webview.destroy(); this.finish()  }


        JoiPad(this, intent, webLay, id, LauncherUtils.getLang(), onDown, onUp, onMouseLeft, onMouseRight, onClose).init()
    }

    override fun onResume() {
        super.onResume()
        if (flagInit) {
            // Skipped on the first resume; afterwards it restores the audio that onPause stopped
            // and then resumes the WebView.
            webview.loadUrl("javascript:_tyrano_player.resumeAllAudio();");
            webview.onResume()
        } else {
            flagInit = true
        }
    }

    override fun onPause() {
        super.onPause()
        // The audio is paused through script before WebView.onPause.
        webview.loadUrl("javascript:_tyrano_player.pauseAllAudio();");
        webview.onPause()
    }

    override fun onDestroy() {
        webview.destroy()
        super.onDestroy()
    }

    /**
     * Rebuilds the page line by line. A line holding "</head>" is split at its first occurrence,
     * and the script tag plus a newline goes in between, e.g. "<meta></head><body>" becomes
     * "<meta><script …></script>\n</head><body>\n". Every line that holds the tag is injected, and
     * all lines are rejoined with "\n".
     */
    private fun startGame(readBuff: BufferedReader) {
        try {
            val et = StringBuffer("")

            var data: String? = readBuff.readLine()

            while (data != null) {

                if (data!!.indexOf("</head>") != -1) {
                    // 読み込みHTMLに tyrano_player.jsのURLを付加
                    et.append(data.substringBefore("</head>"))
                    et.append("<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>");
                    et.append("\n")
                    et.append("</head>" + data.substringAfter("</head>"))
                }
                else {
                    et.append(data)
                }
                et.append("\n")
                data = readBuff.readLine()
            }

            val htmlStr = et.toString()

            // WebView calls must run on the UI thread. runOnUiThread runs at once when already on
            // it, as from onCreate.
            runOnUiThread {
                // baseUrl lets relative links in the HTML string resolve against the game folder.
                // The null history URL leaves no separate entry for back navigation.
                webview.loadDataWithBaseURL(baseUrl, htmlStr, "text/html", "UTF-8", null)
            }
        } catch (ex: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(ex))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state is written into the bundle that the restore branch of onCreate reads.
        webview.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(outState: Bundle) {
        super.onRestoreInstanceState(outState)

    }

    //　(JS側から呼び出し用)端末内にデータを保存するメソッド
    //　第一引数：保存先のファイル名
    //　第二引数：保存するバイナリデータ(String)
    //　戻り値　：無し
    fun setStorage(key: String, value: String) {
        val path = if(this.isInternal) {
            File(this.folder)
        } else {
            File(this.internalGameDir)
        }

        if(!this.isInternal) {
            // Creates the per-id directory on first use. The result is ignored when it already
            // exists.
            File(this.internalGameDir).mkdirs()
        }

        val fPath = path.getAbsolutePath() + "/"
        // For example, key "slot1" maps to "<dir>/slot1.sav".
        val path_save = fPath + key + ".sav"

        //指定したファイルにデータを保存する
        try {
            val file = File(path_save)
            // A key that resolves outside the directory, such as "../x", is refused without
            // writing anything.
            if (!isInsideDir(path, file)) {
                return
            }
            // Passing false truncates any earlier save. println adds a line separator after the
            // value.
            val filewriter = FileWriter(file, false)
            val bw = BufferedWriter(filewriter)

            val pw = PrintWriter(bw)
            pw.println(value)

            // Closing the PrintWriter flushes and closes the BufferedWriter and FileWriter beneath
            // it.
            pw.close()
        } catch (e: IOException) {
            // The error only goes to stdout, and the JS caller gets no signal.
            System.out.println(e)

        }
    }

    //　(JS側から呼び出し用)端末内に保存されたデータを読み込むメソッド
    //　第一引数：読み込みするファイル名
    //　戻り値　：保存されていた文字列
    fun getStorage(key: String): String {
        val path = if(this.isInternal) {
            File(this.folder)
        } else {
            File(this.internalGameDir)
        }

        if(!this.isInternal) {
            File(this.internalGameDir).mkdirs()
        }

        val fPath = path.absolutePath + "/"
        val path_save = fPath + key + ".sav"

        //ファイルを読み込む
        val file = File(path_save)
        // Uses the same containment rule as setStorage. A refused key reads as "".
        if (!isInsideDir(path, file)) {
            return ""
        }
        // A missing save is indistinguishable from an empty one, since both return "".
        if (!file.exists()) { //ファイルが無ければ
            return ""
        }
        var txt = ""
            ; //ダミー

        try {
            val r = FileReader(file)

            val br = BufferedReader(r)

            var str = br.readLine() //1行読み込む

            while (str != null) {
                // Lines are joined with no separator, so the trailing newline from setStorage is
                // dropped and a stored "a\nb" comes back as "ab".
                txt += str
                str = br.readLine() //次の行を読み込む
            }

            br.close()
        } catch (e: FileNotFoundException) {
            System.out.println(e)
        } catch (e: IOException) {
            System.out.println(e)
        }

        // After an I/O error this returns whatever was read before the failure.
        return txt

    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The added separator stops
     * "/d/game2/x" from matching base "/d/game". A canonicalisation failure counts as outside.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            val base = dir.canonicalPath
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            file.canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    //　(JS側から呼び出し用)ゲーム(Activity)を終了する
    //　戻り値　：無し
    fun finishGame() {
        // Calls from the page's interface thread are posted to the UI thread, where the WebView
        // must be destroyed.
        runOnUiThread { webview.destroy(); finish() }
    }

    fun openUrl(url: String) {
        val uri = Uri.parse(url)
        // ACTION_VIEW hands the URL to whichever installed app handles that URI.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Back asks for confirmation instead of closing. Only "yes" destroys the WebView and
        // finishes.
        MaterialDialog(this)
            .title(R.string.close)
            .message(R.string.close_game_msg)
            .positiveButton(R.string.yes) { this.webview.destroy(); this.finish() }
            .negativeButton(R.string.no, click = CancelCloseGameDialog)
            .show()
    }
}
