/*
 * Drives MainActivity from the launcher intent and checks the stored configuration from outside
 * the app. Each test starts with launchApp, acts through the Compose rule, and the @After hook
 * closes every launched scenario. The first test restarts partway through the flow and then reads
 * the raw files. The second breaks the files folder before the first save. The third plants bytes
 * that LocalStore.read cannot decrypt.
 */
package fr.velnolix.whozeboss

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The encrypted configuration, from MainActivity: kept across starts, and its two failures. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    @Test
    fun restartRestoresPageAndFieldsFromAnEncryptedFile() {
        launchApp()
        rule.tap("VOIR LA DÉMO")
        repeat(4) { rule.tap("SUIVANT") }
        rule.tap("COMMENCER")
        rule.onNodeWithText("Nombre de personnes").performTextReplacement("2")
        rule.tap("CONFIGURER MON ESPACE")
        rule.tap("COMMENCER L’ESSAI")
        rule.onNodeWithText("Nom de l’entreprise").performTextInput("Plomberie Martin")
        rule.tap("CONTINUER")
        // Launching again closes the first scenario, so the page and fields shown next can only
        // come from what was written to disk.
        launchApp()
        rule.onNodeWithText("Votre métier").assertExists()
        rule.tap("Précédent")
        rule.onNodeWithText("Plomberie Martin").assertExists()
        rule.tap("Précédent")
        rule.onNodeWithText("pour 2 personne(s)", substring = true).assertExists()
        // ISO-8859-1 maps every byte to one char, so any file becomes a searchable string. The
        // assertion needs at least one file, and no file may hold the company name or the "people"
        // key in plain text.
        val disk = context.filesDir.walk().filter { it.isFile }.map { String(it.readBytes(), Charsets.ISO_8859_1) }.toList()
        assertFalse(disk.isEmpty() || disk.any { "Plomberie" in it || "people" in it })
    }

    @Test
    fun failedWriteKeepsThePageAndSaysSo() {
        launchApp()
        // The files folder becomes a plain file, where nothing can be written.
        val files = context.filesDir
        // With filesDir now a file, LocalStore.write cannot make its pending folder, so the save
        // behind the demo button fails. The welcome page stays on screen.
        files.deleteRecursively()
        files.writeText("")
        rule.tap("VOIR LA DÉMO")
        rule.onNodeWithText("Enregistrement impossible. Vos choix restent à l’écran ; réessayez.").assertExists()
        rule.onNodeWithText("Bienvenue, patron.").assertExists()
    }

    @Test
    fun unreadableFileBlocksEveryPageChangeAndStaysAsItWas() {
        // Written before launch, so the app's first read meets these five bytes, which are not a
        // valid encrypted file.
        val file = File(context.filesDir, "configuration.enc").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        launchApp()
        rule.onNodeWithText("La configuration locale est illisible", substring = true).assertExists()
        rule.onNodeWithText("VOIR LA DÉMO").assertIsNotEnabled()
        rule.onNodeWithText("CRÉER MON COMPTE GRATUIT").assertIsNotEnabled()
        // Both buttons disabled and the bytes unchanged show that the app neither moved on nor
        // overwrote the file.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), file.readBytes())
    }
}
