/*
 * Drives the Register and Login screens under Robolectric against an in-process BackendServer on a
 * free port. Its address goes into "raltaren.base_url", which Config reads on every access. Each
 * test calls serve() before opening a screen, and the @After method shuts the server down. Replies
 * come over real sockets, so idleUntil drains the main looper until a condition holds. Assertions
 * then read the "myApp" preferences, toasts, the "Info!" dialog and the next started activity.
 */
package com.raltaren

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Register, Login and the admin's WhatsApp contact, run against the backend stand-in in stubs/server.
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myApp", Context.MODE_PRIVATE)
    /**
     * Null once a test has stopped the server itself, so stop() does not stop it again.
     */
    private var backend: BackendServer? = null

    private fun serve(): BackendServer {
        // Admin WhatsApp "9000000001", admin mobile "9000000002", and status "0" for new accounts.
        val server = BackendServer("9000000001", "9000000002", "0")
        System.setProperty("raltaren.base_url", "http://localhost:${server.start(0)}/")
        backend = server
        return server
    }

    @After
    fun stop() {
        backend?.stop()
    }

    /**
     * Gives up silently after 10000 ms, so the assertion that follows is what reports a reply that
     * never came.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun <T : Activity> open(screen: Class<T>): T {
        val activity = Robolectric.setupActivity(screen)
        // Waits for the screen's details request; either admin_mobile reaching the prefs or any
        // toast ends the wait.
        idleUntil { prefs.contains("admin_mobile") || ShadowToast.getLatestToast() != null }
        return activity
    }

    private fun Activity.type(vararg fields: Pair<Int, String>) =
        fields.forEach { findViewById<TextInputEditText>(it.first).setText(it.second) }

    private fun Activity.proceed() = findViewById<android.view.View>(R.id.llProceed).performClick()

    /**
     * Peeks first because nextStartedActivity removes the intent it returns; the result is null
     * after the timeout.
     */
    private fun nextScreen(activity: Activity): String? {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    private fun infoMessage(): String {
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Info!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        return dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun registerCreatesTheAccountOnce() {
        val server = serve()
        var register = open(Register::class.java)
        register.type(R.id.etName to "R", R.id.etMobile to "9876543210", R.id.etPassword to "secret")
        register.proceed()
        // Mobile and password are valid here, so the one-letter name "R" is what gets refused.
        assertEquals("Required Field", register.findViewById<TextInputEditText>(R.id.etName).error.toString())

        register.type(R.id.etName to "Ravi")
        register.proceed()
        // serve() gives new accounts status "0", which sends the app to Result rather than Home.
        assertEquals(Result::class.java.name, nextScreen(register))
        val account = server.accounts.getValue("9876543210")
        assertEquals("Ravi", account["name"])
        assertEquals(prefs.getString("token", null), account["fcm_token"])
        assertEquals(listOf("9876543210", "Ravi", "", "0", "0"),
            listOf("mobile", "name", "email", "wallet", "status").map { prefs.getString(it, null) })

        // Same mobile again: the server's putIfAbsent finds the account and answers success "0"
        // with the duplicate message.
        register = open(Register::class.java)
        register.type(R.id.etName to "Ravi", R.id.etMobile to "9876543210", R.id.etPassword to "other")
        register.proceed()
        assertEquals("This mobile number is already registered", infoMessage())
        assertNull(shadowOf(register).nextStartedActivity)

        register.findViewById<TextView>(R.id.tvLogin).performClick()
        assertEquals(Login::class.java.name, shadowOf(register).nextStartedActivity.component?.className)
    }

    @Test
    fun loginChecksTheMobileAndPassword() {
        // Written straight into the server's map, skipping /register, so the account starts with
        // wallet "5" and status "1".
        serve().accounts["9876543210"] =
            mutableMapOf("mobile" to "9876543210", "name" to "Ravi", "password" to "secret", "email" to "", "wallet" to "5", "status" to "1")
        val login = open(Login::class.java)
        // Nine digits, one short of the stored number, so etMobile carries the error.
        login.type(R.id.etMobile to "987654321", R.id.etPassword to "secret")
        login.proceed()
        assertEquals("Required Field", login.findViewById<TextInputEditText>(R.id.etMobile).error.toString())

        login.type(R.id.etMobile to "9876543210", R.id.etPassword to "wrong")
        login.proceed()
        assertEquals("Wrong mobile number or password", infoMessage())
        assertNull(shadowOf(login).nextStartedActivity)

        // Only the password changes; etMobile still holds "9876543210" from the step before.
        login.type(R.id.etPassword to "secret")
        login.proceed()
        assertEquals(Home::class.java.name, nextScreen(login))
        assertEquals("5", prefs.getString("wallet", null))

        login.findViewById<TextView>(R.id.tvRegister).performClick()
        assertEquals(Register::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun whatsappOpensTheAdminsChatWhenInstalled() {
        serve()
        val screens = listOf(Login::class.java, Register::class.java).map {
            // Cleared before each screen so open() waits for that screen's own details reply, not
            // the admin_mobile left by the previous one.
            prefs.edit().clear().commit()
            open(it).also { assertEquals("9000000001", prefs.getString("admin_whatsapp", null)) }
        }
        for (activity in screens) {
            // Reset so each click's toast is checked, not the previous screen's.
            ShadowToast.reset()
            activity.findViewById<android.view.View>(R.id.ivWhatsapp).performClick()
            assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast())
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        for (activity in screens) {
            activity.findViewById<android.view.View>(R.id.ivWhatsapp).performClick()
            val chat = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, chat.action)
            // The chat uses admin_whatsapp ("9000000001"), not admin_mobile ("9000000002"), after
            // "+91 ".
            assertEquals("https://api.whatsapp.com/send?phone=+91 9000000001", chat.dataString)
        }
    }

    @Test
    fun loginWithoutTheServerShowsTheError() {
        // Started and stopped at once, so the base URL points at a port where nothing listens.
        serve().stop()
        backend = null
        val login = open(Login::class.java)
        // Drops any toast left from opening the screen, so the one checked below comes from the
        // login attempt.
        ShadowToast.reset()
        login.type(R.id.etMobile to "9876543210", R.id.etPassword to "secret")
        login.proceed()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(true, ShadowToast.getTextOfLatestToast()?.startsWith("register error"))
    }
}
