/*
 * Runs a French-language setup preview as a Compose screen whose choices are kept as one JSON
 * object in a LocalStore. MainActivity reads that object once and hands it to Demo along with a
 * load-failure flag and an UpdateModel. Demo turns each JSON key into its own saveable state and
 * shares those holders with DemoContent. The back gesture, the back button and the reset dialog
 * all call saveDemo, which writes every choice together with the target page and moves the visible
 * page only once the write succeeds.
 */
package fr.velnolix.whozeboss

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LocalStore(this)
        // An unreadable file gives an empty configuration and loadFailed, so nothing is written over it.
        var loadFailed = false
        // Any exception from read counts as a failed load, not only a missing or malformed file.
        val initial = try {
            store.read()
        } catch (e: Exception) {
            loadFailed = true
            JSONObject()
        }
        // Because the model comes from the activity's ViewModelProvider, the same UpdateModel
        // instance survives configuration changes, while the JSON is read again on each onCreate.
        val updater = ViewModelProvider(this)[UpdateModel::class.java]
        setContent { MaterialTheme { Demo(store, initial, loadFailed, updater) } }
    }
}

/**
 * Holds all preview choices as state, routes navigation through save, and lays out the header, the
 * update panel, the scrolling content and the reset dialog.
 */
@Composable
fun Demo(
    store: LocalStore,
    initial: JSONObject,
    loadFailed: Boolean,
    updater: UpdateModel,
) {
    // The initial values are used only on first composition; after the activity is recreated,
    // rememberSaveable restores its own values, so unsaved edits reappear even though the JSON is
    // read again.
    val pageState = rememberSaveable { mutableIntStateOf(initial.optInt("page", 0)) }
    val page by pageState
    val peopleState = rememberSaveable { mutableStateOf(initial.optString("people", "1")) }
    var people by peopleState
    val companyState = rememberSaveable { mutableStateOf(initial.optString("company", "")) }
    var company by companyState
    val officeState = rememberSaveable { mutableStateOf(initial.optString("office", "")) }
    var office by officeState
    val depotState = rememberSaveable { mutableStateOf(initial.optString("depot", "")) }
    var depot by depotState
    val activitiesState = rememberSaveable {
        mutableStateOf(
            initial.optString("activities", "").split("|").filter { item -> item.isNotEmpty() }.toSet()
        )
    }
    var activities by activitiesState
    val modulesState = rememberSaveable {
        mutableStateOf(
            initial.optString("modules", "Clients|Fournisseurs|Chantiers|Achats")
                .split("|")
                .filter { item -> item.isNotEmpty() }
                .toSet()
        )
    }
    var modules by modulesState
    // The tree depth is neither read from nor written to the JSON, so it starts at 0 on every
    // launch.
    val treeState = rememberSaveable { mutableIntStateOf(0) }
    var tree by treeState
    // This uses plain remember, so a save error is lost when the activity is recreated, and the
    // message is rebuilt from loadFailed alone.
    val errorState = remember {
        mutableStateOf(
            if (loadFailed) {
                "La configuration locale est illisible. Aucun remplacement automatique. Fermez l’application et signalez ce problème."
            } else {
                ""
            }
        )
    }
    // resetState is handed to DemoContent, and the confirmation dialog below is shown while it is
    // true.
    val resetState = remember { mutableStateOf(false) }
    var reset by resetState

    // All callers go through this wrapper, so the page and every field are always persisted
    // together.
    fun save(next: Int) = saveDemo(
        loadFailed, store, peopleState, companyState, officeState, depotState, activitiesState, modulesState, pageState, errorState, next
    )

    // Pages 1 to 11 have a back action. For example, on page 5, back saves page 4, while pages 0
    // and 12 leave the system back behaviour alone.
    val inside = page > 0 && page < 12
    // On page 9, back first climbs the tree before leaving the page.
    BackHandler(enabled = inside) {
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
            UpdatePanel(updater)
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Below 600 dp the layout counts as compact and switches to the pinned back
                // button.
                val compact = maxWidth < 600.dp
                // This extra bottom padding (104 dp) keeps the last content visible above the
                // pinned back button.
                val listBottom = compact && inside

                // This repeats the BackHandler rule, so the on-screen button and the system back
                // gesture must be kept in step when either one changes.
                @Composable
                fun BackButton(modifier: Modifier) = TextButton(
                    onClick = { if (page == 9 && tree > 0) tree -= 1 else save(page - 1) },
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
                fun OptionScreen(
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

                // The content is capped at 840 dp wide and scrolls vertically. Padding is applied
                // after the scroll modifier, so it scrolls together with the content.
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
                    // The same state holders are passed on, so whatever DemoContent changes is
                    // exactly what save writes next.
                    DemoContent(
                        loadFailed, peopleState, companyState, officeState, depotState, activitiesState, modulesState,
                        store, pageState, treeState, errorState, resetState
                    )(this@BoxWithConstraints)
                    // On wide screens the back button sits inline after the content, not pinned.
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

    // Confirming the reset restores the same defaults used when a key is missing, then saves page
    // 0. The dialog closes even if that write fails; in that case the fields are cleared on
    // screen, but the stored values and the page stay as they were.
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

/**
 * A single-line text field that fills the width and reports each edit through change; the caller
 * must store the new value for it to show.
 */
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

/**
 * Both the checkbox and the label call toggle. The checkbox's new value is ignored, so toggle has
 * to flip the state itself.
 */
@Composable
fun Choice(label: String, checked: Boolean, toggle: () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { toggle() })
        TextButton(onClick = toggle) { Text(label) }
    }

// Persists every choice together with the target page; nothing is written once loading has failed.
fun saveDemo(
    loadFailed: Boolean,
    store: LocalStore,
    peopleState: MutableState<String>,
    companyState: MutableState<String>,
    officeState: MutableState<String>,
    depotState: MutableState<String>,
    activitiesState: MutableState<Set<String>>,
    modulesState: MutableState<Set<String>>,
    pageState: MutableIntState,
    errorState: MutableState<String>,
    next: Int,
) {
    val people by peopleState
    val company by companyState
    val office by officeState
    val depot by depotState
    val activities by activitiesState
    val modules by modulesState
    var page by pageState
    var error by errorState
    // This early return also skips the page update, so when loading has failed, navigation through
    // save leaves the page unchanged.
    if (loadFailed) {
        return
    }
    // These keys match what Demo reads at startup. Sets are joined with "|"; for example,
    // {Clients, Achats} is stored as "Clients|Achats". The page written is the target page, not
    // the current one.
    val value = JSONObject()
        .put("page", next)
        .put("people", people)
        .put("company", company)
        .put("office", office)
        .put("depot", depot)
        .put("activities", activities.joinToString("|"))
        .put("modules", modules.joinToString("|"))
    // The page and the error are updated only after write returns normally. On failure the page
    // stays where it was and the message is shown, while the edited fields remain in memory.
    try {
        store.write(value)
        page = next
        error = ""
    } catch (e: Exception) {
        error = "Enregistrement impossible. Vos choix restent à l’écran ; réessayez."
    }
}
