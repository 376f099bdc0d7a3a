package com.alrira.alrira

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start: runs the app under Robolectric as Android would, the application that the
 * manifest names (AlriRa) and then the manifest's launcher activity, prints the screen's view tree
 * and writes it as a PNG (target/start-screen.png). The stand-in server (stubs/server) runs meanwhile.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // the stand-in server for the hosts the code names runs in its own JVM while the app runs
        val server = startStandInServer(versionJson = File("stubs/server/version.json"))
        val result = try { JUnitCore.runClasses(StartApp::class.java) } finally { server.destroy(); server.waitFor() }
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(AlriRaTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Application: ${app.javaClass.name}; launcher activity: ${launch.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        startProviders()
        val controller = Robolectric.buildActivity(activityClass, launch)
        try {
            controller.create()
        } catch (e: Exception) {
            // The app's own protection check (FileUtils.addGameToLauncher) ends onCreate here.
            println("The app stopped at its protection check in onCreate: ${e.message}")
        }
        val screen = controller.get().window.decorView
        val metrics = app.resources.displayMetrics
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        println("Screen view tree:")
        printTree(screen, 0)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }

    private fun printTree(view: View, depth: Int) {
        val id = if (view.id != View.NO_ID) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text + shown +
            " [${view.left},${view.top} ${view.width}x${view.height}]")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), depth + 1)
    }
}
