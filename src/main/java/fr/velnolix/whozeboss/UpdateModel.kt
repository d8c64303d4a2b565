/*
 * Checks a remote JSON manifest for a newer build of the running app, then downloads and verifies
 * the announced APK before offering it for installation. check() fetches and validates the
 * manifest on the IO dispatcher and stores a usable candidate in release; download() takes that
 * release, streams the file into the cache directory and runs validateApk before renaming it and
 * publishing it in ready. Both share the busy flag, so only one of them runs at a time, and
 * download() does nothing until check() has set release. The UI reads Compose state with private
 * setters, which is written back on viewModelScope after the IO work ends.
 */
package fr.velnolix.whozeboss

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import org.json.JSONObject

class UpdateModel(app: Application) : AndroidViewModel(app) {
    var message by mutableStateOf("Vérification disponible")
        private set
    var busy by mutableStateOf(false)
        private set
    var release by mutableStateOf<UpdateRelease?>(null)
        private set
    /**
     * Set only after validateApk passes, and then it points at cache/updates/update.apk.
     */
    var ready by mutableStateOf<File?>(null)
        private set
    /**
     * Becomes true once the first check ends, whether it succeeded or failed.
     */
    var checked by mutableStateOf(false)
        private set

    private val context get() = getApplication<Application>()

