/*
 * Runs the launcher's main screen. On creation it applies the theme and language, connects the
 * toolbar to the navigation graph, and either hands off to the intro or shows a one-time option
 * balloon. It then imports game entries, requests storage access, and shows the update and
 * membership prompts. Toolbar choices open the about and help dialogs, import an archive, switch
 * into settings mode, run backup or restore, or rebuild the game list. Background work goes
 * through coroutineScope, whose parentJob is cancelled in onDestroy. Persistent flags live in
 * Paper's default book under the keys introFinished, version, patreon and language.
 */
package com.alrira.alrira.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.Navigation

import coil.api.load
import coil.request.CachePolicy
import coil.transform.RoundedCornersTransformation

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.alrira.alrira.AlriRa
import com.alrira.alrira.BuildConfig
import com.alrira.alrira.NavGraphDirections
import com.alrira.alrira.R
import com.alrira.alrira.fragments.LauncherFragment
import com.alrira.alrira.fragments.LauncherFragmentDirections
import com.alrira.alrira.models.Game
import com.alrira.alrira.utilities.Constants
import com.alrira.alrira.utilities.FileUtils
import com.alrira.alrira.utilities.LauncherUtils
import com.alrira.alrira.utilities.LogUtils
import com.alrira.alrira.utilities.PatreonAPI
import com.alrira.alrira.utilities.ScreenUtilies
import com.alrira.alrira.views.ParticleView
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

