package app.keepalive

import android.content.Context

/** Where the keepalive work is scheduled from: the application context and the job id it uses. */
class KeepaliveScheduler(val context: Context, val jobId: Int)
