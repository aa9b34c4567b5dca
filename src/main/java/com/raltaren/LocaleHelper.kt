package com.raltaren

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

object LocaleHelper {

    // Makes lang the app's locale and returns a context configured with it
    fun setLocale(context: Context, lang: String): Context {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
