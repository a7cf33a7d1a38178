package com.drarirel.app.vkturn

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Joins the captcha screen and the VK TURN attempt waiting for its answer (the solved token, or a failure). */
object CaptchaBridge {
    /** The captcha screen while it is open. */
    @Volatile
    var captchaActivity: Activity? = null

    private val _result = MutableStateFlow<Result<String>?>(null)
    val result: StateFlow<Result<String>?> = _result.asStateFlow()

    fun deliverResult(result: Result<String>) {
        _result.value = result
    }
}
