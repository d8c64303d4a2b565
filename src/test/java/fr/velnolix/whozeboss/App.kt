package fr.velnolix.whozeboss

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject

// What the tests and the start command share: the app started as Android starts it, and a user's taps.

val context: Context get() = ApplicationProvider.getApplicationContext()

private val running = mutableListOf<ActivityScenario<MainActivity>>()

// A new start ends the run before it, so that the screen under test is the only one.
fun launchApp(): ActivityScenario<MainActivity> {
    closeApp()
    return ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        .also { running += it }
}

fun closeApp() {
    running.forEach { it.close() }
    running.clear()
}

// A configuration saved by an earlier run, through the app's own store.
fun seed(vararg values: Pair<String, Any>) = LocalStore(context).write(JSONObject(mapOf(*values)))

// Scrolls to the button first, unless it is pinned outside the scrolling page.
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

fun ComposeTestRule.waitFor(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
