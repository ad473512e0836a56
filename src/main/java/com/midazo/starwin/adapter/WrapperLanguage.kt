package com.midazo.starwin.adapter

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

//a context whose resources are in the given language: cn, en, tw, th, in or fi (Filipino)
object WrapperLanguage {

    fun wrap(context: Context, lang: String): Context {
        val locale = when (lang) {
            "cn" -> Locale.SIMPLIFIED_CHINESE
            "tw" -> Locale.TRADITIONAL_CHINESE
            "fi" -> Locale("fil")
            else -> Locale(lang)
        }
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
