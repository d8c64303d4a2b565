/*
 * Runs the update panel in MainActivity against UpdateServer, which serves latest.json built from
 * one APK in target/host, and that APK. serve picks the APK. startAndOpen gives the installed
 * package its signer, launches the app, waits for the automatic check's button and taps it. @After
 * stops the app and then the server, which holds port 443.
 */
package fr.velnolix.whozeboss

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import fr.velnolix.whozeboss.stubs.UpdateServer
import fr.velnolix.whozeboss.stubs.installAppSigner
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update panel from MainActivity, against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Stays null in the test that starts with no server, hence the safe call in close.
     */
    private var server: UpdateServer? = null
    private val updates get() = File(context.cacheDir, "updates")

    @After
    fun close() {
        closeApp()
        server?.close()
    }

    private fun serve(apk: File) {
        server = UpdateServer(apk)
    }

    private fun release(name: String) = File(UpdateServer.HOST, name)

    // Starts the app, waits for its automatic check and opens the dialog.
    private fun startAndOpen(button: String) {
        // Done before launch, so this package's info already carries the app.crt signer when the
        // app starts.
        installAppSigner(context.packageManager, context.packageName)
        launchApp()
        rule.waitFor(button)
        rule.tap(button)
    }

    @Test
    fun automaticCheckOffersANewerRelease() {
        serve(release("newer.apk"))
        startAndOpen("Mise à jour disponible")
        listOf("Version 2.0 disponible", "Version 2.0 du serveur de test.", "Téléchargement : 0.0 Mo", "Télécharger et vérifier")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun checkOutcomesForTheInstalledVersionAndANewerApi() {
        // The test expects same.apk to count as the installed release and future.apk to need API
        // 99, with no download offered.
        serve(release("same.apk"))
        startAndOpen("Mises à jour · 1.0")
        rule.waitFor("Vous disposez de la dernière version publiée.")
        // apk is a var read on every request, so the next latest.json and download describe the
        // new file without restarting the server.
        server!!.apk = release("future.apk")
        rule.tap("Vérifier")
        rule.waitFor("Cette version nécessite Android API 99. Votre installation est conservée.")
        rule.onNodeWithText("Télécharger et vérifier").assertDoesNotExist()
    }

    @Test
    fun checkWithoutServerFailsThenVerifierChecksAgain() {
        // No server is listening yet, so the automatic check fails; Vérifier retries once serve
        // has started one.
        startAndOpen("Mises à jour · 1.0")
        rule.waitFor("Vérification impossible. Vérifiez votre connexion ou réessayez plus tard. L’application reste utilisable.")
        serve(release("newer.apk"))
        rule.tap("Vérifier")
        rule.waitFor("Version 2.0 disponible")
    }

    @Test
    fun downloadVerifiesTheApk() {
        serve(release("newer.apk"))
        startAndOpen("Mise à jour disponible")
        rule.tap("Télécharger et vérifier")
        rule.waitFor("APK vérifié. Vous pouvez ouvrir l’installation Android.")
        // The kept file must equal the served bytes exactly, and no partial download may remain.
        assertArrayEquals(release("newer.apk").readBytes(), File(updates, "update.apk").readBytes())
        assertFalse(File(updates, "download.part").exists())
    }

    @Test
    fun downloadRefusesChangedBytesAndAnotherSigner() {
        val changed = File.createTempFile("changed", ".apk").apply { deleteOnExit() }
        release("newer.apk").copyTo(changed, overwrite = true)
        serve(changed)
        startAndOpen("Mise à jour disponible")
        // Same size, one byte changed after the manifest announced its SHA-256.
        RandomAccessFile(changed, "rw").use { it.seek(100); val b = it.read(); it.seek(100); it.write(b xor 1) }
        rule.tap("Télécharger et vérifier")
        rule.waitFor("Téléchargement ou vérification impossible. Aucun installateur n’a été ouvert. Réessayez.")
        assertFalse(File(updates, "update.apk").exists())

        // latest.json is rebuilt from other.apk, so its hash and size match what is served. The
        // test still expects a refusal, with neither file left behind.
        server!!.apk = release("other.apk")
        rule.tap("Vérifier")
        rule.waitFor("Version 2.0 disponible")
        rule.tap("Télécharger et vérifier")
        rule.waitFor("Téléchargement ou vérification impossible")
        assertFalse(File(updates, "update.apk").exists() || File(updates, "download.part").exists())
    }

    private fun verifiedThenInstall(): Intent {
        serve(release("newer.apk"))
        startAndOpen("Mise à jour disponible")
        rule.tap("Télécharger et vérifier")
        rule.waitFor("APK vérifié")
        rule.tap("Installer")
        return shadowOf(context as Application).nextStartedActivity
    }

    @Test
    fun installOpensThisAppsUnknownSourcesSettingFirst() {
        val intent = verifiedThenInstall()
        // Without permission to install packages, Installer first opens this app's unknown-sources
        // setting, named by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:fr.velnolix.whozeboss", intent.dataString)
    }

    @Test
    fun installOnceAllowedHandsTheVerifiedFileToTheInstaller() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val intent = verifiedThenInstall()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Cutting the last two path segments leaves the provider authority, so only the serving
        // provider is checked, not the file path.
        assertEquals("content://fr.velnolix.whozeboss.updates", intent.dataString!!.substringBeforeLast("/").substringBeforeLast("/"))
        // Reading back through the content resolver checks that the URI resolves to the exact
        // verified bytes.
        val served = context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        assertArrayEquals(release("newer.apk").readBytes(), served)
    }
}
