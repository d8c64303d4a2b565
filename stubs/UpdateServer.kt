// Stand-in for the update server updates.example, which can't be had here. It serves over HTTPS,
// on this machine's port 443, /updates/latest.json built from the APK it is given, and that APK.
// The run points updates.example at 127.0.0.1 (-Djdk.net.hosts.file) and trusts its certificate
// (-Djavax.net.ssl.trustStore); build/android.sh makes both, and the APKs in target/host.
package fr.velnolix.whozeboss.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class UpdateServer(var apk: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "whozeboss".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(HOST, "tls.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Robolectric puts Conscrypt first; the JDK's server works with its TLS.
        server.httpsConfigurator = HttpsConfigurator(
            SSLContext.getInstance("TLS", "Conscrypt").apply { init(managers.keyManagers, null, null) }
        )
        server.createContext("/updates/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/updates/latest.json" -> latest().toByteArray()
                "/updates/${apk.name}" -> apk.readBytes()
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    // What the served APK says of itself, read by aapt, with its size and SHA-256.
    private fun latest(): String {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.reader().readText()
        fun field(name: String) = Regex("$name[=:]'([^']*)'").find(badging)!!.groupValues[1]
        val bytes = apk.readBytes()
        return JSONObject()
            .put("schema", 1)
            .put("applicationId", field("name"))
            .put("versionCode", field("versionCode").toLong())
            .put("versionName", field("versionName"))
            .put("minSdk", field("sdkVersion").toInt())
            .put("url", "https://updates.example/updates/${apk.name}")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("bytes", bytes.size)
            .put("notes", "Version ${field("versionName")} du serveur de test.")
            .toString()
    }

    override fun close() = server.stop(0)

    companion object {
        val HOST = File("target/host")
    }
}
