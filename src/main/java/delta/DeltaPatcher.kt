package delta

import app.update.UpdateManifest
import app.update.UpdateSegment
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Block delta for the update APK. The manifest and the blob lie beside the full APK on the
 * update server; the manifest is named by the installed APK's fingerprint. The new APK is the
 * manifest's segments in order: kind 0 copies a range of the installed APK, kind 1 a range of
 * the blob.
 */
object DeltaPatcher {

    /** SHA-256 of the installed APK, lower-case hex. */
    @JvmStatic
    fun fingerprint(file: File): String = sha256(file)

    /** The manifest URL for the installed APK: "delta-FP.json" beside the full APK. */
    @JvmStatic
    fun manifestUrl(url: String, fingerprint: String): String? {
        val slash = url.lastIndexOf('/')
        if (slash < 0 || fingerprint.isEmpty()) return null
        return url.substring(0, slash + 1) + "delta-" + fingerprint + ".json"
    }

    /** The manifest, or null when the text is not one. */
    @JvmStatic
    fun parseManifest(text: String): UpdateManifest? = try {
        val json = JSONObject(text)
        val array = json.getJSONArray("segments")
        val segments = ArrayList<UpdateSegment>()
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            segments.add(UpdateSegment(entry.getInt("kind"), entry.getLong("offset"), entry.getLong("length")))
        }
        UpdateManifest(
            json.getString("to_sha256"), json.getLong("to_size"), json.getInt("to_version_code"),
            json.getString("blob"), json.getLong("blob_size"), json.getString("blob_sha256"), segments
        )
    } catch (e: Exception) {
        null
    }

    /** The blob's URL beside the full APK; null for a name that would lead elsewhere. */
    @JvmStatic
    fun blobUrl(url: String, blob: String): String? {
        val slash = url.lastIndexOf('/')
        if (slash < 0 || blob.isEmpty() || blob.contains('/') || blob.contains("..")) return null
        return url.substring(0, slash + 1) + blob
    }

    /**
     * Writes the new APK to out from base and patch by the manifest's segments. False (and out
     * deleted) when the blob or the result differs in size or SHA-256 from the manifest.
     */
    @JvmStatic
    fun applyPatch(base: File, patch: File, manifest: UpdateManifest, out: File): Boolean {
        if (patch.length() != manifest.blobSize || !sha256(patch).equals(manifest.blobSha256, ignoreCase = true)) {
            return false
        }
        RandomAccessFile(base, "r").use { baseIn ->
            RandomAccessFile(patch, "r").use { patchIn ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    for (segment in manifest.segments) {
                        segment as UpdateSegment
                        val source = when (segment.kind) {
                            0 -> baseIn
                            1 -> patchIn
                            else -> throw IllegalArgumentException("segment kind ${segment.kind}")
                        }
                        source.seek(segment.offset)
                        var left = segment.length
                        while (left > 0) {
                            val n = minOf(left, buffer.size.toLong()).toInt()
                            source.readFully(buffer, 0, n)
                            output.write(buffer, 0, n)
                            left -= n
                        }
                    }
                }
            }
        }
        if (out.length() != manifest.toSize || !sha256(out).equals(manifest.toSha256, ignoreCase = true)) {
            out.delete()
            return false
        }
        return true
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
