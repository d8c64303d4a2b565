package fr.velnolix.whozeboss

/** The pilot trade's choices (BTP → Plomberie) and the rules that gate the onboarding pages. */
object Setup {
    val activities = listOf("Dépannage", "Installation sanitaire", "Chauffage", "Rénovation de salle de bains")
    val modules = listOf("Factures", "Clients", "Fournisseurs", "Chantiers", "Achats", "Comptable")

    // Digits alone, and at least one of them not 0. Later pages show the count as typed.
    fun validCount(people: String): Boolean =
        people.isNotEmpty() && people.all { it in '0'..'9' } && people.any { it != '0' }

    fun validCompany(company: String, activities: Set<String>): Boolean =
        company.isNotBlank() && activities.isNotEmpty()
}
