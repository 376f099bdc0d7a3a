package com.alrira.alrira

import androidx.recyclerview.widget.RecyclerView
import com.alrira.alrira.activities.MainActivity
import com.alrira.alrira.models.Game
import com.google.android.material.textview.MaterialTextView
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AlriRaTestRunner::class)
class LauncherStartTest {

    @Test
    fun startStopsAtTheProtectionCheck() {
        startProviders()
        val error = assertThrows(Exception::class.java) {
            Robolectric.buildActivity(MainActivity::class.java).create()
        }
        assertEquals("Wrong game format", error.message)
    }

    @Test
    fun launcherListShowsAStoredGame() {
        Paper.book().write("introFinished", true)
        Paper.book().write("gMap", mutableMapOf("g1" to Game("Quest", "g1", "/sdcard/Quest", "Game.exe", null, "1.0", "rpgmxp")))
        val activity = launchBehindCheck().get()
        val list = activity.findViewById<RecyclerView>(R.id.gameListView)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Quest", list.getChildAt(0).findViewById<MaterialTextView>(R.id.titleView).text.toString())
    }
}
