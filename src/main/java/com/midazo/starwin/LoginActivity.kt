package com.midazo.starwin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.starwin.adapter.MyPreference
import com.midazo.starwin.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.alert_install.view.*

import org.json.JSONObject

@Suppress("DEPRECATION", "UNUSED_ANONYMOUS_PARAMETER")
class LoginActivity : AppCompatActivity() {

    /**
     * Click gate for the login button: only the click that raises it to 1 starts a login.
     * alertDialog, a successful login and some branches of the click handler put it back to 0.
     */
    var countClick = 0
    /**
     * Assigned in attachBaseContext, which Android calls before onCreate, so onCreate and the
     * language methods can read it without an initialization check.
     */
    lateinit var myPreference: MyPreference

    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    /**
     * With PKCS#1 v1.5 padding, a 2048-bit key can encrypt at most 256 - 11 = 245 bytes, which
     * bounds the plaintext built in loginRequest.
     */
    val CRYPTO_TRANSFORM= "RSA/ECB/PKCS1Padding"    //Transformation of the algorithm

    var pubIP: String = ""
    /**
     * First "#"-separated part of the domain from app_info. It is passed to RegisterActivity and
     * MainActivity.
     */
    var httpUri: String = ""
    var newtab: String = ""

    /**
     * Version reported by the server. It stays empty until the app_info response arrives, so a
     * connected click before then still sees it differ from appVersion and shows the install
     * dialog.
     */
    var apiVersion = ""
    var androidlink = ""
    var appVersion = ""

    //captcha
    var rndCode = ""

