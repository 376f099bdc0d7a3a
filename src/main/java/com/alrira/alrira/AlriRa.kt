package com.alrira.alrira

import android.app.Application
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue

import coil.Coil
import coil.api.load
import coil.request.CachePolicy

import io.paperdb.Paper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class AlriRa : Application() {

    /**
     * Runs when the system constructs the Application, before onCreate, so the companion getters
     * work from then on; calling them earlier throws on the !! checks.
     */
    init {
        instance = this
        // A supervisor, so one failed task (an update check without network) doesn't cancel every
        // later app-wide task; cancelling parentJob still cancels all of them together.
        parentJob = SupervisorJob()
        // Coroutines launched here run on the main thread.
        coroutineScope = CoroutineScope(Dispatchers.Main + parentJob!!)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Paper must be initialised before any Paper book is read or written.
        Paper.init(this)
    }

    companion object {
        private var instance: AlriRa? = null
        private var parentJob: Job? = null
        private var coroutineScope: CoroutineScope? = null

        var placeholder: Drawable? = null
            private set

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

        fun getCoroutineScope(): CoroutineScope {
            return coroutineScope!!
        }

        fun getParentJob(): Job {
            return parentJob!!
        }

        // Loads the app icon tinted with the theme's primary color and keeps it as the placeholder
        fun setPlaceholder(context: Context) {
            val typedValue = TypedValue()
            val theme    = context.theme
            // The resolved attribute value lands in typedValue.data and is used as the tint color.
            theme.resolveAttribute(R.attr.primaryColor, typedValue, true)
            val srcATop   = PorterDuffColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP)

            Coil
                .load(context, Uri.parse("file:///android_asset/iconwhite.png")) {
                    diskCachePolicy(CachePolicy.ENABLED)
                    crossfade(false)
                    // placeholder stays null until this load succeeds; a failed load leaves it
                    // unset.
                    target(
                        onSuccess = { drawable ->
                            drawable.colorFilter = srcATop
                            drawable.alpha = 80

                            placeholder = drawable

                        }
                    )
                }
        }
    }
}
