package com.drarirel.app.data.api

import java.io.IOException

/** A backend answer with an HTTP code the request does not accept. */
open class ApiException(message: String, val code: Int) : IOException(message)

/** 401 with error=SESSION_REVOKED: another device signed in with this account. */
class SessionRevokedException(message: String, code: Int) : ApiException(message, code)
