/*
 * Signs a user in with a mobile number and password against Config.LOGIN_API, then routes to
 * Result or Home. On creation it asks Firebase Messaging for a push token and fetches admin
 * contact details, and both are cached in "myApp" preferences. The login request later sends the
 * token, and the WhatsApp button reads the cached number. Every request goes through one Volley
 * queue that is created in onCreate and stopped in onDestroy. A successful login stores profile
 * fields that MainActivity and Language read later to decide where a returning user lands.
 */
package com.raltaren

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONException
import org.json.JSONObject

class Login : AppCompatActivity() {

    lateinit var sharedPreferences: SharedPreferences
    lateinit var etMobile: TextInputEditText
    lateinit var etPassword: TextInputEditText
    private lateinit var llProceed: LinearLayout
    lateinit var tvRegister: TextView
    lateinit var ivWhatsapp: LinearLayout
    private lateinit var requestQueue: RequestQueue
    /**
     * Reads the same "lang" key as Language, so this screen appears in the chosen language from
     * its first inflate.
     */
    override fun attachBaseContext(newBase: Context) {
        // SharedPreferences se language nikaalein
        val sharedPrefs = newBase.getSharedPreferences("myApp", MODE_PRIVATE)
        val savedLang = sharedPrefs.getString("lang", "en") ?: "en"

        // LocaleHelper use karke context par language lagaayein
        val context = LocaleHelper.setLocale(newBase, savedLang)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE);

