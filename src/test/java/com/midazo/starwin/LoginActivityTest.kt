package com.midazo.starwin

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val saved get() = app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Before
    fun offline() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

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
        val a = start()
        idleFor(3)
        a.btnLoginProgress.performClick()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("No internet connection", d.findViewById<TextView>(R.id.tvTitle)!!.text)
        d.findViewById<Button>(R.id.btnCancel)!!.performClick()
        assertFalse(d.isShowing)
        a.btnRegister.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, i.component!!.className)
        assertEquals("203.0.113.38", i.getStringExtra("pubIP"))
    }
}