import io.paperdb.Paper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * Owns the toolbar, the NavController and the shared coroutineScope. Helpers receive these as
 * parameters, for example LauncherUtils.addGame gets coroutineScope and the fragment's list.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var mainLay: RelativeLayout
    lateinit var toolbar: MaterialToolbar
    lateinit var navController: NavController
    /**
     * Every coroutine started through coroutineScope is a child of this job, so one cancel in
     * onDestroy stops all of them together.
     */
    private val parentJob = Job()
    /**
     * Blocks run on the main dispatcher unless a call passes another dispatcher. The
     * invalidate_games branch and loginWithPatron pass Dispatchers.IO.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)
    private val constants = Constants
    /**
     * Matched against the request code in onActivityResult.
     */
    private val READREQUESTCODE = 1259
    private lateinit var particleView: ParticleView
    private lateinit var bannerAdLay: RelativeLayout
    private lateinit var bannerAdView: AppCompatImageView
    private lateinit var themeView: ImageView
    /**
     * Assigned as the very first step of onCreate. Because it is lateinit, reading it before that
     * throws UninitializedPropertyAccessException, so nothing may use it earlier.
     */
    lateinit var translatedActivity: Activity
    private var launcherFragment: LauncherFragment? = null

    /**
     * Returns the first fragment hosted by the primary navigation fragment,
     * or null if there is no primary navigation fragment.
     */
    fun getCurrentNavigationFragment(fragmentManager: FragmentManager): Fragment? =
            fragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.first()


    /**
     * The theme and language are applied before super.onCreate and setContentView, so the layout
     * inflated here is built with them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        translatedActivity = this
        ScreenUtilies.setTheme(translatedActivity)
        LauncherUtils.applyLanguage(translatedActivity)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mainLay = findViewById(R.id.mainLay)
        toolbar = findViewById(R.id.toolbar)
        themeView = findViewById(R.id.themeImageView)
        bannerAdLay = findViewById(R.id.mainAdLay)
        bannerAdView = findViewById(R.id.adView)
        particleView = findViewById(R.id.particleBack)

        // The option balloon is positioned relative to this view, not to the toolbar item itself.
        val optionBallonAnchor: RelativeLayout = findViewById(R.id.optionBallonAnchorView)

        setSupportActionBar(toolbar)
        title = getString(R.string.app_name)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        // findNavController needs the nav_host view, so this call has to come after
        // setContentView.
        navController = Navigation.findNavController(this, R.id.nav_host)

        // When the introFinished key is absent, IntroActivity is started and this activity
        // finished. finish() does not return from the method, so the rest of onCreate still runs
        // on that path.
        if (Paper.book().contains("introFinished").not()) {
            startActivity(Intent(this@MainActivity, IntroActivity::class.java))
            finish()
        } else {
            // In the Balloon library, setPreferenceName together with setShowTime(1) records each
            // display under that name, so the balloon appears only once across launches.
            val optionBalloon = Balloon.Builder(translatedActivity)
                    .setArrowSize(10)
                    .setWidthRatio(0.6f)
                    .setArrowOrientation(ArrowOrientation.RIGHT)
                    .setCornerRadius(4f)
                    .setAlpha(1f)
                    .setText(translatedActivity.resources.getString(R.string.balloon_option))
                    .setBackgroundColor(LauncherUtils.getColorFromTheme(this@MainActivity, R.attr.primaryColor))
                    .setTextColor(LauncherUtils.getColorFromTheme(this@MainActivity, R.attr.backgroundColor))
                    .setBalloonAnimation(BalloonAnimation.FADE)
                    .setPreferenceName("optionBallon")
                    .setShowTime(1)
                    .setDismissWhenClicked(true)
                    .build()

            // A popup shown on a destroyed or finishing activity has no valid window, so display
            // is skipped then. The negative sdp offsets shift the balloon left and up from the
            // anchor. A balloon shows only over an anchor attached to its window, which it is
            // not yet in onCreate, so the call waits for the attachment.
            if (!(isDestroyed or isFinishing)) optionBallonAnchor.post { optionBalloon.showAlignLeft(optionBallonAnchor, -ScreenUtilies.sdpToPx(20), -ScreenUtilies.sdpToPx(22)) }
        }

        AlriRa.setPlaceholder(this@MainActivity)

        // If no app can handle ACTION_VIEW, startActivity throws ActivityNotFoundException. That
        // is caught and only logged.
        findViewById<AppCompatImageView>(R.id.adView).setOnClickListener {
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://membership.example/bePatron?u=10000000")
                startActivity(i)
            } catch (e: Exception) {
                LogUtils.log("Can not open url.")
            }
        }

        // IMPORTING GAME
        val games: List<String> = LauncherUtils.generateGamelist()

        // Each name from generateGamelist is passed in order to addGameToLauncher. An empty list
        // adds nothing.
        for (g in games) FileUtils.addGameToLauncher(g)

        // STORAGE PERMISSION
        getPerm()

        try {
            // A .nomedia file in the app's external files folder tells the media scanner to skip
            // it. getExternalFilesDir can return null when storage is unavailable; the !! then
            // throws, and the catch below logs it.
            val nomediafile = File("${getExternalFilesDir(null)!!.absolutePath}/.nomedia")

            if (nomediafile.exists().not()) File("${getExternalFilesDir(null)!!.absolutePath}/.nomedia").createNewFile()
        } catch (e: Exception) {
            LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
        }

        LogUtils.log("SDK_INT = ${Build.VERSION.SDK_INT}")

        // UPDATE
        LauncherUtils.checkUpdates(this)
        // updated is true when no version is stored or when the stored value differs from 10180.
        // For example, a stored 10170 or a missing key shows the dialog, while a stored 10180
        // skips it.
        val updated = if (Paper.book().contains("version")) {
            val version: Int? = Paper.book().read("version", 0)

            version != BuildConfig.VERSION_CODE
        } else true

        if (updated) {
            val aDialog = MaterialDialog(translatedActivity)
                    .customView(R.layout.dialog_update)
            val aView = aDialog.getCustomView()

            val aVersion = aView.findViewById<MaterialTextView>(R.id.updateVersion)
            val aChangelog = aView.findViewById<MaterialTextView>(R.id.updateChangelog)
            val aPatrons = aView.findViewById<MaterialTextView>(R.id.updatePatrons)

            aVersion.text = getString(R.string.about_title, "1.01.80rc1-Public")
            aChangelog.text = getString(R.string.updated_msg, "\r\n-> SpeedUp option is added to RPGM Settings.\r\n-> Path.resolve method is added to NWJSAPI.\r\n-> node-webkit is added to Process.versions in NWJSAPI.\r\n\r\n")
            aPatrons.text = resources.getString(R.string.patreon_thanks, "Alice Example, Bob Example, Carol Example, Dave Example, Erin Example, Frank Example")
            // The value is written on dismiss rather than on show, so the dialog keeps appearing
            // on each launch until the user actually closes it.
            aDialog.onDismiss {
                Paper.book().write("version", BuildConfig.VERSION_CODE)
            }
            aDialog.show()
        }

        // When the activity is launched with a data URI, ShowAddGameOnCompletion gets the current
        // navigation fragment cast to LauncherFragment together with that URI. The loop polls
        // until the fragment manager reports one.
        if (intent != null) {
            intent.data?.also { dataUri ->
                var fragment: LauncherFragment? = null

                coroutineScope.async { while (fragment == null) fragment = getCurrentNavigationFragment(supportFragmentManager) as LauncherFragment? }.invokeOnCompletion { ShowAddGameOnCompletion(this@MainActivity, Ref.ObjectRef<LauncherFragment?>().apply { element = fragment }, dataUri).invoke(it) }
            }
        }

        // This value is only used to decide whether the banner is shown.
        val isLandscape = translatedActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // The banner and ad dialog are prepared only when no token is stored under the patreon
        // key. savePatreonToken writes that key after a successful membership check.
        if (Paper.book().contains("patreon").not() and true) {
            val cornerRadius = ScreenUtilies.sdpToPx(6).toFloat()
            // This is the full display width from the system resources, not the width of the
            // banner view.
            val width = Resources.getSystem().displayMetrics.widthPixels
            bannerAdView.load(Uri.parse("file:///android_asset/banner/ad/${LauncherUtils.getLang()}.webp")) {
                diskCachePolicy(CachePolicy.ENABLED)
                crossfade(false)
                transformations(RoundedCornersTransformation(cornerRadius))
                // The target size has a 6:1 ratio. For example, a 1080 px wide screen gives 1080
                // by 180 px.
                size(width, width / 6)
            }

            // The banner layout becomes visible only in portrait. In landscape it keeps whatever
            // visibility the layout declares.
            if (isLandscape.not()) bannerAdLay.visibility = View.VISIBLE

            val adDialog = MaterialDialog(translatedActivity)
                    .customView(R.layout.dialog_ad)
            // The dialog is only configured here. Showing it is left to showAdIfRequested, which
            // receives the dialog.
            adDialog.negativeButton(R.string.cancel, click = CancelAdDialog(adDialog))

            adDialog.positiveButton(R.string.become_a_patron) {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://membership.example/bePatron?u=10000000")
                    startActivity(i)
                } catch (e: Exception) {
                    LogUtils.log("Can not open url.")
                }
            }

            coroutineScope.async {
                showAdIfRequested(this@MainActivity, adDialog)
            }
        }
    }

    /**
     * Navigates through the global action back to the launcher fragment so its game list is built
     * again. Callers outside this class can use it after changing the library.
     */
    fun refreshLauncher() {
        navController.navigate(NavGraphDirections.actionGlobalLauncherFragment())
    }

    /**
     * From API 23, storage access is a runtime permission, so it is requested with code 14595 and
     * finished in onRequestPermissionsResult. On older versions it is granted at install, so the
     * log header is written right away.
     */
    private fun getPerm() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                val pStorage = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission_group.STORAGE)

                if (pStorage != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 14595)
                }
            } else {
                try {
                    // The old log file is deleted first, so the header below starts each session's
                    // log from an empty file.
                    if (File("${getExternalFilesDir(null)!!.absolutePath}/logs/AlriRa.txt").exists()) {
                        File("${getExternalFilesDir(null)!!.absolutePath}/logs/AlriRa.txt").delete()
                    }

                    // The header records the time, the fixed version code, the device brand and
                    // model, and the SDK level.
                    LogUtils.log("\n-----AlriRa Log File-----\n" +
                            "Date = ${SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)}\n" +
                            "Version = 10180\n" +
                            "Device = ${Build.BRAND} ${Build.MODEL}\n" +
                            "SDK Version = ${Build.VERSION.SDK_INT}\n")
                } catch (e: Exception) {
                    LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
                }
            }
        } catch (e: Exception) {
            LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Reacts only to code 14595 from getPerm. Setup continues only when the first result is
     * granted and no result is denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 14595) {

            try {

                // An empty result array, which happens when the request is interrupted, falls
                // through to the blocking dialog.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    var isGranted = true

                    // For example, results [GRANTED, DENIED] pass the first check, but this loop
                    // clears isGranted and the dialog is shown.
                    for (result in grantResults) if (result == PackageManager.PERMISSION_DENIED) isGranted = false

                    if (isGranted) {
                        try {
                            if (File("${getExternalFilesDir(null)!!.absolutePath}/logs/AlriRa.txt").exists()) {
                                File("${getExternalFilesDir(null)!!.absolutePath}/logs/AlriRa.txt").delete()
                            }

                            LogUtils.log("\n-----AlriRa Log File-----\n" +
                                    "Date = ${SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)}\n" +
                                    "Version = 10180\n" +
                                    "Device = ${Build.BRAND} ${Build.MODEL}\n" +
                                    "SDK Version = ${Build.VERSION.SDK_INT}\n")
                        } catch (e: Exception) {
                            LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
                        }
                    } else {
                        // The dialog cannot be cancelled, so the user's only choice is OK, which
                        // closes every activity in the task through finishAffinity.
                        MaterialDialog(translatedActivity).message(R.string.permission_required).positiveButton(R.string.ok) { finishAffinity() }.cancelable(false).show()
                    }
                } else {
                    MaterialDialog(translatedActivity).message(R.string.permission_required).positiveButton(R.string.ok) { finishAffinity() }.cancelable(false).show()
                }
            } catch (e: Exception) {
                LogUtils.log("Launcher: ${Log.getStackTraceString(e)}")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.actionbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every handled branch returns true to consume the click. Unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.actionbar_about -> {
                val aDialog = MaterialDialog(translatedActivity)
                        .customView(R.layout.dialog_about)
                val aView = aDialog.getCustomView()

                val aTitle = aView.findViewById<MaterialTextView>(R.id.aboutTitle)
                val aText = aView.findViewById<MaterialTextView>(R.id.aboutText)
                val aTransText = aView.findViewById<MaterialTextView>(R.id.aboutTranslationText)
                val cWPButton = aView.findViewById<MaterialButton>(R.id.connectWithPatreonButton)
                val aWebButton = aView.findViewById<AppCompatImageButton>(R.id.aboutWebButton)
                val aMailButton = aView.findViewById<AppCompatImageButton>(R.id.aboutMailButton)
                val aPatreonButton = aView.findViewById<AppCompatImageButton>(R.id.aboutPatreonButton)
                val aDiscordButton = aView.findViewById<AppCompatImageButton>(R.id.aboutDiscordButton)

                aTitle.text = getString(R.string.about_title, "1.01.80rc1-Public")
                aText.text = resources.getString(R.string.about_msg, "Alice Example, Bob Example, Carol Example, Dave Example, Erin Example, Frank Example")

                // The translation credit is shown only when the stored language is "vi". In every
                // other case the view keeps its layout visibility.
                if (Paper.book().contains("language")) {
                    val lang = Paper.book().read("language", "en")!!

                    if (lang == "vi") {
                        aTransText.visibility = View.VISIBLE
                        aTransText.text = translatedActivity.resources.getString(R.string.translation_by)
                    }
                }

                // Read once when the dialog is built. The button label and the click branch below
                // both depend on this captured value.
                val patron = Paper.book().contains("patreon")

                cWPButton.text = if (patron) resources.getText(R.string.logout) else resources.getText(R.string.login)

                // When logged in, a click removes the stored token and relabels the button in
                // place. Otherwise it closes the about dialog and opens the login web dialog.
                cWPButton.setOnClickListener {
                    if (patron) {
                        Paper.book().delete("patreon")

                        cWPButton.text = resources.getText(R.string.login)
                    } else {
                        aDialog.dismiss()
                        showConnectWithPatreonDialog(this@MainActivity)
                    }
                }

                aWebButton.setOnClickListener {
                    try {
                        val url = "https://launcher.example"
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(i)
                    } catch (e: Exception) {
                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                    }
                }

                aPatreonButton.setOnClickListener {
                    try {
                        val url = "https://membership.example/launcher"
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(i)
                    } catch (e: Exception) {
                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                    }
                }

                aDiscordButton.setOnClickListener {
                    try {
                        val url = "https://chat.example/invite"
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(i)
                    } catch (e: Exception) {
                        LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                    }
                }

                // ACTION_SENDTO with a mailto: URI restricts the chooser to email apps. The
                // resolveActivity check avoids ActivityNotFoundException on devices without one;
                // in that case nothing happens.
                aMailButton.setOnClickListener {
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:")
                        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@launcher.example"))
                    }
                    if (intent.resolveActivity(packageManager) != null) startActivity(intent)
                }

                aDialog.show()

                true
            }
            R.id.actionbar_help -> {
                showHelpDialog(this@MainActivity)

                true
            }
            R.id.actionbar_import -> {
                try {
                    // When the visible fragment is not a LauncherFragment, for example in settings
                    // mode, the cast throws. The catch logs it and the item is still consumed.
                    val fragment = getCurrentNavigationFragment(supportFragmentManager) as LauncherFragment

                    // The chooser starts in the default game folder and lists only entries
                    // accepted by RgaFilter. The picked file is opened as a zip4j ZipFile
                    // and added to the fragment's list and view.
                    MaterialDialog(translatedActivity).title(R.string.chose_file).negativeButton(R.string.cancel, click = CancelDialog()).positiveButton(R.string.choose).fileChooser(translatedActivity, File(LauncherUtils.getDefaultFolder()), filter = RgaFilter()) { _, file ->
                        LauncherUtils.addGame(translatedActivity, coroutineScope, fragment.gListView, fragment.getGList(), ZipFile(file))
                    }.show()
                } catch (e: Exception) {
                    LogUtils.log("Launcher : ${Log.getStackTraceString(e)}")
                }

                true
            }
            R.id.actionbar_settings -> {
                // Switches into settings mode: shows the up arrow, retitles the toolbar and hides
                // every menu item. The android.R.id.home branch reverses each of these steps.
                navController.navigate(LauncherFragmentDirections.actionLauncherFragmentToSettingsFragment2())

                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                title = getString(R.string.settings)

                val size = toolbar.menu.size()

                for (n in 0 until size) toolbar.menu.getItem(n).isVisible = false

                true
            }
            R.id.actionbar_br -> {
                // Two parameter sets are passed to both callbacks. The encrypted set uses
                // ZIP_STANDARD with STORE, so nothing is compressed. The plain set uses DEFLATE at
                // FAST. Neither includes the root folder, so entry paths are relative to the
                // source folder.
                val zParamsE = ZipParameters().apply {
                    isEncryptFiles = true
                    encryptionMethod = EncryptionMethod.ZIP_STANDARD
                    compressionMethod = CompressionMethod.STORE
                    isIncludeRootFolder = false
                }
                val zParams = ZipParameters().apply {
                    isEncryptFiles = false
                    compressionMethod = CompressionMethod.DEFLATE
                    compressionLevel = CompressionLevel.FAST
                    isIncludeRootFolder = false
                }
                val zPass = "BACKUP_PASSWORD_PLACEHOLDER".toCharArray()

                // The progress dialog cannot be cancelled and spins indeterminately. Its text view
                // is handed to the backup and restore callbacks so they can report status.
                val progDialog = MaterialDialog(translatedActivity).cancelable(false).customView(R.layout.dialog_progress)
                progDialog.getCustomView().findViewById<ProgressBar>(R.id.dialogProgressBar).isIndeterminate = true
                val progText = progDialog.getCustomView().findViewById<AppCompatTextView>(R.id.dialogProgressText)

                MaterialDialog(translatedActivity)
                        .title(R.string.backuprestore)
                        .message(R.string.backuprestore_msg)
                        .positiveButton(R.string.backup, click = BackupDialogHandler(this@MainActivity, progText, progDialog, zPass, zParams, zParamsE))
                        .negativeButton(R.string.restore, click = RestoreDialogAction(this@MainActivity, progText, progDialog, zPass, zParams, zParamsE))
                        .show()

                true
            }
            R.id.actionbar_compatibility -> {
                startActivity(Intent(this@MainActivity, CompatibilityListActivity::class.java))

                true
            }
            R.id.invalidate_games -> {
                // invokeOnCompletion fires whether the IO work finishes normally, fails or is
                // cancelled, so the launcher list is reloaded in every case. It runs on the IO
                // thread, and navigation must run on the UI thread.
                coroutineScope.async(Dispatchers.IO) { saveGameMap() }.invokeOnCompletion {
                    runOnUiThread { navController.navigate(NavGraphDirections.actionGlobalLauncherFragment()) }
                }

                true
            }
            // The toolbar up button leaves settings: it navigates back, hides the up arrow and
            // makes all menu items visible again.
            android.R.id.home -> {
                navController.navigate(R.id.action_settingsFragment_to_launcherFragment2)

                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                title = getString(R.string.appName)

                val size = toolbar.menu.size()
                for (n in 0 until size) toolbar.menu.getItem(n).isVisible = true

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == READREQUESTCODE && resultCode == Activity.RESULT_OK) {
            data?.data?.also { uri ->
                // The stream is only opened and closed again; nothing is read from it.
                contentResolver.openInputStream(uri)?.use { }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Same hand-off as in onCreate for an intent with data. Here any fragment type is accepted,
     * and it is passed to NewIntentCompletion.
     */
    override fun onNewIntent(intent: Intent?) {
        if (intent != null) {
            intent.data?.also { dataUri ->
                var fragment: Fragment? = null

                coroutineScope.async { while (fragment == null) fragment = getCurrentNavigationFragment(supportFragmentManager) }.invokeOnCompletion { NewIntentCompletion(this@MainActivity, Ref.ObjectRef<Fragment?>().apply { element = fragment }, dataUri).invoke(it) }
            }


        }
        super.onNewIntent(intent)
    }

    /**
     * The theme is reapplied on configuration changes that this activity handles itself without
     * being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        ScreenUtilies.setTheme(this)

        super.onConfigurationChanged(newConfig)
    }

    /**
     * Opens a login page in a JavaScript-enabled WebView. When a navigation targets the redirect
     * host, the URI goes to loginWithPatron and the dialog closes. The superclass return value,
     * false, still lets the WebView load the page.
     */
    private fun showConnectWithPatreonDialog(context: Context) {
        val wDialog = MaterialDialog(translatedActivity)
                .customView(R.layout.dialog_webview)
        val webview = wDialog.getCustomView().findViewById<WebView>(R.id.webviewDialogWebview)
        webview.settings.javaScriptEnabled = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowContentAccess = true
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null && request.url?.host?.contentEquals("auth.launcher.example") == true) {
                    loginWithPatron(request.url)
                    wDialog.dismiss()
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        wDialog.title(R.string.login)
        wDialog.negativeButton(R.string.cancel, click = LoginCancelledAction(wDialog, context))
        webview.loadUrl(constants.getPatreonLoginUrl())
        wDialog.show()
    }

    /**
     * Loads the help page from assets that matches the current language code. The background is
     * set to colorBackground from the app's resources.
     */
    private fun showHelpDialog(context: Context) {
        val wDialog = MaterialDialog(translatedActivity)
                .customView(R.layout.dialog_help)
        val webview = wDialog.getCustomView().findViewById<WebView>(R.id.helpDialogWebview)
        webview.settings.apply {
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webview.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground))
        webview.loadUrl("file:///android_asset/help/index-${LauncherUtils.getLang()}.html")
        wDialog.show()
    }

    /**
     * Takes the code query parameter from the redirect URI. Without it, a failure dialog is posted
     * to the UI thread and the method returns early.
     */
    private fun loginWithPatron(uri: Uri) {
        var success: Pair<Boolean, Int>? = null
        val code = uri.getQueryParameter("code")

        if (code == null) {
            LogUtils.log("Auth Code is null.")
            runOnUiThread {
                MaterialDialog(translatedActivity).message(R.string.login_failed).positiveButton(R.string.ok, click = LoginPatronDismiss).show()
            }
            return
        }

        // The token exchange runs on IO and stores its pair in the captured success variable. If
        // the coroutine fails before that assignment, LoginResultHandler receives null.
        coroutineScope.async(Dispatchers.IO) {
            success = savePatreonToken(code)
        }.invokeOnCompletion {
            LoginResultHandler(this@MainActivity, Ref.ObjectRef<Pair<Boolean, Int>?>().apply { element = success }).invoke(it)
        }
    }

    /**
     * Returns a pair of a success flag and a string resource id for the message. A null validation
     * result, or an exception from isPatron (mapped to FAILURE), gives login_failed. A non-member
     * gives patron_only. Only a confirmed member stores the token under the patreon key and gives
     * login_success.
     */
    private fun savePatreonToken(code: String): Pair<Boolean, Int> {
        val result = PatreonAPI.validateToken(code)

        if (result != null) {
            val isPatron = try {
                PatreonAPI.isPatron(result)
            } catch (e: Exception) {
                PatreonAPI.PatreonUserResponse.FAILURE
            }

            when (isPatron) {
                PatreonAPI.PatreonUserResponse.FAILURE -> return Pair(false, R.string.login_failed)
                PatreonAPI.PatreonUserResponse.NONPATRON -> return Pair(false, R.string.patron_only)
                PatreonAPI.PatreonUserResponse.PATRON -> {
                    Paper.book().write("patreon", result)

                    return Pair(true, R.string.login_success)
                }
            }
        }

        return Pair(false, R.string.login_failed)
    }

    /**
     * Overriding without calling super means back never closes this activity. Settings mode is
     * left through the toolbar up button instead.
     */
    override fun onBackPressed() {
        // Back presses are ignored on this screen.
    }

    /**
     * Cancels this activity's parentJob, stopping coroutines started through it; AlriRa's app-wide
     * scope lives on for the launcher started again. finishAffinity also closes the other
     * activities in the task.
     */
    override fun onDestroy() {
        finishAffinity()
        parentJob.cancel()
        super.onDestroy()
    }

    /**
     * The particle background's animation is paused with the activity.
     */
    override fun onPause() {
        particleView.pause()
        super.onPause()
    }

    /**
     * The particle background's animation is resumed when the activity returns to the foreground.
     */
    override fun onResume() {
        particleView.resume()
        super.onResume()
    }

    suspend fun saveGameMap() {
        val games = LauncherUtils.getGameListAsync()
        // A LinkedHashMap keeps the list order, and a repeated id keeps the later entry in the
        // first entry's position.
        val tmpGames = LinkedHashMap<String, Game>()

        for (i in games) {
            // Games whose folder no longer exists on disk are left out, so the stored map holds
            // only installed games.
            if (!File(i.folder).exists()) continue

            tmpGames[i.id] = i
        }

        // Replaces the whole stored map under the "gMap" key.
        Paper.book().write("gMap", tmpGames)
    }

    inner class RestoreDialogAction(val activity: MainActivity, val progText: AppCompatTextView,
        val progDialog: MaterialDialog, val zPass: CharArray, val zParams: ZipParameters,
        val zParamsE: ZipParameters) : (MaterialDialog) -> Unit {

        inner class RestoreFileChosen : (MaterialDialog, File) -> Unit {
            override fun invoke(dialog: MaterialDialog, file: File) {
                // Directories can reach this callback because the filter keeps them visible for
                // navigation; only a regular file starts a restore.
                if (!file.isFile) return

                progText.text = activity.translatedActivity.
                getString(R.string.restoring)
                progDialog.show()

                val bd = File(activity.cacheDir.absolutePath + File.separator +
                    "backup")

                activity.coroutineScope.async(Dispatchers.IO) {
                    // The backup holds one archive per app directory
                    val bf = ZipFile(file, zPass)
                    // Staging goes under cacheDir/backup, which is deleted again on completion
                    // whether or not the restore worked.
                    if (!bd.exists()) bd.mkdirs()
                    bf.extractAll(bd.absolutePath)

                    // The backup holds three nested archives, each unpacked over its own app
                    // directory; a missing one makes this block fail and the completion report
                    // failure.
                    val cf = ZipFile(bd.absolutePath + File.separator +
                        "cache.joiback")
                    val ff = ZipFile(bd.absolutePath + File.separator +
                        "ff.joiback")
                    val eff = ZipFile(bd.absolutePath + File.separator +
                        "eff.joiback")
                    cf.extractAll(activity.cacheDir.absolutePath)
                    ff.extractAll(activity.filesDir.absolutePath)
                    eff.extractAll(activity.getExternalFilesDir(null)!!.absolutePath)
                }.invokeOnCompletion {
                    progDialog.dismiss()

                    // Staging cleanup runs before the result is reported, and its own error is
                    // only logged so it cannot turn a successful restore into a failure.
                    try {
                        if (bd.exists()) FileUtils.deleteDir(bd)
                    } catch (e: Exception) {
                        LogUtils.log(Log.getStackTraceString(e))
                    }

                    if (it == null) {
                        // Completion may run off the main thread, so result dialogs are posted to
                        // the UI thread.
                        activity.runOnUiThread(RestoreSuccessRunnable(this@RestoreDialogAction))
                    } else {
                        LogUtils.log(Log.getStackTraceString(it))

                        activity.runOnUiThread(RestoreFailureRunnable(this@RestoreDialogAction))
                    }
                }
            }

            inner class RestoreSucceeded : Runnable {
                override fun run() {
                    val dialog = MaterialDialog(activity)
                    dialog.message(R.string.restore_succeeded)
                    dialog.positiveButton(R.string.ok, click = DismissDialog())
                    dialog.show()
                }
            }

            inner class RestoreFailed : Runnable {
                override fun run() {
                    val dialog = MaterialDialog(activity)
                    dialog.message(R.string.restore_failed)
                    dialog.positiveButton(R.string.ok, click = DismissDialog())
                    dialog.show()
                }
            }
        }

        override fun invoke(backupRestoreDialog: MaterialDialog) {
            val dialog = MaterialDialog(activity.translatedActivity)
            dialog.title(R.string.restore)
            dialog.message(R.string.restore_msg)
            dialog.fileChooser(activity, filter = JoibackFilter(),
                selection = RestoreFileChosen())
            dialog.show()
        }
    }

    class DismissDialog : (MaterialDialog) -> Unit {
        override fun invoke(dialog: MaterialDialog) {

            dialog.dismiss()

        }
    }

    inner class JoibackFilter : (File) -> Boolean {
        override fun invoke(file: File) : Boolean {
            // Directories pass so the chooser can browse into them; extension matching is
            // case-sensitive.
            return file.isDirectory || file.extension == "joiback"

        }
    }

    inner class LoginCancelledAction(private val wDialog: MaterialDialog,
                                     private val context: Context) : (MaterialDialog) -> Unit {
        override fun invoke(waitDialog: MaterialDialog) {

                wDialog.dismiss()

                val dialog = MaterialDialog(context)

                dialog.message(R.string.login_cancelled)

                dialog.positiveButton(R.string.ok, click = DismissDialog())

                dialog.show()

        }
    }

    class CancelDialog : (MaterialDialog) -> Unit {
        override fun invoke(dialog: MaterialDialog) {
            // Cancel rather than dismiss, so any cancel listener on the dialog runs.
            dialog.cancel()

        }
    }

    inner class RgaFilter : (File) -> Boolean {
        override fun invoke(file: File) : Boolean {
            return (file.isDirectory || file.extension == "rga")

        }
    }
}
