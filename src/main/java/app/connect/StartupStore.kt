package app.connect

import android.content.Context

/** Start-up bookkeeping; built by the DI graph and handed on. */
class StartupStore(context: Context)
