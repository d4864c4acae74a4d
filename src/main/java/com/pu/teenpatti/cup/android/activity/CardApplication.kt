/*
 * Forwards the application's lifecycle to AppInitializer, each time after the framework's own
 * step.
 */
package com.pu.teenpatti.cup.android.activity

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import app.core.AppInitializer

/**
 * The application named in the manifest; each step is handed to AppInitializer.
 */
open class CardApplication : Application() {

    override fun attachBaseContext(base: Context) {
        // The super call comes first so this application already wraps base when AppInitializer
        // receives it.
        super.attachBaseContext(base)
        AppInitializer.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        AppInitializer.onAppCreate(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppInitializer.onConfigChanged(this, newConfig)
    }
}
