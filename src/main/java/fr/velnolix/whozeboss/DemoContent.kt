/*
 * Draws the onboarding demo as a page-driven screen: one integer page selects what is shown, from
 * a welcome page and five tutorial pages, through a run of setup forms, to a summary and an
 * account notice. The state holders passed to the constructor are read while drawing, and form
 * fields are written straight into them as the user types. Every page change goes through save,
 * which hands all of that state and the target page to saveDemo. A separate tree counter steps
 * through the trade choice on page 9 without changing the page. loadFailed disables most buttons,
 * and a non-empty error message is shown above whatever page is current.
 */
package fr.velnolix.whozeboss

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own beyond loadFailed. Every other field is a holder passed in and read or
 * written in place, so the caller sees each change. In this class, page changes only through save,
 * while tree and the form fields are assigned directly.
 */
internal class DemoContent(
    private val loadFailed: Boolean,
    private val people: MutableState<String>,
    private val company: MutableState<String>,
    private val office: MutableState<String>,
    private val depot: MutableState<String>,
    private val activities: MutableState<Set<String>>,
    private val modules: MutableState<Set<String>>,
    private val store: LocalStore,
    private val page: MutableIntState,
    private val tree: MutableIntState,
    private val error: MutableState<String>,
    private val reset: MutableState<Boolean>
) {
    /**
     * Passes the current fields, the store, and the page and error holders, along with the target
     * page, to saveDemo. This keeps every page move on a single path. next is the page to show,
     * from 0 to 13 on this screen.
     */
    private fun save(next: Int) {
        saveDemo(loadFailed, store, people, company, office, depot, activities, modules, page, error, next)
    }

    /**
     * Takes the caller's BoxWithConstraintsScope so the width test can read maxWidth. Because the
     * body reads page, tree and the other holders, Compose redraws it whenever any of them gets a
     * new value.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The side panel is only shown on wide screens.
        val wide = boxScope.maxWidth >= 840.dp

        Row(
            Modifier.fillMaxSize(),
            Arrangement.Start,
            Alignment.Top
        ) {
            if (wide) {
                Column(
                    Modifier.width(250.dp).padding(24.dp),
                    Arrangement.Top,
                    Alignment.Start
                ) {
                    Text("Votre bras droit professionnel", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Une configuration adaptée à votre métier. Vous choisissez vos activités, vos modules et votre organisation."
                    )
                }
            }
            // weight(1f) gives this column the width left after the 250 dp panel, or the full
            // width on narrow screens. It doesn't scroll itself: Demo's column scrolls it, and a
            // vertical scroll measured inside another crashes.
            Column(
                Modifier
                    .weight(1f)
                    .padding(24.dp),
                Arrangement.spacedBy(14.dp),
                Alignment.Start
            ) {
                // Shown above every page, including page numbers no branch handles, so an error
                // stays visible at any step.
                if (error.value.isNotEmpty()) {
                    Text(error.value, color = MaterialTheme.colorScheme.error)
                }

                // Pages 1 to 5 are the tutorial.
                if (page.intValue in 1..5) {
                    val titles = listOf(
                        "Gardez le fil",
                        "Votre métier, vos outils",
                        "Choisissez vos modules",
                        "Organisez votre équipe",
                        "Gardez le contrôle"
                    )
                    val descriptions = listOf(
                        "Retrouvez clients, engagements et prochaines actions dans leur contexte.",
                        "Choisissez un métier précis et plusieurs activités.",
                        "Affichez les fonctions utiles à votre entreprise.",
                        "Préparez les accès et distinguez bureau, dépôt et sites clients.",
                        "Vous validez les actions. Les photos seront envoyées par une application externe choisie."
                    )
                    // The page maps to list index page - 1, which the range check above keeps
                    // within 0..4. For example, page 3 shows titles[2], "Choisissez vos modules".
                    Title(titles[page.intValue - 1])
                    Text("Didacticiel ${page.intValue} / 5")
                    Text(descriptions[page.intValue - 1])
                    // On pages 1 to 4 this advances one tutorial page. On page 5 the label
                    // changes, and save(6) leaves the tutorial for the access count.
                    Button(
                        onClick = { save(page.intValue + 1) },
                        enabled = !loadFailed
                    ) { Text(if (page.intValue < 5) "SUIVANT" else "COMMENCER") }
                } else when (page.intValue) {
                    // Reached only when page is outside 1..5. Any page number without a branch
                    // below shows nothing but the error text and the shared back button if it
                    // applies.
                    0 -> {
                        Title("Bienvenue, patron.")
                        Text(
                            "Explorez le parcours sans créer de compte. N’utilisez pas de données sensibles dans cette démonstration."
                        )
                        // The demo path starts the tutorial at page 1. The account button shows
                        // the account notice on page 13, which then goes on to the tutorial.
                        OutlinedButton(
                            onClick = { save(1) },
                            enabled = !loadFailed
                        ) { Text("VOIR LA DÉMO") }
                        Button(
                            onClick = { save(13) },
                            enabled = !loadFailed
                        ) { Text("CRÉER MON COMPTE GRATUIT") }
                    }

                    6 -> {
                        Title("Combien d’accès ?")
                        Text(
                            "Incluez le dirigeant et les salariés qui utiliseront l’application. Aucun compte n’est créé ici."
                        )
                        // The text is kept exactly as typed, and pages 7, 11 and 12 show it
                        // unchanged.
                        Field(
                            "Nombre de personnes",
                            people.value,
                            { people.value = it }
                        )
                        // Moving on needs both Setup.validCount to accept the typed text and a
                        // successful load.
                        Button(
                            onClick = { save(7) },
                            enabled = Setup.validCount(people.value) && !loadFailed
                        ) { Text("CONFIGURER MON ESPACE") }
                    }

                    7 -> {
                        Title("Votre offre")
                        Text("Accès complet aux fonctionnalités de la démo pour ${people.value} personne(s).")
                        Text("Mode test — aucun paiement ni abonnement réel", style = MaterialTheme.typography.titleMedium)
                        Text("Tarif et durée de l’essai commercial : à définir. Aucun prélèvement, aucun renouvellement.")
                        Button(
                            onClick = { save(8) },
                            enabled = !loadFailed
                        ) { Text("COMMENCER L’ESSAI") }
                    }

                    8 -> {
                        Title("Votre entreprise")
                        Field(
                            "Nom de l’entreprise",
                            company.value,
                            { company.value = it }
                        )
                        Text("Ces informations restent sur ce téléphone, dans un fichier chiffré.")
                        // isNotBlank rejects an empty or whitespace-only name, so a name of only
                        // spaces keeps the button disabled.
                        Button(
                            onClick = { save(9) },
                            enabled = company.value.isNotBlank() && !loadFailed
                        ) { Text("CONTINUER") }
                    }

                    9 -> {
                        Title("Votre métier")
                        Text("Pilote : plombier. Les autres métiers seront ajoutés progressivement.")
                        // tree indexes this three-entry list, so it must stay within 0..2. The
                        // button below only increments it while it is under 2, and the back button
                        // only decrements it above 0. tree is not reset on leaving, so returning
                        // to page 9 shows the last step reached.
                        Text(listOf("Choisissez une famille", "BTP", "BTP → Plomberie")[tree.intValue])
                        // Walks down the trade tree before moving on to the activities.
                        Button(
                            onClick = {
                                if (tree.intValue < 2) {
                                    tree.intValue = tree.intValue + 1
                                } else {
                                    save(10)
                                }
                            },
                            enabled = !loadFailed
                        ) { Text(if (tree.intValue < 2) "SUIVANT" else "CONTINUER") }
                        // When tree is above 0, the page shows two back buttons. This one steps
                        // back in the trade tree, while the shared one at the bottom returns to
                        // page 8.
                        if (tree.intValue > 0) {
                            TextButton(
                                onClick = { tree.intValue = tree.intValue - 1 }
                            ) { Text("RETOUR") }
                        }
                    }

                    10 -> {
                        Title("Vos activités")
                        Text("Sélectionnez plusieurs options si nécessaire.")
                        Setup.activities.forEach { activity ->
                            Choice(
                                activity,
                                activity in activities.value,
                                {
                                    // A new set is assigned rather than changed in place, so the
                                    // holder records a new value and the page redraws. Tapping a
                                    // selected activity removes it, and tapping any other adds it.
                                    activities.value = if (activity in activities.value) {
                                        activities.value - activity
                                    } else {
                                        activities.value + activity
                                    }
                                }
                            )
                        }
                        // Moving on depends on Setup.validCompany receiving both the company name
                        // and the chosen activities.
                        Button(
                            onClick = { save(11) },
                            enabled = Setup.validCompany(company.value, activities.value) && !loadFailed
                        ) { Text("CONTINUER") }
                    }

                    11 -> {
                        Title("Vos modules et lieux")
                        Text("Les modules sont des préférences de configuration ; leurs outils seront développés ensuite.")
                        // Modules toggle the same way as activities, and none is required, since
                        // page 12 handles an empty set.
                        Setup.modules.forEach { module ->
                            Choice(
                                module,
                                module in modules.value,
                                {
                                    modules.value = if (module in modules.value) {
                                        modules.value - module
                                    } else {
                                        modules.value + module
                                    }
                                }
                            )
                        }
                        Field(
                            "Adresse du bureau (facultatif)",
                            office.value,
                            { office.value = it }
                        )
                        Field(
                            "Adresse du dépôt (facultatif)",
                            depot.value,
                            { depot.value = it }
                        )
                        Text(
                            "Accès prévus : ${people.value}. Les invitations et droits salariés viendront dans un lot ultérieur."
                        )
                        // Nothing here checks modules or addresses; only a failed load disables
                        // this button.
                        Button(
                            onClick = { save(12) },
                            enabled = !loadFailed
                        ) { Text("VALIDER LA CONFIGURATION") }
                    }

                    // The summary page. Unlike the buttons on pages 0 to 11, its buttons are not
                    // disabled by loadFailed.
                    12 -> {
                        Title(company.value)
                        Text("Configuration enregistrée · Plombier")
                        Text(activities.value.joinToString(" · "))
                        Text(
                            "${people.value} accès prévus · activation simulée",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text("Modules sélectionnés", style = MaterialTheme.typography.titleMedium)
                        // Modules are listed in the set's iteration order, and an empty set gets a
                        // single fallback line instead.
                        if (modules.value.isEmpty()) Text("Aucun module sélectionné.")
                        else modules.value.forEach {
                            Text("• $it — configuration prête, outil à venir")
                        }
                        // Blank addresses, which are optional on page 11, leave their lines out
                        // entirely.
                        if (office.value.isNotBlank()) Text("Bureau : ${office.value}")
                        if (depot.value.isNotBlank()) Text("Dépôt : ${depot.value}")
                        OutlinedButton(
                            onClick = { save(8) }
                        ) { Text("MODIFIER L’ENTREPRISE") }
                        // This returns to page 7, the offer.
                        TextButton(
                            onClick = { save(7) }
                        ) { Text("MODIFIER L’OFFRE") }
                        // Goes back to the welcome page through save. This class clears none of
                        // the entered values on the way.
                        TextButton(
                            onClick = { save(0) }
                        ) { Text("DÉCONNEXION") }
                        // Only raises the reset flag; nothing in this class reads or clears it.
                        TextButton(
                            onClick = { reset.value = true }
                        ) { Text("RÉINITIALISER LE TEST") }
                    }

                    // In this class, only the welcome page's account button leads here.
                    13 -> {
                        Title("Comptes : prochaine étape")
                        Text(
                            "La connexion, l’inscription et la vérification email ne sont pas actives dans cette version locale. Aucun mot de passe n’est demandé ou conservé."
                        )
                        Button(
                            onClick = { save(1) }
                        ) { Text("CRÉER MON COMPTE GRATUIT") }
                        // Goes to the welcome page, because page 13 lies outside the 2..11 range
                        // of the shared back button.
                        TextButton(
                            onClick = { save(0) }
                        ) { Text("RETOUR") }
                    }

                    else -> {}
                }

                // Shared back button: each page from 2 to 11 steps to page - 1, so page 6 returns
                // to the last tutorial page and page 7 returns to the access count. Page 1 gets no
                // back button here.
                if (page.intValue in 2..11) {
                    TextButton(
                        onClick = { save(page.intValue - 1) },
                        enabled = !loadFailed
                    ) { Text("RETOUR") }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
