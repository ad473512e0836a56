package com.midazo.starwin.adapter

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

//a context whose resources are in the given language
object WrapperLanguage {

    fun wrap(context: Context, lang: String): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(lang))
        return context.createConfigurationContext(config)
    }
}
