/*
 * Shows a button for checking and installing app updates, and opens a dialog with the details when
 * tapped. All update state lives in the given UpdateModel; this code only reads its flags and
 * calls check or download. Install runs in two steps: Android first needs permission to install
 * from this source, then receives the downloaded file from ready through a content URI.
 */
package fr.velnolix.whozeboss

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

/**
 * Redraws whenever the model's release, ready, busy or message values it reads change, so every
 * button follows the model without local copies.
 */
@Composable
fun UpdatePanel(model: UpdateModel) {
    // Both values are kept by remember, so they survive redraws but are lost on a configuration
    // change such as rotation; installError is empty when there is nothing to show.
    var open by remember { mutableStateOf(false) }; var installError by remember { mutableStateOf("") }; val context = LocalContext.current
    // The effect runs once each time this panel is shown; the checked and busy guard stops it from
    // starting a second check after one has finished or while one is running.
    LaunchedEffect(Unit) { if (!model.checked && !model.busy) model.check() }; TextButton(onClick = { open = true }) { Text(if (model.release == null) "Mises à jour · ${model.installedName()}" else "Mise à jour disponible") }
    // The size is bytes divided by 1,048,576 with one decimal, so 5,242,880 bytes shows as 5.0 Mo.
    // If installs are not allowed yet, only the settings screen opens and the user must tap
    // Install again. The FileProvider authority must match a declared provider, or getUriForFile
    // throws and the catch shows installError. The read grant lets the installer open the file.
    if (open) AlertDialog(onDismissRequest = { open = false }, confirmButton = { TextButton(onClick = { model.check() }, enabled = !model.busy) { Text("Vérifier") } }, dismissButton = { TextButton(onClick = { open = false }) { Text("Fermer") } }, title = { Text("Mises à jour") }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Version installée : ${model.installedName()}"); Text(model.message); model.release?.let { release -> Text(release.notes); Text("Téléchargement : %.1f Mo".format(release.bytes.toDouble() / 1_048_576)); if (model.ready == null) Button(onClick = { model.download() }, enabled = !model.busy) { Text("Télécharger et vérifier") } }; model.ready?.let { file -> Text("Android demandera votre accord pour l’installation. Une autorisation de cette source peut être nécessaire. Revenez ici ensuite et touchez de nouveau Installer."); Button(onClick = {
        try { if (!context.packageManager.canRequestPackageInstalls()) context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))) else { val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file); context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }; installError = ""
        } catch (e: Exception) { installError = "Impossible d’ouvrir l’installation. Le téléchargement reste disponible sur app.example." }
    }, enabled = !model.busy) { Text("Installer") } } ; if (installError.isNotEmpty()) Text(installError); if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Aucun compte, contact ou contenu métier n’est envoyé. Le serveur reçoit une connexion technique pour vérifier la version. L’installation reste sous votre contrôle.") } })
}
