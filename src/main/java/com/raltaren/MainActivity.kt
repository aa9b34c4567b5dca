/*
 * Launch screen that waits three seconds on the main looper and then routes the user. A stored
 * mobile number means a logged-in user, who goes to Result when the stored status is "0" and to
 * Home otherwise. Without one the user goes to Language. onDestroy removes the pending callback,
 * so no screen is started after this activity is destroyed.
 */
package com.raltaren

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Bound to the main looper, so the delayed routing runs on the UI thread where startActivity
     * is called.
     */
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE);

        handler.postDelayed({
            // The default is a non-null literal, so the `!!` cannot fail here. Any stored mobile
            // with length above zero counts as logged in.
            val mobile: String = sharedPreferences.getString("mobile", "")!!
            if (mobile.length > 0) {
                if (sharedPreferences.getString("status", "0")
                        .equals("0")
                ) startActivity(
                    Intent(
                        this@MainActivity,
                        Result::class.java
                    )
                ).also { this.finish() }
                else startActivity(Intent(this@MainActivity, Home::class.java)).also { this.finish() }
            } else {
                startActivity(Intent(this@MainActivity, Language::class.java)).also { this.finish() }
            }
        }, 3000)

    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message on this handler, including the
        // three-second route.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        val lang = getSavedLanguageFromPrefs(newBase)
        val context = LocaleHelper.setLocale(newBase, lang)
        super.attachBaseContext(context)
    }

    /**
     * Reads the same "lang" key and "en" default as Language and Login, so all three apply the
     * same saved language.
     */
    fun getSavedLanguageFromPrefs(context: Context): String {
        val sharedPrefs = context.getSharedPreferences("myApp", Context.MODE_PRIVATE)
        return sharedPrefs.getString("lang", "en") ?: "en" // default English
    }
}
