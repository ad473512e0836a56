package com.midazo.starwin.adapter

import android.content.Context

//keeps the chosen language code
class MyPreference(context: Context) {

    private val pref = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    fun getLanguage(): String? = pref.getString("LoginCount", "en")

    fun setLanguage(lang: String) {
        pref.edit().putString("LoginCount", lang).apply()
    }
}