    //function to hide keyboard
    private fun hideKeyboard() {
        // Check if a view has focus:
        val view = this.currentFocus
        if (view != null) {
            val imm: InputMethodManager =
                this.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // Besides closing the keyboard for the focused view, this sets the window's soft-input
        // mode so the keyboard is not shown automatically again.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been added.
        hideStatusBar()
        setFullScreen()

        setContentView(R.layout.activity_login)

        //check internet connected or not
        val cd = ConnectionDetector()


        //preference
        val pref = getPreferences(MODE_PRIVATE)
        // getPreferences is private to this activity. savePreferences and clearPreferences write
        // these same keys.
        var name: String? = pref.getString("username", "")
        var pwd: String? = pref.getString("password", "")

        txtusername.setText(name.toString())
        txtpwd.setText(pwd.toString())

        // Tapping empty layout space closes the keyboard and puts immersive mode back.
        linear_login.setOnClickListener {
            hideKeyboard()
            setFullScreen()
        }

        //clear saved credentials when requested by the caller
        if (intent.getStringExtra("hello") == "99") {
            clearPreferences()
            txtusername.setText("")
            txtpwd.setText("")
        }

        //register, sencond activity
        btnRegister.setOnClickListener {

            if (pubIP != "127.0.0.1") {

                val intent = Intent(this, RegisterActivity::class.java)
                intent.putExtra("pubIP", pubIP)
                intent.putExtra("httpUri", httpUri)
                intent.putExtra("newtab", newtab)

                // When offline, RegisterActivity opens without the version check. When online, a
                // mismatch between appVersion and apiVersion shows the install dialog instead.
                if (cd.isConnected(this)) {
                    if (appVersion.trim() != apiVersion.trim()) {
                        alertInstall(androidlink)
                    } else {
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                } else {
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }

            }

        }

        //login progress
        btnLoginProgress.setOnClickListener {

            if (pubIP != "127.0.0.1") {

                proCircular.visibility = View.VISIBLE

                // Example: a double tap raises countClick to 1, then 2. The first tap runs the
                // login, and the second only schedules a reset to 0 after 2 s.
                countClick++

                if (countClick == 1) {

                    var name = txtusername.text.toString()
                    var pwd = txtpwd.text.toString()

                    // The offline branch still calls login so that its "no internet" message
                    // appears. countClick is reset right away because no request is pending.
                    if (cd.isConnected(this)) {
                        if (appVersion.trim() != apiVersion.trim()) {
                            alertInstall(androidlink)
                            countClick = 0
                        } else {
                            login(name, pwd)
                        }
                    } else {
                        login(name, pwd)
                        countClick = 0
                    }

                    setFullScreen()


                } else {
                    Handler().postDelayed(
                        {
                            countClick = 0
                        },
                        2000
                    )
                }

                // The spinner hides after 2 s whatever the request outcome is; it does not track
                // the response.
                Handler().postDelayed(
                    {
                        proCircular.visibility = View.GONE
                    },
                    2000
                )
            }

        }

        //change language set login
        var lang: String = myPreference.getLanguage()!!
        changeLanguageRealtime(lang)

        ivFlagCn.setOnClickListener {
            changeLanguageRealtime("cn")
        }
        ivFlagEn.setOnClickListener {
            changeLanguageRealtime("en")
        }
        ivFlagTw.setOnClickListener {
            changeLanguageRealtime("tw")
        }
        ivFlagTh.setOnClickListener {
            changeLanguageRealtime("th")
        }
        ivFlagId.setOnClickListener {
            changeLanguageRealtime("in")
        }
        ivFlagPh.setOnClickListener {
            changeLanguageRealtime("fi")
        }


        btnShowCode.setOnClickListener {
            generateCaptcha()
        }

        generateCaptcha()


        // Both requests are asynchronous. Their results land later in the fields and in the
        // "publicip" preference, not before the lines below run.
        if (cd.isConnected(this)) {
            loadAppInfo(this)
            loadPublicIp()
        }

        //retry reading the public ip after a delay
        var pip: String? = pref.getString("publicip", "127.0.0.1")
        pubIP = pip.toString()

        if (pubIP == "127.0.0.1") {
            // After 3 s the preference is read again. If the key is still missing, the fixed
            // fallback address is used, so the buttons stop being blocked anyway.
            Handler().postDelayed(
                {
                    val pip2 = pref.getString("publicip", "203.0.113.38")
                    pubIP = pip2.toString()
                },
                3000
            )

        }

        // Local app version that is compared against apiVersion. It is set after loadAppInfo
        // starts, but still before any callback can run on the main thread.
        appVersion = "1.0.2"
        tvVersion.text = "v" + appVersion

        // Toggle state captured by the click lambda: 0 means the password is hidden, 1 means it is
        // shown.
        var i = 0
        show_pass_btn.setOnClickListener {
            if (i == 0) {
                show_pass_btn.setImageResource(R.drawable.ic_eyeopen)
                i = 1
                txtpwd.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                show_pass_btn.setImageResource(R.drawable.ic_eyeclose)
                i = 0
                txtpwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }
    }

    /**
     * Each digit is drawn from 0..9 and kept as text, so leading zeros survive. For example,
     * digits 0, 4, 2, 7 give "0427", one of 10,000 codes.
     */
    private fun generateCaptcha() {
        var rnds = (0..9).random().toString()
        var rnd2 = (0..9).random().toString()
        var rnd3 = (0..9).random().toString()
        var rnd4 = (0..9).random().toString()

        rndCode = rnds + rnd2 + rnd3 + rnd4
        btnShowCode.text = rndCode
    }

    //load app info: version, install link, tabs and domain
    private fun loadAppInfo(context: Context) {
        // Sends web_id by POST. Only a response whose code is "1" updates apiVersion, androidlink,
        // newtab and httpUri. Errors are only logged, and the fields keep their earlier values.
        val url = GlobalVariable().apiUri + "index.php?page=app_info"
        val que = Volley.newRequestQueue(context)
        val listener = Response.Listener<String> { response ->
            if(response!= null){
                //parse DomainInfo
                val gson = Gson()
                // Gson reads only the status code here. The same body is parsed again with
                // JSONObject to reach the nested data fields.
                val myjson: UserEntity.DomainInfo = gson.fromJson(response, UserEntity.DomainInfo::class.java)

                if(myjson.code == "1"){

                    val objectData = JSONObject(response)
                    val data = objectData.getJSONObject("data")

                    val version = data.getString("android_version")
                    // Only the part before the first "#" counts. For example, "1.0.3#notes" gives
                    // apiVersion "1.0.3".
                    var apiV = version.split("#")
                    apiVersion = apiV[0]

                    androidlink = data.getString("android_link")

                    //join the new_tab entries with "##"
                    val arrnewtab = data.getJSONArray("new_tab")
                    // Entries are joined with "##". For example, ["a","b","c"] becomes "a##b##c".
                    // With an empty array the loop never runs, and newtab keeps its previous
                    // value.
                    val length = arrnewtab.length()
                    for (i in 0 until length) {
                        if(i==0){
                            newtab = arrnewtab[i].toString()
                        }else{
                            newtab = newtab + "##" + arrnewtab[i]
                        }
                    }

                    val domain = data.getString("domain")
                    val strs = domain.split("#")
                    httpUri = strs[0]

                }
            }
        }
        val listener1 = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        val postRequest1 = object: StringRequest(Request.Method.POST,url,listener, listener1){
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["web_id"] = GlobalVariable().gweb_id
                return params    //return the parameters
            }
        }
        que.add(postRequest1)    //send the request
    }

    private fun alertInstall(url: String) {
        // Shows a fixed-size dialog of 700x600 px with a transparent background. It cannot be
        // dismissed by tapping outside, only by its close button.
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_install, null)
        val builder = AlertDialog.Builder(this)

        builder.setView(mDView)

        val dialog = builder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.btnInstall.text = "Install"

        //cancel
        mDView.findViewById<Button>(R.id.btnCloseInstall).setOnClickListener {
            dialog.dismiss()
        }

        //install
        mDView.findViewById<Button>(R.id.btnInstall).setOnClickListener {
            // Opens the link with any app that handles ACTION_VIEW. If none exists, the exception
            // is swallowed and the dialog stays open.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (err: ActivityNotFoundException) {
                //no app opens the link, e.g. none came from the portal
            }
        }

        dialog.setCanceledOnTouchOutside(false)

    }

