/*
 * Checks the rules in Setup and UpdatePolicy without Android. accepts runs one predicate over good
 * and bad inputs and compares all the results at once, so a failure shows every input's outcome.
 */
package fr.velnolix.whozeboss

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that gate the onboarding pages and the updates. */
class RulesTest {
    /**
     * The expected list is true for each good input, then false for each bad one, in the order of
     * good + bad.
     */
    private fun <T> accepts(rule: (T) -> Boolean, good: List<T>, bad: List<T>) =
        assertEquals(good.map { true } + bad.map { false }, (good + bad).map(rule))

    @Test
    fun countIsAWholeNumberOfAtLeastOneInDigits() =
        accepts(Setup::validCount, listOf("1", "3", "12", "007"), listOf("", "0", "00", "+3", "-1", " 3", "3 ", "trois", "2a", "1.5"))

    @Test
    fun companyNeedsANameAndAnActivity() {
        assertEquals(true, Setup.validCompany("Plomberie Martin", setOf("Dépannage")))
        assertEquals(false, Setup.validCompany("  ", setOf("Dépannage")))
        assertEquals(false, Setup.validCompany("Plomberie Martin", emptySet()))
    }

    @Test
    fun downloadsComeOnlyOverHttpsFromTheUpdateServer() = accepts(
        UpdatePolicy::safeDownload,
        listOf("https://updates.example/updates/app.apk"),
        listOf("http://updates.example/updates/app.apk", "https://app.example/app.apk", "https://updates.example.net/app.apk",
            "https://updates.example@app.example/app.apk", "ftp://updates.example/app.apk", "pas une adresse", "")
    )

    @Test
    fun hashIsSixtyFourHexDigitsInEitherCase() =
        accepts(UpdatePolicy::validHash, listOf("ab".repeat(32), "AB".repeat(32)), listOf("ab".repeat(31) + "a", "ab".repeat(33), "gb".repeat(32), ""))

    @Test
    fun sizeIsFromOneByteToOneHundredMebibytes() =
        accepts(UpdatePolicy::validSize, listOf(1L, 104857600L), listOf(0L, -1L, 104857601L))

    @Test
    fun onlyAGreaterVersionCodeIsNewer() {
        assertEquals(listOf(true, false, false), listOf(2L, 1L, 0L).map { UpdatePolicy.newer(1L, it) })
    }
}
