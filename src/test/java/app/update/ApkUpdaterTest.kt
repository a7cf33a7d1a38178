/*
 * Builds real APKs with aapt, signs them with the JDK's JarSigner and serves them from a temporary
 * folder through ApiBackend. ApkUpdater is then run through a full download, refusal of a stale
 * version or a foreign signature, reuse of a cached file, delta patching with its fallback, and
 * exhausted retries. The installed package's signature is set to the trusted key's certificate, so
 * only APKs signed with trusted match. Results are read from the updater's state flow. Delta
 * outcomes show up as backend events, which awaitEvent polls for. The last test runs the same flow
 * through MainActivity's update banner in Compose.
 */
package app.update

import android.app.Application
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import app.addressbook.AddressBookStore
import app.api.AddressBookAccess
import app.api.SessionRevokedSignal
import app.api.SomonApiClient
import app.account.EntitlementCache
import app.connect.AuthStore
import app.connect.RemoteConfigStore
import app.identity.DeviceFingerprintProvider
import app.release.ReleaseInfo
import app.vpn.VpnConnectionManager
import com.drarirel.app.MainActivity
import jdk.security.jarsigner.JarSigner
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.backend.ApiBackend
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var served: File
    private lateinit var backend: ApiBackend
    private lateinit var apiBase: String
    private lateinit var apiClient: SomonApiClient
    private lateinit var updater: ApkUpdater
    /**
     * The path where the updater keeps the downloaded APK in this test's cache directory.
     */
    private val cached get() = File(context.cacheDir, "updates/example-update.apk")

    @Before
    fun setUp() {
        served = tmp.newFolder("served")
        // The backend reads its data file and serves files from the served folder.
        backend = ApiBackend(File("stubs/standin/backend/data.json"), served)
        apiBase = backend.start()
        // The full-APK address the updater downloads from.
        System.setProperty("drarirel.update.apk", "$apiBase/files/app.apk")
        // Makes the trusted certificate the app's own signature, which downloads are compared
        // against.
        @Suppress("DEPRECATION")
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(trusted.certificate.encoded))
        val authStore = AuthStore(context)
        // A client built directly, with this backend as its only URL.
        apiClient = SomonApiClient(
            listOf(apiBase), OkHttpClient(), EntitlementCache(context), DeviceFingerprintProvider(context, authStore),
            SessionRevokedSignal(), AddressBookAccess(3, AddressBookStore(context, RemoteConfigStore(context)))
        )
        updater = ApkUpdater(context, apiClient, authStore)
    }

    @After
    fun tearDown() {
        backend.stop()
        System.clearProperty("drarirel.update.apk")
    }

    @Test
    fun newerReleaseIsDownloadedVerifiedAndOfferedForInstall() = runBlocking {
        // 108 is accepted while 107 is refused as stale, so 108 passes the version check and 107
        // does not.
        apk(108, trusted).copyTo(File(served, "app.apk"))
        // The release record from update/latest supplies the URL, version code and minimum that
        // drive the check.
        val release = apiClient.requestOk("update/latest", { it.get() }) {
            ReleaseInfo.fromJson(SomonApiClient.readJsonBody(it))
        }

        updater.checkForUpdate(release.downloadUrl, release.versionCode, release.minSupported)

        val ready = updater.state.value as ReadyToInstall
        assertEquals(cached, ready.file)
        assertArrayEquals(File(served, "app.apk").readBytes(), ready.file.readBytes())
        // No delta manifest exists in served, so the backend must record a delta miss.
        awaitEvent("update/delta/miss")
    }

    // One case per test: Robolectric caches a parsed APK by its path for the whole JVM, and each
    // test has its own cache directory.
    @Test
    fun staleDownloadIsRefusedAndDeleted() = runBlocking {
        apk(107, trusted).copyTo(File(served, "app.apk"))
        // No URL is passed, so the download comes from the drarirel.update.apk address set in
        // setUp.
        updater.checkForUpdate(null, 0, 0)
        assertEquals(Failed("stale server file"), updater.state.value)
        // A refused file is removed from the cache.
        assertFalse(cached.exists())
    }

    @Test
    fun wronglySignedDownloadIsRefusedAndDeleted() = runBlocking {
        apk(108, stranger).copyTo(File(served, "app.apk"))
        updater.checkForUpdate(null, 0, 0)
        assertEquals(Failed("signature mismatch"), updater.state.value)
        assertFalse(cached.exists())
    }

    @Test
    fun freshCachedApkIsReusedWithoutDownload() = runBlocking {
        cached.parentFile!!.mkdirs()
        // A 109 APK already at the cache path matches the requested 109 and is offered as is;
        // nothing is served.
        apk(109, trusted).copyTo(cached)

        updater.checkForUpdate(null, 109, 0)

        assertEquals(cached, (updater.state.value as ReadyToInstall).file)
        assertTrue(cached.exists())
    }

    @Test
    fun deltaIsAppliedAndBadDeltaFallsBackToFullDownload() = runBlocking {
        // The installed APK is the delta base. It is packed into the target uncompressed as an
        // asset, so its bytes appear in the target verbatim.
        val base = File(context.applicationInfo.sourceDir)
        val target = apk(108, trusted, asset = base).readBytes()
        val at = indexOf(target, base.readBytes())
        // The blob is the target with the base bytes cut out. E.g. a 1000-byte target holding a
        // 300-byte base at 200 gives a 700-byte blob: target bytes 0..200 followed by 500..1000.
        val blob = target.copyOfRange(0, at) + target.copyOfRange(at + base.length().toInt(), target.size)
        File(served, "d.bin").writeBytes(blob)
        // The manifest is named after the base's SHA-256 in lowercase hex.
        val manifest = File(served, "delta-${sha256(base.readBytes())}.json")
        // The segments rebuild the target. Kind 1 segments copy from the blob and the kind 0
        // segment copies the whole base: first at bytes of the blob, then the base, then the blob
        // from at to its end.
        val segments = JSONArray()
            .put(segment(1, 0, at.toLong()))
            .put(segment(0, 0, base.length()))
            .put(segment(1, at.toLong(), (blob.size - at).toLong()))
        // Only to_sha256 differs between the two runs.
        fun writeManifest(toSha256: String) = manifest.writeText(
            JSONObject().put("to_sha256", toSha256).put("to_size", target.size).put("to_version_code", 108)
                .put("blob", "d.bin").put("blob_size", blob.size).put("blob_sha256", sha256(blob))
                .put("segments", segments).toString()
        )

        writeManifest(sha256(target))
        updater.checkForUpdate(null, 108, 0)
        assertArrayEquals(target, (updater.state.value as ReadyToInstall).file.readBytes())
        awaitEvent("update/delta/applied")

        // A result whose hash differs from the manifest's is dropped for the full APK.
        cached.delete()
        writeManifest(sha256(blob))
        // A valid full APK is served for the fallback.
        val full = apk(108, trusted).copyTo(File(served, "app.apk"))
        updater.checkForUpdate(null, 108, 0)
        assertArrayEquals(full.readBytes(), (updater.state.value as ReadyToInstall).file.readBytes())
        awaitEvent("update/delta/bad")
        // The delta blob file is gone after the bad result.
        assertFalse(File(context.cacheDir, "updates/delta.bin").exists())
    }

    @Test
    fun downloadFailsAfterTwoAttempts() = runBlocking {
        // Nothing is served, so every download attempt gets an error.
        updater.checkForUpdate(null, 0, 0)

        assertTrue(updater.state.value is Failed)
        val attempts = ShadowLog.getLogsForTag("ApkUpdater").map { it.msg }.filter { it.startsWith("download attempt") }
        // Exactly two attempts are logged; each message is cut at its first colon before
        // comparing, so the error details after it don't matter.
        assertEquals(listOf("download attempt 1 failed", "download attempt 2 failed"), attempts.map { it.substringBefore(':') })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun bannerShowsAFailedDownloadRetriesItAndOpensTheInstallPermission() {
        // The activity builds its own client from the app component, so these properties point it
        // at this backend.
        System.setProperty("drarirel.api.base", apiBase)
        System.setProperty("drarirel.api.hosts", apiBase)
        runAndroidComposeUiTest<MainActivity> {
            waitUntilAtLeastOneExists(hasText("Скачать"), 5_000)
            onNodeWithText("Скачать").performScrollTo().performClick()
            // Nothing is served yet, so the download fails and the banner shows the HTTP 404 with
            // the full URL.
            waitUntilAtLeastOneExists(hasText("Не удалось скачать обновление: HTTP 404 for $apiBase/files/app.apk"), 5_000)

            apk(108, trusted).copyTo(File(served, "app.apk"))
            onNodeWithText("Скачать").performScrollTo().performClick()
            // Once a valid APK is served, the same button retries, and the updater reaches
            // ReadyToInstall.
            waitUntil(timeoutMillis = 5_000) { activity!!.apkUpdater.state.value is ReadyToInstall }
            onNodeWithText("Установить").performScrollTo().performClick()
            onNodeWithText("Открыть настройки").performScrollTo().performClick()
            val settings = shadowOf(context).nextStartedActivity
            // Install leads to a permission prompt, whose button opens the unknown-sources
            // settings for this package.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${context.packageName}", settings.action to settings.dataString)
            // The prompt is gone once the settings screen has been opened.
            onNodeWithText("Открыть настройки").assertDoesNotExist()
            // The screen's connection manager would go on healing the shared VPN state in later tests.
            (activity!!.component.vpnConnectionManagerProvider.get() as VpnConnectionManager).scope.cancel()
        }
    }

    /**
     * Polls every 20 ms for up to 3 s, because the event may reach the backend after
     * checkForUpdate returns.
     */
    private fun awaitEvent(event: String) {
        val deadline = System.currentTimeMillis() + 3_000
        while (event !in backend.events() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue("event $event in ${backend.events()}", event in backend.events())
    }

    private fun segment(kind: Int, offset: Long, length: Long) =
        JSONObject().put("kind", kind).put("offset", offset).put("length", length)

    /** A real APK: aapt (as the build uses) packs the manifest, JarSigner signs it with v1. */
    private fun apk(versionCode: Int, key: KeyStore.PrivateKeyEntry, asset: File? = null): File {
        val dir = tmp.newFolder()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.drarirel.app"
              |  android:versionCode="$versionCode" android:versionName="1.0.$versionCode"><application/></manifest>""".trimMargin()
        )
        // Compiles the manifest against framework resources at a fixed system path; aapt must be
        // on PATH.
        val command = mutableListOf("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/unsigned.apk")
        if (asset != null) {
            asset.copyTo(File(dir, "assets/base.bin"))
            // -0 bin keeps .bin files uncompressed, so the asset's bytes survive unchanged for the
            // delta test.
            command += listOf("-0", "bin", "-A", "$dir/assets")
        }
        run(command)
        val signed = File(dir, "signed.apk")
        // JarSigner writes a v1-signed copy of the unsigned zip to signed.apk.
        ZipFile(File(dir, "unsigned.apk")).use { zip ->
            signed.outputStream().use { JarSigner.Builder(key).build().sign(zip, it) }
        }
        return signed
    }

    private companion object {
        /**
         * Each key is generated once per JVM, on first use.
         */
        val trusted by lazy { key("trusted") }
        val stranger by lazy { key("stranger") }

        fun key(name: String): KeyStore.PrivateKeyEntry {
            // Only the unique temporary path is kept; keytool creates the keystore file itself.
            val file = File.createTempFile(name, ".p12").apply { delete() }
            val password = "password".toCharArray()
            // Generates an EC 256-bit key pair into a PKCS12 store, which is loaded back and then
            // deleted.
            run(listOf(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.path,
                "-storetype", "PKCS12", "-storepass", "password", "-alias", name, "-keyalg", "EC", "-keysize", "256",
                "-dname", "CN=$name", "-validity", "3650"))
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            file.delete()
            return store.getEntry(name, KeyStore.PasswordProtection(password)) as KeyStore.PrivateKeyEntry
        }

        fun run(command: List<String>) {
            // Stderr is merged into the output, so a failing command's message carries everything
            // it printed.
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "$command: $output" }
        }

        /**
         * Lowercase hex, two digits per byte.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Returns the first index where needle matches in full, e.g. needle 3,4 in haystack
         * 1,2,3,4 gives 2, and throws when there is no match.
         */
        fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
            outer@ for (i in 0..haystack.size - needle.size) {
                for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
                return i
            }
            error("base not stored verbatim in the target APK")
        }
    }
}