    private fun changeLanguageRealtime(lang: String) {

        // Strings are resolved from a context wrapped with the chosen language, so labels change
        // without recreating the activity.
        val context = WrapperLanguage.wrap(this, lang)
        val resour = context.resources

        btnRegister.text = resour.getString(R.string.Register)
        btnLoginProgress.findViewById<TextView>(R.id.tvProgressbar).text = resour.getString(R.string.Login)
        txtusername.hint = resour.getString(R.string.Username)
        txtpwd.hint = resour.getString(R.string.Password)
        txtConCode.hint = resour.getString(R.string.Code)

        // Saving the choice lets attachBaseContext and showMessage use the same language later.
        myPreference.setLanguage(lang)

        // Only cn, en and tw change the flag alpha, dimming the selected flag to 0.5. For th, in
        // and fi the flag alphas stay as they were.
        when (lang) {
            "cn" -> {
                ivFlagCn.alpha = 0.5f
                ivFlagEn.alpha = 1f
                ivFlagTw.alpha = 1f
            }
            "en" -> {
                ivFlagCn.alpha = 1f
                ivFlagTw.alpha = 1f
                ivFlagEn.alpha = 0.5f
            }
            "tw" -> {
                ivFlagCn.alpha = 1f
                ivFlagTw.alpha = 0.5f
                ivFlagEn.alpha = 1f
            }
        }


    }

    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate. It wraps the base context in the saved language so resources
        // inflated by setContentView already use it.
        myPreference = MyPreference(newBase!!)
        var lang: String = myPreference.getLanguage()!!
        super.attachBaseContext(WrapperLanguage.wrap(newBase,lang))
    }

    private fun loadPublicIp() {
        // GET request that expects a JSON object with an "ip" field. The value is stored only in
        // preferences; onCreate reads it into pubIP from there.
        val url = GlobalVariable().ipUri    // fetch my public ip

        val que = Volley.newRequestQueue(this)

        // Request a JSON response from the provided URL.
        val postRequest = JsonObjectRequest(Request.Method.GET, url, null,
            Response.Listener<JSONObject> {
                    response ->

                //put ip to preference
                val pref = getPreferences(MODE_PRIVATE)

                val edit = pref.edit()

                // get throws if the response lacks "ip". Errors are only logged, leaving any
                // earlier stored IP in place.
                edit.putString("publicip", response.get("ip").toString())

                edit.apply()

            },
            Response.ErrorListener { err ->
                Log.d("888", err.message.toString())
            }
        )
        que.add(postRequest)
        // Add the request to the RequestQueue.
    }

    private fun login(username: String, password: String) {
        //check internet connected or not
        val cd = ConnectionDetector()
        if (cd.isConnected(this)) {
            // The empty-data message appears only when both fields are empty. If just one is
            // empty, the check moves on to the code comparison.
            if (username.isEmpty() && password.isEmpty()) {
                //check username and password is empty
                showMessage("3")
            } else if (txtConCode.text.toString() != rndCode) {
                //captcha does not match
                showMessage("-5")
            } else {
                //check login
                loginRequest(this, username, password)
            }
        } else {
            //no internet
            showMessage("1")
        }
    }

    /**
     * Maps a status code to a localized title and message, using the saved language rather than
     * the activity's resources. Codes with no branch get the generic text.
     */
    fun showMessage(code: String) {
        //change language set alert internet
        var lang: String = myPreference.getLanguage()!!
        val context = WrapperLanguage.wrap(this, lang)
        val resour = context.resources

        var strCancel = resour.getString(R.string.Cancel)

        when (code) {
            "0" -> {
                //login failed
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.Failed_to_Login),
                    strCancel
                )
            }
            "1" -> {
                //no internet connection
                alertDialog(
                    resour.getString(R.string.No_internet_connection),
                    resour.getString(R.string.Please_turn_on_your_internet),
                    strCancel
                )
            }
            "2" -> {
                //input again
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.Please_input_again),
                    strCancel
                )
            }
            "3" -> {
                //empty some data
                alertDialog(
                    resour.getString(R.string.Data_empty),
                    resour.getString(R.string.Please_input_your_data),
                    strCancel
                )
            }
            "-1" -> {
                //malformed username or password
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.Username_or_password_malformed_input),
                    strCancel
                )
            }
            "-2" -> {
                //username and password do not match
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.Username_and_password_not_match),
                    strCancel
                )
            }
            "-3" -> {
                //required data missing
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.Empty_some_data_requirement),
                    strCancel
                )
            }
            "-4" -> {
                //Please try again later
                alertDialog(
                    resour.getString(R.string.Please_waiting),
                    resour.getString(R.string.Loginmany),
                    strCancel
                )
            }
            "-5" -> {
                //Captcha is not match
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.Captcha_not_match),
                    strCancel
                )
            }
            "-22" -> {
                //your account is suspeded
                alertDialog(
                    resour.getString(R.string.Incorrect),
                    resour.getString(R.string.User_suspended),
                    strCancel
                )
            }

            else -> {
                //defualt msg
                alertDialog(
                    "Defualt!",
                    "Defualt",
                    strCancel
                )
            }

        }
        // A fresh code is drawn after every message, so the user has to type the new one before
        // retrying.
        generateCaptcha()
    }

    private fun alertDialog(
        title: String,
        msg: String,
        strCancel: String
    ) {
        // Shared builder for every message dialog: 700x600 px, with a transparent background. The
        // close, cancel and back actions all dismiss it, and cancel or back also puts immersive
        // mode back.
        val mDView = LayoutInflater.from(this@LoginActivity).inflate(R.layout.alert_dialog_internet, null)
        val builder = AlertDialog.Builder(this@LoginActivity)

        builder.setView(mDView)

        val dialog = builder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<TextView>(R.id.tvTitle).text = title
        mDView.findViewById<TextView>(R.id.tvContent).text = msg
        mDView.findViewById<Button>(R.id.btnCancel).text = strCancel

        mDView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            dialog.dismiss()
        }

        mDView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
            setFullScreen()
        }

        dialog.setOnCancelListener {
            setFullScreen()
        }

        // Opening any message dialog re-arms the login button, so the next click can start a new
        // attempt.
        countClick = 0
    }

    //override for disable back on frist page of androud
    override fun onBackPressed() {
        // super is not called, so back does nothing on this screen except put full screen back.
        setFullScreen()
    }

    //clear saved credentials
    fun clearPreferences(){
        val pref = getPreferences(MODE_PRIVATE)
        val edit = pref.edit()

        edit.putString("username", "")
        edit.putString("password", "")

        edit.apply()
    }

    //encrypt key
    fun encrypt(message: String, key: String): String{
        // The key must be Base64 text of an X.509 SubjectPublicKeyInfo structure. The cipher
        // output is Base64-encoded with DEFAULT flags, which wraps long output with line breaks.
        var pubKey = toPublickey(key)

        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)

        val encryptedBytes = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)

    }

    private fun toPublickey(key: String): PublicKey {
        val keyBytes = Base64.decode(key, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        var keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)

        return keyFactory.generatePublic(spec)
    }

    //login
    private fun loginRequest(
        context: Context,
        username: String,
        password: String
    ) {

        // The POST body carries the raw username and password plus web_id, pubIP with the source
        // suffix, and the source. A network error shows code "0", while server codes other than
        // "1" go to showMessage.
        val url = GlobalVariable().apiUri + "index.php?page=login_submitter"
        val que = Volley.newRequestQueue(context)
        val listener = Response.Listener<String> { response ->
            if (response != null) {
                //parse MineUserInfo
                val gson = Gson()
                val myjson: UserEntity.MineUserInfo = gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                
                val code = myjson.code

                if (code == "1") {
                    var gApp = GlobalVariable()
                    
                    //@ key 
                    var mysess = myjson.data.session_id
                    var userId = myjson.data.user_id

                    // @ preference
                    if (cheRmb.isChecked) {
                        savePreferences(username, password)
                    } else {
                        clearPreferences()
                    }
                    
                    // Seven fields joined with "**" in a fixed order: web id, username, password,
                    // IP, source, session id, user id. This text must stay within the 245-byte RSA
                    // limit.
                    var plainText = "${gApp.gweb_id}**$username**$password**$pubIP**${gApp.fromWhere}**$mysess**$userId"

                    try{
                        var retKey = encrypt(plainText, gApp.pubKey)

                        //@key replace value
                        val safeKey = retKey.replace("+", ".").replace("/", "_").replace("=", "-")

                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("userid",userId)
                        intent.putExtra("sessid",mysess)
                        intent.putExtra("keys",safeKey)
                        intent.putExtra("httpUri",httpUri)
                        intent.putExtra("newtab",newtab)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        countClick = 0
                        generateCaptcha()

                    }catch(err: Exception){
                        // On an encryption failure, the error is only logged. No dialog appears,
                        // and countClick keeps its value until a later click schedules the reset.
                        Log.d("888key", err.message.toString())
                    }

                } else {
                    showMessage(code)
                }
            }
        }
        val listener1 = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
            showMessage("0")
        }
        val postRequest1 = object: StringRequest(Request.Method.POST,url,listener, listener1){
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                var gApp = GlobalVariable()

                params["username"] = username
                params["password"] = password
                params["web_id"] = gApp.gweb_id
                params["IP"] = pubIP + " - " + gApp.fromWhere
                params["from"] = gApp.fromWhere
                return params    //return the parameters
            }
        }
        que.add(postRequest1)
        //send the request
    }

    //save preferance to login
    fun savePreferences(username : String, password : String) {
        val pref = getPreferences(MODE_PRIVATE)

        val edit = pref.edit()

        edit.putString("username", username)
        edit.putString("password", password)

        edit.apply()
    }

    //full screem and hide status bar
    private fun setFullScreen() {
        // Immersive sticky mode hides both the status and navigation bars. Swipes show them only
        // briefly, and callers re-apply it after taps, dialogs and back presses.
        this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    // hide status bar when start run app
    private fun hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Hides the status bar through the window flag from the start, before setFullScreen
        // applies the decor-view flags.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
}
