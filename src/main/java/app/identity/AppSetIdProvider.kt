package app.identity

import android.content.Context

/** The app-set id source of the account screens; built by the DI graph and handed on. */
class AppSetIdProvider(context: Context)
