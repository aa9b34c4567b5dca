/*
 * Drives a sign-up screen. When the activity attaches it applies a stored language, then fetches
 * an FCM token and the admin contact numbers into the "myApp" preferences, and checks name, mobile
 * and password before posting them with Volley. A successful register response saves the returned
 * profile fields and opens Result when status is "0", or Home otherwise; a failure response shows
 * its message in a dialog. The preferences act as shared state: the token and admin_whatsapp are
 * written by asynchronous callbacks and read later by the submit and WhatsApp handlers, so those
 * handlers see older or default values until the callbacks finish. All requests go through one
 * queue, created in onCreate and stopped in onDestroy.
 */
package com.raltaren

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.messaging.FirebaseMessaging

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Register : AppCompatActivity() {
    lateinit var etName: TextInputEditText
    lateinit var etMobile: TextInputEditText
    lateinit var etPassword: TextInputEditText
    lateinit var tvLogin: TextView
    lateinit var ivWhatsapp: LinearLayout

    private lateinit var llProceed: LinearLayout
    lateinit var sharedPreferences: SharedPreferences
    private lateinit var queue: RequestQueue

    /**
     * Reads "lang" from newBase, because the activity's own context is not ready yet, so the
     * locale is in place before any resources load; a missing value falls back to "en".
     */
    override fun attachBaseContext(newBase: Context) {
        val sharedPreferences: SharedPreferences =
            newBase.getSharedPreferences("myApp",  Context.MODE_PRIVATE)
        val lang = sharedPreferences.getString("lang", "en")
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang ?: "en"))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE)

        // The token arrives asynchronously and is stored only on success, so verify sends whatever
        // token was saved earlier, or "0" if none was.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(OnCompleteListener { task: Task<String?> ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token: String? = task.getResult()
                sharedPreferences.edit().putString("token",token).apply()

            })

        etMobile=findViewById(R.id.etMobile)
        etPassword=findViewById(R.id.etPassword)
        etName=findViewById(R.id.etName)
        llProceed=findViewById(R.id.llProceed)
        tvLogin=findViewById(R.id.tvLogin)
        ivWhatsapp=findViewById(R.id.ivWhatsapp)

        // The queue must exist before getDetails and the click handlers add requests; reading the
        // lateinit field earlier would throw.
        queue = Volley.newRequestQueue(this)
        getDetails()

        ivWhatsapp.setOnClickListener(View.OnClickListener {
            // If getDetails has not stored a number yet, the default "" leaves only "+91 " as the
            // phone value.
            val number = "+91 "+sharedPreferences.getString("admin_whatsapp","")
            val url = "https://api.whatsapp.com/send?phone=$number"


            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // is what routes to the toast; the intent itself only carries the URL and names no
                // package.
                this.packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(this,"Whatsapp app not installed in your phone",Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        })

        llProceed.setOnClickListener{
            // Checks run in order and only the first failing field gets an error, so a name "A"
            // stops here even when the mobile field is empty. Trimming removes only outer spaces:
            // "98765 43210" counts as 11 characters and passes the mobile test.
            if(etName.text.toString().trim().isNullOrEmpty() || etName.text.toString().trim().length<2){
                etName.error="Required Field"
            }else if(etMobile.text.toString().trim().isNullOrEmpty() || etMobile.text.toString().trim().length<10){
                etMobile.error="Required Field"
            }else if(etPassword.text.toString().trim().isNullOrEmpty() || etPassword.text.toString().trim().length<4){
                etPassword.error="Required Field"
            }else{
                    // Only reached when all three trimmed lengths pass: at least 2, 10 and 4
                    // characters.
                    verify()

            }


        }
        tvLogin.setOnClickListener {
            // Calling finish removes Register from the back stack, so pressing back on Login does
            // not return here.
            startActivity(Intent( this,Login::class.java))
            finish()
        }


    }

    /**
     * Posts with no parameters and copies admin_whatsapp and admin_mobile into preferences. If
     * either key is missing, getString throws before apply runs, so neither value is saved and the
     * error is only printed.
     */
    private fun getDetails() {
        val url = Config.DETAILS_API
        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    try {
                        val jobj=JSONObject(response).getJSONObject("data")
                        val editor=sharedPreferences.edit()
                        editor.putString("admin_whatsapp",jobj.getString("admin_whatsapp"))
                        editor.putString("admin_mobile",jobj.getString("admin_mobile"))
                        editor.apply()

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this,"register error"+error.toString(),Toast.LENGTH_LONG).show()


                }) {
                override fun getParams(): Map<String, String>? {
                    val params: MutableMap<String, String> = HashMap()


                    return params
                }
            }

        queue.add(stringRequest)
    }

    /**
     * Posts the trimmed mobile number. If success is anything other than "0", it passes the
     * returned mobile and otp, plus the name and password as typed (untrimmed), to Otp and then
     * closes this screen.
     */
    private fun loginNow() {
        val url = Config.OTP_API
        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    try {
                        val jobj = JSONObject(response)

                        // The comparison ignores case, so "0" means failure, and a missing
                        // "success" key throws a JSONException that ends in the catch block toast.
                        if (jobj.getString("success").equals("0", ignoreCase = true)) {

                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Info!")
                            builder.setMessage(jobj.getJSONObject("data").getString("msg"))
                            builder.setPositiveButton(
                                "OK"
                            ) { dialog, id ->
                                dialog.cancel()
                            }

                            builder.create().show()

                        } else {
                            val jdata=jobj.getJSONObject("data")

                            val i= Intent(this,Otp::class.java)
                            i.putExtra("mobile",jdata.getString("mobile"))
                            i.putExtra("otp",jdata.getString("otp"))
                            i.putExtra("name",etName.text.toString())
                            i.putExtra("password",etPassword.text.toString())
                            startActivity(i)
                            finish()
                        }


                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this,
                        error.toString(), Toast.LENGTH_LONG
                    ).show()


                }) {
                override fun getParams(): Map<String, String>? {
                    val params: MutableMap<String, String> = HashMap()

                    params["mobile"] = etMobile.text.toString().trim()


                    return params
                }
            }

        queue.add(stringRequest)
    }

    /**
     * Sends the trimmed fields and the stored FCM token. The response decides between an info
     * dialog and saving the profile, then going to Result or Home.
     */
    private fun verify() {
        val url = Config.REGISTER_API
        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    Log.d("res",response)
                    try {
                        val jobj = JSONObject(response)

                        // Same failure test as loginNow: the server's msg is shown in a dialog and
                        // the user stays on the form to retry.
                        if (jobj.getString("success").equals("0", ignoreCase = true)) {

                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Info!")
                            builder.setMessage(jobj.getJSONObject("data").getString("msg"))
                            builder.setPositiveButton(
                                "OK"
                            ) { dialog, id ->
                                dialog.cancel()
                            }

                            builder.create().show()

                        } else {
                            val jdata=jobj.getJSONObject("data")
                            // Each key is written by its own editor. Because apply updates the
                            // in-memory preferences at once, the status read just below already
                            // sees the new value. If a later field is missing, the earlier puts
                            // have still been applied.
                            sharedPreferences.edit().putString("mobile",jdata.getString("mobile")).apply()
                            sharedPreferences.edit().putString("name",jdata.getString("name")).apply()
                            sharedPreferences.edit().putString("email",jdata.getString("email")).apply()
                            sharedPreferences.edit().putString("wallet",jdata.getString("wallet")).apply()
                            sharedPreferences.edit().putString("status",jdata.getString("status")).apply()
                            // Only the exact string "0" opens Result; any other status, for
                            // example "1", opens Home.
                            if(sharedPreferences.getString("status","0")=="0"){
                            startActivity(Intent(this,Result::class.java))
                                finish()
                            }else{
                                startActivity(Intent(this,Home::class.java))
                                finish()
                            }
                        }


                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this,"register error"+error.toString(),Toast.LENGTH_LONG).show()


                }) {
                override fun getParams(): Map<String, String>? {
                    val params: MutableMap<String, String> = HashMap()


                    params["name"] = etName.text.toString().trim()
                    params["mobile"] = etMobile.text.toString().trim()
                    params["password"] = etPassword.text.toString().trim()
                    // Falls back to "0" when the token callback has not stored a value before
                    // submit.
                    params["fcm_token"] = sharedPreferences.getString("token","0").toString()


                    return params
                }
            }

        queue.add(stringRequest)
    }

    /**
     * Stops this activity's queue dispatchers before the activity is torn down.
     */
    override fun onDestroy() {
        queue.stop()
        super.onDestroy()
    }
}
