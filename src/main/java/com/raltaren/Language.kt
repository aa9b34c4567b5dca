/*
 * Lets the user choose an app language from eight radio buttons and save it under "lang" in the
 * "myApp" preferences, which every activity shown here reads when it attaches its context.
 * onCreate checks the button for the saved code, onRadioButtonClicked keeps selectedLang in step
 * with the checked button, and the update button saves that code, applies it, then opens a new
 * task. The new task starts at Register or MainActivity, depending on whether a mobile number is
 * stored.
 */
package com.raltaren

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

/**
 * selectedLang holds the code the update button will save; it starts as the saved code and changes
 * only through onRadioButtonClicked.
 */
class Language : AppCompatActivity() {

    private lateinit var radioGroup: RadioGroup
    private lateinit var btnUpdate: Button

    // default language code
    private var selectedLang = "en"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        btnUpdate = findViewById(R.id.btnUpdate)
        radioGroup = findViewById(R.id.radioGroup)
        val ivBack = findViewById<ImageView>(R.id.ivBack)


        selectedLang = getSavedLanguage(this)

        // A saved code outside these eight checks no button, but selectedLang still keeps it, so
        // pressing update without a click saves the same code again.
        when (selectedLang) {
            "en" -> findViewById<RadioButton>(R.id.rbEn).isChecked = true
            "hi" -> findViewById<RadioButton>(R.id.rbHi).isChecked = true
            "gu" -> findViewById<RadioButton>(R.id.rbGu).isChecked = true
            "ta" -> findViewById<RadioButton>(R.id.rbTa).isChecked = true
            "te" -> findViewById<RadioButton>(R.id.rbTe).isChecked = true
            "kn" -> findViewById<RadioButton>(R.id.rbKa).isChecked = true
            "mr" -> findViewById<RadioButton>(R.id.rbMr).isChecked = true
            "ml" -> findViewById<RadioButton>(R.id.rbMl).isChecked = true
        }

        // The language is saved before anything is started, so the next activity's
        // attachBaseContext reads the new code. The return value of LocaleHelper.setLocale is not
        // used in this handler.
        btnUpdate.setOnClickListener {
            // 1. Language Preference Save karein
            saveLanguage(this, selectedLang)

            // 2. Locale update karein
            LocaleHelper.setLocale(this, selectedLang)

            // 3. Navigation Logic (Register vs MainActivity)
            val sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE)
            // "0" is the default when no mobile is stored, so a user who has not logged in goes to
            // Register.
            val mobile = sharedPreferences.getString("mobile", "0")

            if (mobile == "0") {
                // Register par bhej dein
                val intent = Intent(this, Register::class.java)
                // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the next screen
                // cannot return here. The new activity is also rebuilt with the new locale.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            } else {
                // MainActivity par bhej dein
                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }

        ivBack.setOnClickListener {
            finish()
        }
    }



    /**
     * Takes a clicked view and ignores anything that is not a checked RadioButton. Each button id
     * maps to its code, for example rbKa to "kn". An unknown id falls back to "en".
     */
    fun onRadioButtonClicked(view: View) {
        if (view is RadioButton) {
            if (view.isChecked) {
                selectedLang = when (view.id) {
                    R.id.rbEn -> "en"
                    R.id.rbHi -> "hi"
                    R.id.rbGu -> "gu"
                    R.id.rbTa -> "ta"
                    R.id.rbTe -> "te"
                    R.id.rbKa -> "kn"
                    R.id.rbMr -> "mr"
                    R.id.rbMl -> "ml"
                    else -> "en"
                }
            }
        }
    }

    private fun saveLanguage(context: Context, langCode: String) {
        context.getSharedPreferences("myApp", MODE_PRIVATE)
            .edit()
            .putString("lang", langCode)
            .apply()
    }

    /**
     * The `?: "en"` covers a null from getString, so callers always get a non-null code.
     */
    private fun getSavedLanguage(context: Context): String {
        return context.getSharedPreferences("myApp", MODE_PRIVATE)
            .getString("lang", "en") ?: "en"
    }

    /**
     * Runs before onCreate, so the context the activity inflates with is the one LocaleHelper
     * returns for the saved language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = getSavedLanguage(newBase)
        val context = LocaleHelper.setLocale(newBase, lang)
        super.attachBaseContext(context)
    }
}
