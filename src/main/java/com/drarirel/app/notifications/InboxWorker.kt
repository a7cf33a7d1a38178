/*
 * A WorkManager job that refreshes the subscription state through EntitlementManager, reached from
 * the application's component via an entry point.
 */
package com.drarirel.app.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.account.EntitlementManager
import dagger.hilt.android.EntryPointAccessors

/** Brings the account's news home in the background: the subscription state the backend reports. */
class InboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    interface WorkerEntryPoint {
        fun entitlementManager(): EntitlementManager
    }

    override suspend fun doWork(): Result {
        val entry = EntryPointAccessors.fromApplication(applicationContext, WorkerEntryPoint::class.java)
        // A false refresh asks WorkManager to run the job again later under its backoff policy.
        return if (entry.entitlementManager().refresh()) Result.success() else Result.retry()
    }
}
