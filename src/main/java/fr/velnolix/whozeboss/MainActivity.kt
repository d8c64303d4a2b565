package fr.velnolix.whozeboss

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun Demo(
    store: LocalStore,
    initial: JSONObject,
    loadFailed: Boolean,
    updater: UpdateModel,
) {
    // The starting page comes from the stored configuration. rememberSaveable then keeps the
    // current value across configuration changes, so the stored copy is read only on first
    // composition.
    var page by rememberSaveable { mutableIntStateOf(initial.optInt("page", 0)) }
    var people by rememberSaveable { mutableStateOf(initial.optString("people", "1")) }
    var company by rememberSaveable { mutableStateOf(initial.optString("company", "")) }
    var office by rememberSaveable { mutableStateOf(initial.optString("office", "")) }
    var depot by rememberSaveable { mutableStateOf(initial.optString("depot", "")) }
    // Activities are stored as one "|"-joined string. A missing or empty value gives an empty set,
    // because the empty pieces from split are filtered out. An item containing "|" would come back
    // split in two.
    var activities by rememberSaveable {
        mutableStateOf(
            initial.optString("activities", "").split("|").filter { item -> item.isNotEmpty() }.toSet()
        )
    }
    // The four default modules apply only when the key is absent. A stored empty string yields an
    // empty set, not the defaults.
    var modules by rememberSaveable {
        mutableStateOf(
            initial.optString("modules", "Clients|Fournisseurs|Chantiers|Achats")
                .split("|")
                .filter { item -> item.isNotEmpty() }
                .toSet()
        )
    }
    // The tree depth is never written by save, so after a fresh load it always starts at 0.
    var tree by rememberSaveable { mutableIntStateOf(0) }
    // This uses plain remember, so an error from a failed write is dropped on a configuration
    // change. The load-failure message is rebuilt from loadFailed.
    var error by remember {
        mutableStateOf(
            if (loadFailed) {
                "La configuration locale est illisible. Aucun remplacement automatique. Fermez l’application et signalez ce problème."
            } else {
                ""
            }
        )
    }
    var reset by remember { mutableStateOf(false) }

    // Persists every choice together with the target page; nothing is written once loading has failed.
    fun save(next: Int) {
        // When loading failed, save returns before changing the page. Every page change is
        // therefore blocked, and only tree and the in-memory choices can still move.
        if (loadFailed) {
            return
        }
        val value = JSONObject()
            .put("page", next)
            .put("people", people)
            .put("company", company)
            .put("office", office)
            .put("depot", depot)
            .put("activities", activities.joinToString("|"))
            .put("modules", modules.joinToString("|"))
        // The page only advances after the write succeeds. On failure it stays put and the edited
        // values remain in memory.
        try {
            store.write(value)
            page = next
            error = ""
        } catch (e: Exception) {
            error = "Enregistrement impossible. Vos choix restent à l’écran ; réessayez."
        }
    }

    // Back is intercepted only on pages 1 to 11. On page 0 or an out-of-range page, the system
    // handles it.
    val inside = page > 0 && page < 12
    // On page 9, back first climbs the tree before leaving the page.
    BackHandler(enabled = inside) {
        // System back never takes the direct-to-page-0 shortcut that the on-screen BackButton
        // uses.
        if (page == 9 && tree > 0) {
            tree--
        } else {
            save(page - 1)
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .safeDrawingPadding()
                .imePadding()
                .fillMaxSize()
        ) {
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Text(
                    "WHOZEBOSS",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                val compact = maxWidth < 600.dp
                // On narrow screens the back button is pinned over the list. The 104.dp bottom
                // padding keeps the last item from sitting under it, compared with 24.dp
                // otherwise.
                val listBottom = compact && inside
                // On page 10, or on page 7 with exactly one module, the on-screen back returns
                // straight to page 0.
                val previousDirect = page == 10 || (page == 7 && modules.size == 1)

                @Composable
                fun BackButton(modifier: Modifier) = TextButton(
                    onClick = { if (previousDirect) save(0) else if (page == 9 && tree > 0) tree -= 1 else save(page - 1) },
                    modifier = modifier.semantics { contentDescription = "Précédent" }
                ) { Text("Précédent") }

                @Composable
                fun DemoScreen(
                    title: String,
                    text: String,
                    action: String,
                    next: () -> Unit,
                    content: @Composable () -> Unit,
                ) {
                    Text(title, style = MaterialTheme.typography.headlineMedium)
                    Text("Aperçu simulé. Vos fichiers Windows restent intacts.", style = MaterialTheme.typography.bodyLarge)
                    Text(text, style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = next) { Text(action) }
                    content()
                    Text("Accessibilité clavier et lecteur d’écran activée.", style = MaterialTheme.typography.bodyMedium)
                }

                @Composable
                fun Field4(
                    title: String,
                    options: List<String>,
                    optional: List<String>,
                    choose: (String) -> Unit,
                ) {
                    Title(title)
                    options.forEach { option -> Button(onClick = { choose(option) }) { Text(option) } }
                    optional.forEach { option ->
                        TextButton(onClick = { choose(option) }) { Text(option) }
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .widthIn(max = 840.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = 24.dp,
                            top = 24.dp,
                            end = 24.dp,
                            bottom = if (listBottom) 104.dp else 24.dp
                        ),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                // A page value above 11 matches no branch and shows only the error line.
                when (page) {
                    0 -> DemoScreen("Aperçu", "Découvrez le rangement proposé sans rien modifier.", "Commencer", { save(1) }) {
                        Text("Vos choix sont enregistrés à chaque étape.")
                    }

                    1 -> DemoScreen("En une seconde", "Nous n’avons touché ni les fichiers ni les emplacements Windows.", "Suivant", { save(2) }) {
                        Text("Cet aperçu ne propose aucun outil d’actualisation. Nous n’lisons que cet écran.")
                    }

                    2 -> DemoScreen("On garde ses dossiers", "La vue arborescente reste conforme à Windows.", "Suivant", { save(3) }) {
                        Text("Chaque dossier s’agrandit à sa propre taille de police.")
                    }

                    3 -> DemoScreen("On peut changer d’affichage", "La grille reste accessible sur téléphone.", "Suivant", { save(4) }) {
                        Text("Tous les dossiers débutants sont affichés ; les jours proches s’agrandissent au survol.")
                    }

                    4 -> DemoScreen("Les métiers restent séparés", "Les clients, chantiers et achats séparés restent séparés.", "Suivant", { save(5) }) {
                        Text("Espace entreprise, dossiers clients, documents Excel et menu Démarrer.")
                    }

                    5 -> DemoScreen("Les rappels sont discrets", "Prévenir, reporter, masquer ou désactiver.", "Suivant", { save(6) }) {
                        Text("Échéance dépassée, aujourd’hui, 7, 14, 30 et 60 jours restent personnalisables.")
                    }

                    6 -> Field4("Rangement", listOf("Classique", "Par métiers", "Par projet", "Par année"), emptyList()) { label ->
                        save(7)
                        // This runs after save(7) whether or not the write succeeded. Only "Par
                        // métiers" sets tree, and the chosen label itself is not stored.
                        if (label == "Par métiers") tree = 3
                    }

                    // The toggled set is read by save, so the stored modules include this tap.
                    // Each tap also moves on to page 8, so one visit toggles one module.
                    7 -> Field4("Modules visibles", listOf("Factures", "Clients", "Fournisseurs", "Chantiers", "Achats", "Comptable"), emptyList()) { label ->
                        modules = if (label in modules) modules - label else modules + label
                        save(8)
                    }

                    8 -> DemoScreen("Prêt", "Le programme restera ainsi.", "Continuer", { save(9) }) {
                        Text("Vos choix sont enregistrés à chaque étape.")
                    }

                    // "Achats" deepens the tree with no upper bound. Each level is undone by one
                    // back press before page 9 is left.
                    9 -> Field4("Afficher cette section", listOf("Tout"), listOf("Achats")) { label ->
                        if (label == "Tout") save(10) else tree += 1
                    }

                    10 -> DemoScreen("Un aperçu activé", "Cette fenêtre est simulée et ne lit pas vos dossiers Windows.", "Voir le retour", { save(11) }) {
                        Text("La simulation et l’aperçu Windows définitif restent séparés.")
                    }

                    // "Terminer" only opens the confirmation dialog. Nothing is cleared until it
                    // is confirmed.
                    11 -> DemoScreen("Aperçu terminé", "Rien n’a été lu ni modifié dans vos dossiers Windows.", "Terminer", { reset = true }) {
                        Text("Tout reste modifiable. La configuration demandée n’est pas remplacée automatiquement.")
                    }
                }
                    if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                    if (inside && !compact) {
                        BackButton(Modifier.fillMaxWidth())
                    }
                }
                // On narrow screens the back button stays pinned at the bottom.
                if (inside && compact) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                        tonalElevation = 4.dp
                    ) {
                        BackButton(
                            Modifier
                                .fillMaxWidth()
                                .padding(12.dp)
                        )
                    }
                }
            }
        }
    }

    // Confirming restores every default, including tree, before save(0) persists them. Dismissing
    // keeps all choices and the current page.
    if (reset) {
        AlertDialog(
            onDismissRequest = { reset = false },
            title = { Text("Recommencer l’aperçu ?") },
            text = { Text("Les choix de cet aperçu seront supprimés. Les dossiers Windows ne seront pas modifiés.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        people = "1"
                        company = ""
                        office = ""
                        depot = ""
                        activities = emptySet()
                        modules = setOf("Clients", "Fournisseurs", "Chantiers", "Achats")
                        tree = 0
                        save(0)
                        reset = false
                    }
                ) { Text("Supprimer mes choix d’aperçu") }
            },
            dismissButton = { TextButton(onClick = { reset = false }) { Text("J’ai compris") } },
        )
    }
}

@Composable
fun Title(text: String) = Text(text, style = MaterialTheme.typography.headlineMedium)

@Composable
fun Field(label: String, value: String, change: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}

@Composable
fun Choice(label: String, checked: Boolean, toggle: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox and the label both call the same toggle, so either one flips the value.
        Checkbox(checked = checked, onCheckedChange = { toggle() })
        TextButton(onClick = toggle) { Text(label) }
    }