    @Suppress("DEPRECATION")
    private fun installedCode(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // API 28 and later expose the full long version code; older devices only have the int
        // versionCode, which is widened here.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * Falls back to "?" when the package has no versionName.
     */
    fun installedName(): String = context.packageManager
        .getPackageInfo(context.packageName, 0).versionName ?: "?"

    /**
     * With redirects off, any 3xx reply fails the later responseCode == 200 checks instead of
     * being followed. Identity encoding keeps the body uncompressed, so the Content-Length
     * compared in download() counts raw file bytes.
     */
    private fun connection(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 20000
        instanceFollowRedirects = false
        setRequestProperty("Accept-Encoding", "identity")
        setRequestProperty("Cache-Control", "no-cache")
    }

    fun check() {
        // Clearing release and ready before starting means a failed check leaves nothing to
        // download or install.
        if (busy) return
        busy = true
        release = null
        ready = null
        message = "Recherche d’une mise à jour…"
        viewModelScope.launch {
            try {
                val found = withContext(Dispatchers.IO) {
                    val connection = connection("https://updates.example/updates/latest.json")
                    try {
                        // A failed require throws IllegalArgumentException, which the outer catch
                        // turns into the generic failure message.
                        require(connection.responseCode == 200) { "Serveur indisponible" }
                        // The manifest is read with a hard cap of 32 KiB
                        val body = connection.inputStream.use { stream ->
                            val out = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            while (true) {
                                val count = stream.read(buffer)
                                if (count < 0) break
                                // The cap is tested before writing, so reading stops as soon as
                                // the total would pass 32768. For example, 30000 bytes already
                                // buffered plus a 4096-byte chunk fails.
                                require(out.size() + count <= 32768)
                                out.write(buffer, 0, count)
                            }
                            out.toByteArray()
                        }
                        require(body.size <= 32768)
                        val root = JSONObject(String(body, Charsets.UTF_8))
                        // The manifest must declare schema 1 and name this exact package. A
                        // missing key makes getInt or getString throw JSONException, which ends in
                        // the same failure path.
                        require(root.getInt("schema") == 1 && root.getString("applicationId") == context.packageName)
                        UpdateRelease(
                            versionCode = root.getLong("versionCode"),
                            versionName = root.getString("versionName"),
                            minSdk = root.getInt("minSdk"),
                            url = root.getString("url"),
                            sha256 = root.getString("sha256"),
                            bytes = root.getLong("bytes"),
                            notes = root.optString("notes").take(3000),
                        ).also {
                            require(it.versionCode > 0 && it.versionName.length in 1..80 && it.minSdk >= 26)
                            // UpdatePolicy judges the URL, hash and size; any false result aborts
                            // the check.
                            require(UpdatePolicy.safeDownload(it.url) && UpdatePolicy.validHash(it.sha256) && UpdatePolicy.validSize(it.bytes))
                        }
                    } finally {
                        // Runs on success and on every exception, so the connection is released
                        // either way.
                        connection.disconnect()
                    }
                }
                // A release that needs a newer API is reported but not stored, so download() stays
                // a no-op.
                if (found.minSdk > Build.VERSION.SDK_INT) {
                    message = "Cette version nécessite Android API ${found.minSdk}. Votre installation est conservée."
                } else if (UpdatePolicy.newer(installedCode(), found.versionCode)) {
                    release = found
                    message = "Version ${found.versionName} disponible"
                } else {
                    message = "Vous disposez de la dernière version publiée."
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // the failure message. The finally block still clears busy.
                throw cancelled
            } catch (_: Exception) {
                message = "Vérification impossible. Vérifiez votre connexion ou réessayez plus tard. L’application reste utilisable."
            } finally {
                busy = false
                checked = true
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun validateApk(file: File, expected: UpdateRelease) {
        // The size check is cheap and rejects a wrong file before any hashing.
        require(file.length() == expected.bytes)
        val actual = FileInputStream(file).use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            // The sequence ends when read returns -1, because takeIf then yields null. Each digest
            // byte becomes two lowercase hex digits, 64 characters in all.
            generateSequence { stream.read(buffer).takeIf { it >= 0 } }
                .forEach { count -> digest.update(buffer, 0, count) }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        // Compared ignoring case, so a manifest hash written in uppercase still matches.
        require(actual.equals(expected.sha256, ignoreCase = true)) { "Empreinte incorrecte" }
        val manager = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val candidate = manager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("APK invalide")
        val installed = manager.getPackageInfo(context.packageName, flags)
        require(candidate.packageName == context.packageName)
        val candidateCode = if (Build.VERSION.SDK_INT >= 28) candidate.longVersionCode else candidate.versionCode.toLong()
        // The archive must carry exactly the announced version code and still be newer than the
        // installed one.
        require(candidateCode == expected.versionCode && UpdatePolicy.newer(installedCode(), candidateCode))
        require(candidate.applicationInfo?.minSdkVersion == expected.minSdk)
        val candidateSigners = if (Build.VERSION.SDK_INT >= 28) candidate.signingInfo?.apkContentsSigners else candidate.signatures
        val installedSigners = if (Build.VERSION.SDK_INT >= 28) installed.signingInfo?.apkContentsSigners else installed.signatures
        // Both signer lists must be non-empty and equal as sets of certificate strings, so their
        // order and any duplicates do not matter.
        require(!candidateSigners.isNullOrEmpty() && !installedSigners.isNullOrEmpty() &&
            candidateSigners.map { it.toCharsString() }.toSet() ==
            installedSigners.map { it.toCharsString() }.toSet()) { "Signature différente" }
    }

    fun download() {
        // Requires a release found by an earlier check().
        val target = release ?: return
        if (busy) return
        busy = true
        ready = null
        message = "Téléchargement de ${target.versionName}…"
        viewModelScope.launch {
            try {
                val verified = withContext(Dispatchers.IO) {
                    val directory = File(context.cacheDir, "updates").apply { mkdirs() }
                    val partial = File(directory, "download.part")
                    val final = File(directory, "update.apk")
                    // Removing the previous APK first means a failed attempt leaves no stale file
                    // behind.
                    final.delete()
                    try {
                        val connection = connection(target.url)
                        try {
                            require(connection.responseCode == 200)
                            // -1 means the server announced no length; any announced length must
                            // equal the manifest's bytes.
                            require(connection.contentLengthLong == -1L || connection.contentLengthLong == target.bytes)
                            connection.inputStream.use { input ->
                                partial.outputStream().use { output ->
                                    val buffer = ByteArray(65536)
                                    var total = 0L
                                    while (true) {
                                        // Lets cancellation stop the loop between reads. The
                                        // CancellationException reaches the catch below, which
                                        // deletes the partial file.
                                        ensureActive()
                                        val count = input.read(buffer)
                                        if (count < 0) break
                                        total += count
                                        // Never accept more than announced nor more than 100 MiB
                                        require(total <= target.bytes && total <= 104857600L)
                                        output.write(buffer, 0, count)
                                    }
                                }
                            }
                        } finally {
                            connection.disconnect()
                        }
                        // Verification runs on the partial file, so update.apk only exists after
                        // every check has passed.
                        validateApk(partial, target)
                        check(partial.renameTo(final))
                    } catch (error: Throwable) {
                        partial.delete()
                        throw error
                    }
                    partial.delete()
                    final
                }
                // Assigned back on viewModelScope once the IO block has returned the verified
                // file.
                ready = verified
                message = "APK vérifié. Vous pouvez ouvrir l’installation Android."
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                message = "Téléchargement ou vérification impossible. Aucun installateur n’a été ouvert. Réessayez."
            } finally {
                busy = false
            }
        }
    }
}
