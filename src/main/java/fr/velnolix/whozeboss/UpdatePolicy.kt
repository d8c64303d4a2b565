package fr.velnolix.whozeboss

import java.net.URI

/** A release as the update server's latest.json announces it. */
data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val notes: String,
)

/** The rules a release must meet before it is offered or downloaded. */
object UpdatePolicy {
    // Only https from the update server itself.
    fun safeDownload(url: String): Boolean = try {
        val uri = URI(url)
        uri.scheme == "https" && uri.host.equals("updates.example", ignoreCase = true)
    } catch (_: Exception) {
        false
    }

    fun validHash(sha256: String): Boolean = Regex("[0-9a-fA-F]{64}").matches(sha256)

    // The download loop never accepts more than 100 MiB.
    fun validSize(bytes: Long): Boolean = bytes in 1..104857600L

    fun newer(installed: Long, candidate: Long): Boolean = candidate > installed
}
