/*
 * Checks the splash: 3000 ms after it starts, it opens Language when no mobile is saved. With a
 * mobile saved, it opens Result for status "0" and Home for status "1". screenAfterSplash resets
 * the prefs, starts MainActivity and steps the main looper's clock to pin that timing.
 */
package com.raltaren

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun screenAfterSplash(vararg saved: Pair<String, String>): String? {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myApp", Context.MODE_PRIVATE)
        prefs.edit().clear().apply { saved.forEach { putString(it.first, it.second) } }.commit()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // idleFor moves the looper clock forward and runs only tasks due by then; at 2900 ms
        // nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        if (shadowOf(activity).nextStartedActivity != null) return "too early"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(activity).nextStartedActivity ?: return null
        // Resolving through the package manager names the target activity even when the intent
        // carries no explicit component.
        return activity.packageManager.resolveActivity(next, 0)?.activityInfo?.name
    }

    @Test
    fun splashOpensTheScreenThatTheSavedAccountCallsFor() {
        assertEquals(Language::class.java.name, screenAfterSplash())
        assertEquals(Result::class.java.name, screenAfterSplash("mobile" to "9876543210", "status" to "0"))
        assertEquals(Home::class.java.name, screenAfterSplash("mobile" to "9876543210", "status" to "1"))
    }
}
