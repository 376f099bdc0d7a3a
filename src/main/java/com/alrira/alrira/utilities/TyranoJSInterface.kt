package com.alrira.alrira.utilities

import android.webkit.JavascriptInterface
import com.alrira.alrira.activities.TyranoActivity

// The "appJsInterface" object of tyrano_player.js; each call is handed on to the activity
class TyranoJSInterface(private val activity: TyranoActivity, private val basePath: String) {

    // The activity picks the save folder itself (game folder or external files/<id>), so
    // basePath is not used to build paths here.
    @JavascriptInterface
    fun setStorage(key: String, value: String) {
        activity.setStorage(key, value)
    }

    @JavascriptInterface
    fun getStorage(key: String): String {
        return activity.getStorage(key)
    }

    // finishGame moves to the UI thread on its own
    @JavascriptInterface
    fun finishGame() {
        activity.finishGame()
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        activity.openUrl(url)
    }
}
