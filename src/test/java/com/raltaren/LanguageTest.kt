/*
 * Checks the Language screen against saved preferences, with no server involved. It preselects the
 * radio button for the saved "lang" code and saves the chosen code when Update is clicked. It then
 * opens Register when no mobile is saved, or MainActivity when one is. The first test also
 * launches Register from the started intent to confirm Hindi is applied.
 */
package com.raltaren

import android.content.Context
import android.widget.RadioButton
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myApp", Context.MODE_PRIVATE)

    @Test
    fun updateSavesTheChosenLanguageAndTheNextScreenShowsIt() {
        // "ta" is saved first, so the checked rbTa proves the screen reads the saved code.
        prefs.edit().putString("lang", "ta").commit()
        val language = Robolectric.setupActivity(Language::class.java)
        assertTrue(language.findViewById<RadioButton>(R.id.rbTa).isChecked)

        language.findViewById<RadioButton>(R.id.rbHi).performClick()
        language.findViewById<android.view.View>(R.id.btnUpdate).performClick()
        assertEquals("hi", prefs.getString("lang", null))
        val next = shadowOf(language).nextStartedActivity
        assertEquals(Register::class.java.name, next.component?.className)

        // Built from the very intent Language started, so Register launches as the app would
        // launch it.
        val register = Robolectric.buildActivity(Register::class.java, next).setup().get()
        assertEquals("hi", register.resources.configuration.locales[0].language)
        assertEquals("नाम", register.findViewById<TextInputEditText>(R.id.etName).hint)
    }

    @Test
    fun updateWithAMobileSavedOpensTheSplash() {
        // No "lang" is saved, only a mobile; that mobile alone turns Update toward the splash.
        prefs.edit().putString("mobile", "9876543210").commit()
        val language = Robolectric.setupActivity(Language::class.java)
        language.findViewById<android.view.View>(R.id.btnUpdate).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(language).nextStartedActivity.component?.className)
    }
}
