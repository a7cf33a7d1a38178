package app.storage

import android.content.SharedPreferences

/** One preferences file, handed to the stores that share it. */
class PrefsHolder(@JvmField val preferences: SharedPreferences)