        // The token arrives asynchronously. If login is sent before this completes, verify sends
        // "0" for fcm_token. On failure the listener returns early and leaves any earlier stored
        // token in place.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            val token = task.result
            sharedPreferences.edit().putString("token", token).apply()
        })

        etMobile = findViewById(R.id.etMobile)
        etPassword = findViewById(R.id.etPassword)
        llProceed = findViewById(R.id.llProceed)
        tvRegister = findViewById(R.id.tvRegister)
        ivWhatsapp = findViewById(R.id.ivWhatsapp)

        requestQueue = Volley.newRequestQueue(this)
        // Fetched at startup so the admin numbers are cached before the user taps the WhatsApp
        // button. A tap before the response arrives uses whatever number was stored earlier.
        getDetails()
        ivWhatsapp.setOnClickListener {
            val adminWhatsApp = "+91 " + sharedPreferences.getString("admin_whatsapp", "");
            val url = "https://api.whatsapp.com/send?phone=" + adminWhatsApp
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so this
                // line works as the installed check. The intent below only runs if it returns.
                packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(this, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT)
                    .show();
                e.printStackTrace()
            }
        }

        llProceed.setOnClickListener {
            val mobile = etMobile.text.toString().trim()
            // The number must be at least 10 characters after trimming; for example, "98765" is
            // rejected. Neither a maximum length nor digits only is checked here.
            if (TextUtils.isEmpty(mobile) || mobile.length < 10) {
                etMobile.error = "Required Field"
            } else {
                val password = etPassword.text.toString().trim()
                // The password is checked only when the mobile number passes, and needs at least 4
                // characters after trimming.
                if (TextUtils.isEmpty(password) || password.length < 4) {
                    etPassword.error = "Required Field"
                } else {
                    verify()
                }
            }
        }

        tvRegister.setOnClickListener {
            startActivity(Intent(this, Register::class.java))
            finish()
        }
    }

    /**
     * Posts an empty body to Config.DETAILS_API and expects a "data" object holding admin_whatsapp
     * and admin_mobile. If either key is missing, getString throws before apply, so neither value
     * is saved. Network errors show a toast.
     */
    private fun getDetails() {
        val url = Config.DETAILS_API;
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener<String> { response ->
                try {
                    val jsonObject = JSONObject(response);
                    val data = jsonObject.getJSONObject("data");
                    val editor = sharedPreferences.edit();
                    editor.putString("admin_whatsapp", data.getString("admin_whatsapp"));
                    editor.putString("admin_mobile", data.getString("admin_mobile"));
                    editor.apply();
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(this@Login, "register error$error", Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                return params
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Posts the trimmed mobile to Config.OTP_API. A "success" of "0", compared case-insensitively,
     * shows the server's data.msg in a dialog. Any other value, such as "1", opens Otp with the
     * mobile and otp taken from "data" and finishes this screen.
     */
    private fun loginNow() {
        val url = Config.OTP_API
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener<String> { response: String ->
                try {
                    val resObject = JSONObject(response)
                    val success = resObject.getString("success")

                    if (success.equals("0", ignoreCase = true)) {
                        val builder = AlertDialog.Builder(this@Login)

                        builder.setTitle("Info!")
                        builder.setMessage(resObject.getJSONObject("data").getString("msg"))
                        builder.setPositiveButton(
                            "OK"
                        ) { dialog: DialogInterface, which: Int -> dialog.cancel() }

                        builder.show()
                    } else {
                        val obj = resObject.getJSONObject("data")
                        val i = Intent(this@Login, Otp::class.java)
                        i.putExtra("mobile", obj.getString("mobile"))
                        i.putExtra("otp", obj.getString("otp"))
                        startActivity(i)
                        this@Login.finish()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this@Login, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(
                    this@Login,
                    error.toString(),
                    Toast.LENGTH_LONG
                ).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["mobile"] = etMobile.text.toString().trim()
                return params
            }
        }

        requestQueue.add(stringRequest)
    }

    /**
     * Posts the credentials and the cached push token to Config.LOGIN_API. "success" equal to "0"
     * shows the server message and leaves the user here. Any other value saves the profile and
     * moves on. Malformed JSON or missing keys end in the catch, which shows the exception text.
     */
    private fun verify() {
        val url = Config.LOGIN_API
        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener<String> { response: String ->
                Log.d("res", response)
                try {
                    val resObject = JSONObject(response)
                    val success = resObject.getString("success")

                    if (success.equals("0", ignoreCase = true)) {
                        val builder = AlertDialog.Builder(this@Login)

                        builder.setTitle("Info!")
                        builder.setMessage(resObject.getJSONObject("data").getString("msg"))
                        builder.setPositiveButton(
                            "OK"
                        ) { dialog: DialogInterface, which -> dialog.cancel() }

                        builder.show()
                    } else {
                        val obj = resObject.getJSONObject("data")

                        // Each field is written with its own apply. These getString calls run
                        // before any write, so a missing key throws and leaves all five unwritten.
                        sharedPreferences.edit().putString("mobile", obj.getString("mobile")).apply()
                        sharedPreferences.edit().putString("name", obj.getString("name")).apply()
                        sharedPreferences.edit().putString("email", obj.getString("email")).apply()
                        sharedPreferences.edit().putString("wallet", obj.getString("wallet")).apply()
                        sharedPreferences.edit().putString("status", obj.getString("status")).apply()


                        // Status is read back from preferences: "0" sends the user to Result, and
                        // any other value sends them to Home. In both cases this activity
                        // finishes, so Back does not return to the login form.
                        if (sharedPreferences.getString("status", "0")
                                .equals("0")
                        ) startActivity(
                            Intent(
                                this@Login,
                                Result::class.java
                            )
                        ).also { this@Login.finish() }
                        else startActivity(Intent(this@Login, Home::class.java)).also { this@Login.finish() }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this@Login, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(this@Login, "register error$error", Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["mobile"] = etMobile.text.toString().trim()
                params["password"] = etPassword.text.toString().trim()
                // Falls back to "0" while the Firebase token has not been stored yet.
                params["fcm_token"] = sharedPreferences.getString("token", "0").toString()
                return params
            }
        }
        requestQueue.add(stringRequest)
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers before the activity goes away, so requests still queued
        // are not processed against a destroyed screen.
        requestQueue.stop()
        super.onDestroy()
    }
}
