package com.drarirel.app

import android.app.Application
import androidx.work.Configuration
import app.di.AppComponent
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The application: it owns the singleton component, which EntryPointAccessors reaches through
 * generatedComponent(), and it initializes WorkManager on first use.
 */
class DrariRelApp : Application(), GeneratedComponentManager<Any>, Configuration.Provider {
    val component: AppComponent by lazy { AppComponent(ApplicationContextModule(this)) }

    override fun generatedComponent(): Any = component

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        component.injectDrariRelApp(this)
    }
}
