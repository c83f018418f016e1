/*
 * Seeds the local realm with a folder, a top-level note and a note inside that folder, then
 * launches the launcher activity under Robolectric and checks that the top-level note and the
 * folder are among the window's visible texts. The seeding has to come before launch(), which
 * clears the repository singleton and then builds, starts and idles the activity.
 */
package com.obbelix.widget.stickynotes

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.sync.NoteSyncRepository
import com.obbelix.widget.stickynotes.data.WeeItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun launch(): ActivityMain {
        val app = RuntimeEnvironment.getApplication()
        // A new start: no repository left signed in by an earlier test in the sandbox
        NoteSyncRepository.instance = null
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        // Drains work the activity posted to the main looper during setup, so its list is filled
        // before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        // isShown also needs every ancestor to be visible, so texts inside hidden containers are
        // skipped.
        if (view is TextView && view.isShown) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    @Test
    fun launcherShowsTheRealmsNotesAndFolders() {
        val realm = NoteSyncRepository.openLocalRealm()!!
        realm.executeTransaction {
            val folder = it.copyToRealm(WeeItem(text = "Work", isFolder = true))
            it.copyToRealm(WeeItem(text = "Buy milk"))
            it.copyToRealm(WeeItem(text = "Inside", container = folder))
        }
        val shown = texts(launch().window.decorView)
        println(shown)
        assertTrue(shown.contains("Buy milk"))
        assertTrue(shown.contains("Work"))
    }
}
