/*
 * Walks the onboarding one step per test. Each test either starts on the welcome page or seeds a
 * page number through LocalStore before launchApp, so the app opens on that page. It then taps
 * buttons by their text and checks the texts that follow. Seeded values also fill what later pages
 * read, such as company, people, activities and modules, with lists joined by "|".
 */
package fr.velnolix.whozeboss

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The onboarding jobs, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    /**
     * Matches substrings, so a text inside a longer line still counts. The test stops at the first
     * text that is missing.
     */
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it, substring = true).assertExists() }

    @Test
    fun startsOnTheWelcomeWithTheUpdateButton() {
        launchApp()
        shows("WHOZEBOSS", "Bienvenue, patron.", "Mises à jour · 1.0")
    }

    @Test
    fun welcomeDemoStartsTheTutorialAndAccountShowsTheNotice() {
        launchApp()
        rule.tap("VOIR LA DÉMO")
        shows("Gardez le fil", "Didacticiel 1 / 5")
        rule.tap("Précédent")
        rule.tap("CRÉER MON COMPTE GRATUIT")
        shows("Comptes : prochaine étape")
    }

    @Test
    fun accountNoticeGoesOnToTheTutorialOrBackToTheWelcome() {
        // Page 13 is the account notice. RETOUR leads from it to the welcome page. The same button
        // label is then tapped twice: first on the welcome page, then on the notice, which goes on
        // to the tutorial.
        seed("page" to 13)
        launchApp()
        rule.tap("RETOUR")
        shows("Bienvenue, patron.")
        rule.tap("CRÉER MON COMPTE GRATUIT")
        rule.tap("CRÉER MON COMPTE GRATUIT")
        shows("Didacticiel 1 / 5")
    }

    @Test
    fun tutorialLeadsToTheAccessCount() {
        seed("page" to 1)
        launchApp()
        repeat(4) { rule.tap("SUIVANT") }
        shows("Gardez le contrôle", "Didacticiel 5 / 5")
        rule.tap("COMMENCER")
        shows("Combien d’accès ?")
    }

    @Test
    fun accessCountGatesTheOfferWhichLeadsToTheCompany() {
        seed("page" to 6)
        launchApp()
        val field = rule.onNodeWithText("Nombre de personnes")
        // Clearing first removes whatever count the page shows. "0" fails Setup.validCount because
        // it has no nonzero digit, so the button stays disabled; "3" passes.
        field.performTextClearance()
        field.performTextInput("0")
        rule.onNodeWithText("CONFIGURER MON ESPACE").assertIsNotEnabled()
        field.performTextClearance()
        field.performTextInput("3")
        rule.tap("CONFIGURER MON ESPACE")
        shows("Votre offre", "pour 3 personne(s)", "aucun paiement")
        rule.tap("COMMENCER L’ESSAI")
        shows("Votre entreprise")
    }

    @Test
    fun companyNameIsRequired() {
        seed("page" to 8)
        launchApp()
        rule.onNodeWithText("CONTINUER").assertIsNotEnabled()
        rule.onNodeWithText("Nom de l’entreprise").performTextInput("Plomberie Martin")
        rule.tap("CONTINUER")
        shows("Votre métier", "Choisissez une famille")
    }

    @Test
    fun tradeTreeWalksDownAndBackToPlumbing() {
        seed("page" to 9, "company" to "Plomberie Martin")
        launchApp()
        rule.tap("SUIVANT")
        shows("BTP")
        rule.tap("SUIVANT")
        shows("BTP → Plomberie")
        // Two RETOUR nodes are on screen here, so the first one is clicked by index. The exact
        // "BTP" node shows it climbed back one level.
        rule.onAllNodesWithText("RETOUR")[0].performClick()
        rule.onNodeWithText("BTP").assertExists()
        rule.tap("SUIVANT")
        rule.tap("CONTINUER")
        shows("Vos activités")
    }

    @Test
    fun activitiesNeedOneAtLeast() {
        seed("page" to 10, "company" to "Plomberie Martin")
        launchApp()
        rule.onNodeWithText("CONTINUER").assertIsNotEnabled()
        rule.tap("Dépannage")
        rule.tap("Chauffage")
        rule.onNodeWithText("CONTINUER").assertIsEnabled()
        rule.tap("CONTINUER")
        shows("Vos modules et lieux")
    }

    @Test
    fun modulesAndPlacesReachTheSummary() {
        // Activities are stored as one "|"-joined string, and the summary shows them joined by " ·
        // ".
        seed("page" to 11, "people" to "3", "company" to "Plomberie Martin", "activities" to "Dépannage|Chauffage")
        launchApp()
        // Nothing is seeded for modules, so the defaults apply. The reset test shows these are
        // Clients, Fournisseurs, Chantiers and Achats. Each tap toggles a module, so Factures ends
        // selected and Achats unselected.
        rule.tap("Factures")
        rule.tap("Achats")
        rule.onNodeWithText("Adresse du bureau (facultatif)").performTextInput("2 rue des Lilas")
        rule.tap("VALIDER LA CONFIGURATION")
        shows("Plomberie Martin", "Dépannage · Chauffage", "3 accès prévus", "Bureau : 2 rue des Lilas")
        listOf("Clients", "Fournisseurs", "Chantiers", "Factures").forEach { shows("• $it —") }
        rule.onNodeWithText("• Achats", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Dépôt :", substring = true).assertDoesNotExist()
    }

    @Test
    fun summaryButtonsOpenCompanyOfferAndWelcome() {
        // Each button leaves the summary, so the page is seeded and the app relaunched before the
        // next button is tried.
        seed("page" to 12, "company" to "Plomberie Martin")
        launchApp()
        rule.tap("MODIFIER L’ENTREPRISE")
        shows("Votre entreprise")
        seed("page" to 12, "company" to "Plomberie Martin")
        launchApp()
        rule.tap("MODIFIER L’OFFRE")
        shows("Votre offre")
        seed("page" to 12, "company" to "Plomberie Martin")
        launchApp()
        rule.tap("DÉCONNEXION")
        shows("Bienvenue, patron.")
    }

    @Test
    fun resetAsksThenClearsEveryChoice() {
        seed("page" to 12, "people" to "3", "company" to "Plomberie Martin", "modules" to "Factures")
        launchApp()
        // The first press only opens a confirmation; J’ai compris dismisses it and the summary
        // keeps its data.
        rule.tap("RÉINITIALISER LE TEST")
        rule.onNodeWithText("J’ai compris").performClick()
        shows("Plomberie Martin")
        rule.tap("RÉINITIALISER LE TEST")
        rule.onNodeWithText("Supprimer mes choix d’aperçu").performClick()
        shows("Bienvenue, patron.")
        // After the reset the store holds page 0, people "1", an empty company and the default
        // modules.
        val saved = LocalStore(context).read()
        assertEquals(listOf(0, "1", "", "Clients|Fournisseurs|Chantiers|Achats"),
            listOf(saved.getInt("page"), saved.getString("people"), saved.getString("company"), saved.getString("modules")))
    }

    @Test
    fun backClimbsTheTradeTreeThenLeavesThePage() {
        seed("page" to 10, "company" to "Plomberie Martin")
        // The scenario is kept so the test can call the back dispatcher, which stands in for the
        // system back key rather than an on-screen button.
        val app = launchApp()
        rule.tap("Précédent")
        shows("Votre métier")
        rule.tap("SUIVANT")
        // One SUIVANT picked the BTP family. The first back climbs to the family choice, and only
        // the second back leaves for the company page.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Choisissez une famille")
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("Votre entreprise")
        rule.tap("RETOUR")
        shows("Votre offre")
    }
}
