package com.midazo.starwin

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import PortalStub
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val saved get() = app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private val stub = PortalStub(0, Path.of("stubs/portal.properties"))
    private val tabs = "https://portal.example/slots##https://portal.example/live"
    private val loopback = "0:0:0:0:0:0:0:1"

    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun <T> until(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            assertTrue("no reply in time", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun shownDialog() = until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    private fun text(d: android.app.Dialog, id: Int) = d.findViewById<TextView>(id)!!.text.toString()

    //started online, with the app info and the public IP read and the 3 s gone by
    private fun ready(): LoginActivity {
        val a = start()
        until { a.apiVersion.ifEmpty { null } }
        until { saved.getString("publicip", null) }
        idleFor(3)
        return a
    }

    @Before
    fun pointAtStub() {
        System.setProperty("starwin.api", "http://[::1]:${stub.port()}/")
        System.setProperty("starwin.ip", "http://[::1]:${stub.port()}/?format=json")
    }

    @After
    fun stopStub() = stub.stop()

    @Test
    fun opensFullScreenWithSavedCredentialsVersionAndCode() {
        saved.edit().putString("username", "ann").putString("password", "pw1").commit()
        val a = start()
        assertNotEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals("ann", a.txtusername.text.toString())
        assertEquals("pw1", a.txtpwd.text.toString())
        assertEquals("v1.0.2", a.tvVersion.text)
        assertEquals("Register", a.btnRegister.text)
        assertTrue(a.btnShowCode.text.matches(Regex("\\d{4}")))
    }

    @Test
    fun showCodeGivesNewCode() {
        val a = start()
        val first = a.btnShowCode.text.toString()
        for (n in 1..50) if (a.btnShowCode.text == first) a.btnShowCode.performClick()
        assertNotEquals(first, a.btnShowCode.text)
        assertTrue(a.btnShowCode.text.matches(Regex("\\d{4}")))
    }

    @Test
    fun eyeButtonShowsAndHidesPassword() {
        val a = start()
        a.show_pass_btn.performClick()
        assertEquals(144, a.txtpwd.inputType)
        a.show_pass_btn.performClick()
        assertEquals(129, a.txtpwd.inputType)
    }

    @Test
    fun hello99ClearsSavedCredentials() {
        saved.edit().putString("username", "ann").putString("password", "pw1").commit()
        start(Intent(app, LoginActivity::class.java).putExtra("hello", "99"))
        assertEquals("", saved.getString("username", null))
        assertEquals("", saved.getString("password", null))
    }

    @Test
    fun backKeepsTheScreen() {
        val a = start()
        a.onBackPressed()
        assertFalse(a.isFinishing)
    }

    @Test
    fun offlineLoginAlertsAndRegisterStartsWithFallbackIp() {
        offline()
        val a = start()
        idleFor(3)
        a.btnLoginProgress.performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("No internet connection", text(d, R.id.tvTitle))
        d.findViewById<Button>(R.id.btnCancel)!!.performClick()
        assertFalse(d.isShowing)
        a.btnRegister.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, i.component!!.className)
        assertEquals("203.0.113.38", i.getStringExtra("pubIP"))
    }

    @Test
    fun flagsRelabelTheScreenAndTheChoiceIsKept() {
        offline()
        val a = start()
        val labels = { listOf(a.btnRegister.text, a.tvProgressbar.text, a.txtusername.hint, a.txtpwd.hint, a.txtConCode.hint).joinToString("|") }
        for ((flag, words) in listOf(
            a.ivFlagCn to "注册|登录|用户名|密码|验证码",
            a.ivFlagTh to "ลงทะเบียน|เข้าสู่ระบบ|ชื่อผู้ใช้|รหัสผ่าน|รหัสยืนยัน",
            a.ivFlagId to "Daftar|Masuk|Nama pengguna|Kata sandi|Kode",
            a.ivFlagPh to "Magrehistro|Mag-login|Pangalan ng user|Password|Kodigo",
            a.ivFlagEn to "Register|Login|Username|Password|Code",
            a.ivFlagTw to "註冊|登入|使用者名稱|密碼|驗證碼")) {
            flag.performClick()
            assertEquals(words, labels())
        }
        assertEquals(0.5f, a.ivFlagTw.alpha)
        assertEquals(1f, a.ivFlagEn.alpha)
        val b = start()
        assertEquals("註冊", b.btnRegister.text)
        idleFor(3)
        b.btnLoginProgress.performClick()
        assertEquals("沒有網路連線", text(ShadowDialog.getLatestDialog(), R.id.tvTitle))
    }

    @Test
    fun appInfoAndPublicIpGoToRegistration() {
        val a = ready()
        a.btnRegister.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, i.component!!.className)
        assertEquals("https://portal.example/", i.getStringExtra("httpUri"))
        assertEquals(tabs, i.getStringExtra("newtab"))
        assertEquals(loopback, i.getStringExtra("pubIP"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun publicIpIsSavedAndLoginWaitsForIt() {
        val a = start()
        assertEquals(loopback, until { saved.getString("publicip", null) })
        until { a.apiVersion.ifEmpty { null } }
        a.btnLoginProgress.performClick()
        assertNull(ShadowDialog.getLatestDialog())
        idleFor(3)
        a.btnLoginProgress.performClick()
        assertEquals("Data empty", text(shownDialog(), R.id.tvTitle))
    }

    @Test
    fun loginStartsMainWithEncryptedKeys() {
        val a = ready()
        a.txtusername.setText("ann")
        a.txtpwd.setText("secret1")
        a.cheRmb.isChecked = true
        a.txtConCode.setText(a.rndCode)
        a.btnLoginProgress.performClick()
        val i = until { shadowOf(a).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals("1001", i.getStringExtra("userid"))
        assertTrue(i.getStringExtra("sessid")!!.matches(Regex("[0-9a-f]+")))
        val keys = i.getStringExtra("keys")!!
        assertFalse(keys.contains(Regex("[+/=]")))
        assertEquals(256, Base64.getMimeDecoder().decode(keys.replace('.', '+').replace('_', '/').replace('-', '=')).size)
        assertEquals("https://portal.example/", i.getStringExtra("httpUri"))
        assertEquals(tabs, i.getStringExtra("newtab"))
        assertEquals("ann", saved.getString("username", null))
        assertEquals("secret1", saved.getString("password", null))
        assertTrue(a.isFinishing)
    }

    @Test
    fun refusedLoginsShowTheirAlerts() {
        val a = ready()
        a.txtusername.setText("ann")
        for ((pwd, msg) in listOf("secret1" to R.string.Captcha_not_match, "wrong" to R.string.Username_and_password_not_match, "" to R.string.Empty_some_data_requirement)) {
            a.txtpwd.setText(pwd)
            a.btnLoginProgress.performClick()
            val d = shownDialog()
            assertEquals(a.getString(msg), text(d, R.id.tvContent))
            d.findViewById<Button>(R.id.btnCloseInternet)!!.performClick()
            a.txtConCode.setText(a.rndCode)
        }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun otherVersionOffersTheInstall() {
        stub.data.setProperty("app.starwin.android_version", "1.0.3#2026-12-01")
        val a = ready()
        a.btnLoginProgress.performClick()
        val d = shownDialog()
        d.findViewById<Button>(R.id.btnInstall)!!.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://portal.example/download/starwin-1.0.2.apk", i.dataString)
        d.findViewById<Button>(R.id.btnCloseInstall)!!.performClick()
        assertFalse(d.isShowing)
        stub.data.remove("app.starwin.android_version")
        shadowOf(app).checkActivities(true)
        val b = start()
        idleFor(3)
        b.btnLoginProgress.performClick()
        shownDialog().findViewById<Button>(R.id.btnInstall)!!.performClick()
    }

    @Test
    fun eachCodeHasItsAlert() {
        offline()
        val a = start()
        val alerts = mapOf(
            "0" to (R.string.Incorrect to R.string.Failed_to_Login),
            "1" to (R.string.No_internet_connection to R.string.Please_turn_on_your_internet),
            "2" to (R.string.Incorrect to R.string.Please_input_again),
            "3" to (R.string.Data_empty to R.string.Please_input_your_data),
            "-1" to (R.string.Incorrect to R.string.Username_or_password_malformed_input),
            "-2" to (R.string.Incorrect to R.string.Username_and_password_not_match),
            "-3" to (R.string.Incorrect to R.string.Empty_some_data_requirement),
            "-4" to (R.string.Please_waiting to R.string.Loginmany),
            "-5" to (R.string.Incorrect to R.string.Captcha_not_match),
            "-22" to (R.string.Incorrect to R.string.User_suspended))
        for ((code, strings) in alerts) {
            a.showMessage(code)
            val d = ShadowDialog.getLatestDialog()
            assertEquals(code, a.getString(strings.first) + a.getString(strings.second), text(d, R.id.tvTitle) + text(d, R.id.tvContent))
        }
        a.showMessage("9")
        assertEquals("Defualt!", text(ShadowDialog.getLatestDialog(), R.id.tvTitle))
    }

    @Test
    fun encryptIsReadByThePrivateKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val sealed = start().encrypt("starwin**ann", Base64.getEncoder().encodeToString(keys.public.encoded))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keys.private)
        assertEquals("starwin**ann", String(cipher.doFinal(Base64.getMimeDecoder().decode(sealed))))
    }
}
