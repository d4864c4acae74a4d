/*
 * Runs the one-time startup chain. initialize sets up crash reporting first, then the web view,
 * analytics, modules, the ad-id fetch, install data and anti-cheat detectors, behind a flag.
 * attach adds the runtime start and a few follow-up initialisations.
 */
package app.core

import android.content.Context
import app.install.AdIdFetcher
import app.install.InstallDataManager
import app.jsbridge.AppWebView
import app.security.AntiCheatChecker
import codec.AppContext
import report.AppReporter
import report.CrashReporter

object AppInitiator {
    const val TAG = "AppInitiator"
    private var initStarted = false
    private var appAttached = false

    fun startRuntime() {
        if (initStarted) return
        initStarted = true
        val context = AppContext.getContext()
        AppReporter.checkInitAdjustAnalytics(context)
    }

    fun initialize(app: Context) {
        AppContext.setContext(app)
        // The context is stored before the guard, so every call refreshes it even though the rest
        // runs only once.
        if (appAttached) return
        appAttached = true
        CrashReporter.initCrashReport(app, false)
        AppWebView.initialize()
        AppReporter.initialize(app)
        ModuleRegistry.initAll(app)
        AdIdFetcher.fetchAsync()
        InstallDataManager.loadInstallData(app)
        AntiCheatChecker.init(app)
    }

    fun attach(context: Context) {
        AppContext.setContext(context)
        val appContext = context.applicationContext
        initialize(appContext)
        // startRuntime does its analytics check only on the first call, and the initAll below does
        // nothing once the registry flag is set.
        startRuntime()
        AppWebView.initOnce()
        AppReporter.checkInitAdjustAnalytics(context.applicationContext)
        ModuleRegistry.initAll(context.applicationContext)
    }
}
