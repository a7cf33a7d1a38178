package com.drarirel.app

import org.junit.rules.ExternalResource
import standin.backend.ApiBackend

/**
 * Runs the backend stand-in on loopback for one test and points the app's API at it. [paid] makes
 * every account paid — only tests may do that.
 */
class BackendRule(private val paid: Boolean = false) : ExternalResource() {
    lateinit var backend: ApiBackend
    lateinit var url: String

    override fun before() {
        backend = if (paid) object : ApiBackend() {
            override fun isPaid(accessToken: String): Boolean = true
        } else ApiBackend()
        url = backend.start()
        System.setProperty("drarirel.api.base", url)
        System.setProperty("drarirel.api.hosts", url)
    }

    override fun after() {
        backend.stop()
    }
}
