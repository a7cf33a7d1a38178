package app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.util.Log
import app.api.SomonApiClient
import app.connect.AuthStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.jar.JarFile

/**
 * Fetches, checks and offers the app's own update APK. Java code reads its fields directly, so
 * they are plain JVM fields.
 */
class ApkUpdater(
    @JvmField val context: Context,
    private val apiClient: SomonApiClient,
    @Suppress("UNUSED_PARAMETER") authStore: AuthStore
) {
    // Its own client: the shared one is not handed in, and the API client's 10 s call timeout
    // would cut an APK download short.
    @JvmField
    val httpClient = OkHttpClient()

    /** Null until a check has run. */
    @JvmField
    val state = MutableStateFlow<UpdateState?>(null)

    /** PermissionPrompt while the install-permission prompt is to be shown. */
    @JvmField
    val promptState = MutableStateFlow<PermissionPrompt?>(null)

    /** An install intent to start once the activity is back (after the permission screen). */
    @JvmField
    var pendingInstallIntent: Intent? = null

    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Gets an APK newer than the installed build: a fresh cached one, else one rebuilt from a
     * delta, else the full download. The state ends as ReadyToInstall or Failed.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun checkForUpdate(url: String?, releaseVersionCode: Int, minSupported: Int) {
        // A missing URL falls back to the fixed address, as ActionRunner's does.
        val apkUrl = url?.takeIf { it.isNotBlank() }
            ?: System.getProperty("drarirel.update.apk", "https://updates.example/download/app.apk")
        try {
            val cached = withContext(Dispatchers.IO, ReuseCachedApk(this, releaseVersionCode, minSupported, null) as suspend CoroutineScope.() -> File?)
            if (cached != null) {
                state.value = ReadyToInstall(cached)
                return
            }
            state.value = Downloading(0)
            val file = withContext(Dispatchers.IO, TryDeltaUpdate(this, apkUrl, releaseVersionCode, null) as suspend CoroutineScope.() -> File?)
                ?: withContext(Dispatchers.IO, DownloadFullApk(this, apkUrl, null) as suspend CoroutineScope.() -> File)
            val reason = withContext(Dispatchers.IO, VerifyDownloadedApk(this, file, releaseVersionCode, null) as suspend CoroutineScope.() -> String?)
            state.value = if (reason == null) ReadyToInstall(file) else Failed(reason)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "update failed: ${e.message}")
            state.value = Failed(e.message ?: e.toString())
        }
    }

    /** Writes the body at url to file, publishing Downloading(percent) as it arrives. */
    fun download(file: File, url: String) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body ?: throw IOException("empty body for $url")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0) state.value = Downloading((done * 100 / total).toInt())
                    }
                }
            }
        }
    }

    /** The version code in the APK's manifest, or null when the file is no readable APK. */
    @Suppress("DEPRECATION")
    fun apkVersionCode(file: File): Int? =
        context.packageManager.getPackageArchiveInfo(file.path, 0)?.versionCode

    /**
     * True when the APK is signed by exactly the installed app's signers. Where the platform reads
     * no signers from the file (under Robolectric it verifies no scheme), the APK's v1 (JAR)
     * signature is read and verified with java.util.jar instead.
     */
    @Suppress("DEPRECATION")
    fun hasTrustedSignature(file: File): Boolean {
        val pm = context.packageManager
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        if (installed.isNullOrEmpty()) return false
        val signers = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)?.signatures
            ?: jarSigners(file)
        return signers != null && signers.toSet() == installed.toSet()
    }

    // The signers of every entry outside META-INF, or null when an entry is unsigned or signed by
    // others. Reading an entry through a verifying JarFile throws when its content was altered.
    private fun jarSigners(file: File): Array<Signature>? = try {
        JarFile(file, true).use { jar ->
            var signers: Set<Signature>? = null
            for (entry in jar.entries()) {
                if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
                jar.getInputStream(entry).use { it.readBytes() }
                val entrySigners = entry.codeSigners
                    ?.map { Signature(it.signerCertPath.certificates[0].encoded) }?.toSet() ?: return null
                if (signers != null && signers != entrySigners) return null
                signers = entrySigners
            }
            signers?.toTypedArray()
        }
    } catch (e: Exception) {
        null
    }

    /** Sends an update event, e.g. "/delta/applied", to the API as site event "update/delta/applied". */
    fun report(path: String) {
        reportScope.launch {
            runCatching { apiClient.reportSiteEvent("update$path") }
                .onFailure { Log.w(TAG, "update report $path failed: ${it.message}") }
        }
    }

    fun openUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private companion object {
        const val TAG = "ApkUpdater"
    }
}
