// security-crypto 1.1.0 marks EncryptedFile and MasterKey deprecated.
@file:Suppress("DEPRECATION")

package fr.velnolix.whozeboss

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import org.json.JSONObject

/** The onboarding configuration, kept as JSON in an encrypted file in the app's files folder. */
class LocalStore(context: Context) {
    private val context = context.applicationContext
    private val file = File(context.filesDir, "configuration.enc")

    private fun encrypted(target: File) = EncryptedFile.Builder(
        context,
        target,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
    ).build()

    // Nothing saved yet gives an empty configuration; a file that can't be decrypted or parsed throws.
    fun read(): JSONObject = if (!file.exists()) JSONObject() else
        JSONObject(encrypted(file).openFileInput().use { String(it.readBytes(), Charsets.UTF_8) })

    // EncryptedFile won't open an existing file for writing, and binds the file name into the
    // encryption: the new copy is written under the same name in pending/, then moved over the old.
    fun write(value: JSONObject) {
        val pending = File(File(context.filesDir, "pending").apply { mkdirs() }, file.name)
        pending.delete()
        encrypted(pending).openFileOutput().use { it.write(value.toString().toByteArray(Charsets.UTF_8)) }
        check(pending.renameTo(file)) { "Enregistrement impossible" }
    }
}
