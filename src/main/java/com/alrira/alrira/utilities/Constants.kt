/*
 * Holds app-wide constants: site and support links, release notes, settings option lists, and a
 * Patreon authorization URL whose client id comes from a native library loaded on the object's
 * first use.
 */
package com.alrira.alrira.utilities

object Constants {

    const val webUrl = "https://app-site.example"
    /**
     * Built at compile time from webUrl, so changing webUrl also moves the version file location.
     */
    const val vJsonUrl = "$webUrl/assets/version.json"
    const val discordUrl = "https://discord.gg/example"
    const val patreonUrl = "https://patreon.com/example-creator"
    const val mail = "support@app-site.example"
    const val bePatronUrl = "https://www.patreon.com/bePatron?u=00000000"

    const val changelog = "\r\n-> SpeedUp option is added to RPGM Settings.\r\n-> Path.resolve method is added to NWJSAPI.\r\n-> node-webkit is added to Process.versions in NWJSAPI.\r\n\r\n"
    const val goldtiers = "Supporter A, Supporter B, Supporter C, Supporter D, Supporter E, Supporter F"
    /**
     * Backed by the native "alrira" library and usable only after the init block has run.
     */
    external fun pacid(): String
    external fun pask(): String
    external fun crsk(): String

    /**
     * Loads the library before the property initializers below run, because patreonLoginUrl calls
     * pacid() during object initialization.
     */
    init {
        System.loadLibrary("alrira")
    }

    /**
     * Computed once, so pacid() is called a single time and getPatreonLoginUrl returns this stored
     * value.
     */
    private val patreonLoginUrl = "https://www.patreon.com/oauth2/authorize?response_type=code&client_id=${Constants.pacid()}&redirect_uri=http://redirect-host.example/redirect.php"
    var patreonRedirectUrl = "http://redirect-host.example/redirect.php"
        private set
    fun getPatreonLoginUrl(): String {
        return patreonLoginUrl
    }

    val gameFormat = listOf(99, 111, 109, 46, 106, 111, 105, 112, 108, 97, 121, 46, 106, 111, 105, 112, 108, 97, 121)
    /**
     * Mutable, so any caller can change this shared list at runtime.
     */
    val windowSizeList = mutableListOf("512x384", "544x416", "640x480", "800x600", "1024x768", "1280x720", "1280x960", "1920x1080")
    val fontScaleList = mutableListOf("0.25", "0.50", "0.75", "1.00", "1.25", "1.50", "1.75", "2.00")
    val speedUpList = listOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
    val typeList = listOf("Ren'Py", "RPG Maker XP", "RPG Maker VX", "RPG Maker VX Ace", "RPG Maker MV", "TyranoBuilder", "HTML")
    val ratingList = listOf("Platinum", "Gold", "Silver", "Bronze", "Garbage")
}
