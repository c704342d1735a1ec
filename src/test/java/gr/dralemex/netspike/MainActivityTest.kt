/*
 * Drives MainActivity under Robolectric through its Compose semantics tree. Fields and buttons are
 * found by their visible text, filled with SetText and pressed with OnClick, and the main looper
 * is idled after every action. The host helper acts as ConnectivityManager during a run and hands
 * networks out by request index, while StubServer answers the probes. The tests check saved
 * preferences, the result file, the share intent and when Start and Stop are enabled.
 */
package gr.dralemex.netspike

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import gr.dralemex.netprobe.stubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp", shadows = [HostNetwork::class])
class MainActivityTest {
    /**
     * Set by launch; a second launch replaces it with a fresh activity that must rebuild its state
     * from preferences.
     */
    private lateinit var activity: MainActivity
    /**
     * Every Network that host handed over, in order.
     */
    private val networks = mutableListOf<Network>()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Advances the main looper clock by 100 ms and runs everything due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Depth-first search for the first view that is a Compose root, the owner of the semantics
     * tree.
     */
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * Pre-order: each node comes before its children, the order that before relies on when it
     * takes the previous node.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * Uses the unmerged tree, so text inside a button stays its own node apart from its clickable
     * parent.
     */
    private fun nodes() = all(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)

    /**
     * Joins a node's text pieces with ", "; gives null when the node has no Text.
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString()

    private fun shown(line: String) = nodes().any { text(it) == line }

    /** The field or button that [label] names, or the text itself. */
    private fun find(label: String): SemanticsNode {
        // Matches the exact text; throws NoSuchElementException when no node shows it.
        val t = nodes().first { text(it) == label }
        // A text whose parent is clickable stands for that parent (a button or field), so clicks
        // and SetText reach the control.
        return t.parent?.takeIf { SemanticsActions.OnClick in it.config } ?: t
    }

    /** The radio button or checkbox in front of [label]. */
    private fun before(label: String) = nodes().let { it[it.indexOfFirst { n -> text(n) == label } - 1] }

    private fun type(label: String, value: String) {
        // Replaces the whole field content; the !! throws if the node has no SetText action.
        find(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    private fun click(n: SemanticsNode) {
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun enabled(label: String) = SemanticsProperties.Disabled !in find(label).config

    private fun prefs() = activity.getSharedPreferences("net", Context.MODE_PRIVATE)

    /**
     * getExternalFilesDir gives null without external storage, so internal files are used then.
     */
    private fun results() = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "results")

    /**
     * Infix and binds tighter than !=, so this reads as (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keepsScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * Plays the host while a run goes on: each network request is recorded in order, and those
     * whose index is in [give] get a network. Returns when the run has ended.
     */
    private fun host(give: Set<Int>, whileRunning: (List<ConnectivityManager.NetworkCallback>) -> Unit = {}): List<ConnectivityManager.NetworkCallback> {
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val requests = mutableListOf<ConnectivityManager.NetworkCallback>()
        // A four-minute wall-clock cap; check throws if the run is still going.
        val end = System.currentTimeMillis() + 240_000
        while (activity.running) {
            check(System.currentTimeMillis() < end) { "run did not end" }
            // Callbacks not seen before count as new requests, and each one's zero-based index
            // decides whether it gets a network. Example: give = {1} answers only the second
            // request and leaves the first waiting.
            cm.networkCallbacks.filter { it !in requests }.forEach { cb ->
                requests += cb
                // The network id is the request's one-based number.
                if (requests.size - 1 in give) cb.onAvailable(ShadowNetwork.newInstance(requests.size).also { networks += it })
            }
            // Called on every pass with all requests so far, which lets a test act in the middle
            // of a run.
            whileRunning(requests)
            // The sleep gives the run real time on its other threads; idle then handles what they
            // posted to the main looper.
            Thread.sleep(50)
            idle()
        }
        return requests
    }

    @Test
    fun settingsAreSavedAndShownAgain() {
        launch()
        // The HTTPS field is typed empty, so an empty value must also survive the relaunch.
        val typed = mapOf("This phone's name (results are labelled by it)" to "kitchen", "Server address" to "probe.test",
            "Session token (32 hex chars, shared by all phones)" to "abc123", "Primary port" to "4000", "Secondary port" to "4001",
            "Pair code (from a second run, to compare cellular ports)" to "p9", "HTTPS control URL (optional, for control-carrier notes)" to "")
        typed.forEach { (label, value) -> type(label, value) }
        // This checkbox starts checked: one click turns it off, and after the relaunch it is
        // expected Off.
        click(before("Long holds (adds 180 s and 300 s — best overnight; needs the server to be up)"))
        click(before("Mobile data — mobile data only"))
        // Preferences are written as soon as a control changes, and the network is stored by its
        // enum name.
        assertEquals("CELL", prefs().getString("net", null))
        assertEquals("abc123", prefs().getString("token", null))

        launch()
        // EditableText holds what was typed, while Text holds the label.
        typed.forEach { (label, value) -> assertEquals(label, value, find(label).config[SemanticsProperties.EditableText].text) }
        assertEquals(ToggleableState.Off, before("Long holds (adds 180 s and 300 s — best overnight; needs the server to be up)").config[SemanticsProperties.ToggleableState])
        assertTrue(before("Mobile data — mobile data only").config[SemanticsProperties.Selected])
    }

    @Test
    fun startRunsEachNetworkInOrderAndSavesTheRun() {
        stubServer().use { srv ->
            launch()
            type("Server address", "127.0.0.1")
            type("Session token (32 hex chars, shared by all phones)", "t0k")
            type("Primary port", "${srv.p1}")
            type("Secondary port", "${srv.p2}")
            type("HTTPS control URL (optional, for control-carrier notes)", "http://127.0.0.1:${srv.httpPort}/ping")
            type("This phone's name (results are labelled by it)", "a2")
            click(before("Long holds (adds 180 s and 300 s — best overnight; needs the server to be up)"))
            click(find("Start: Wi-Fi then mobile data (~20 min)"))
            // Start stays disabled and the screen stays on while the run lasts.
            assertFalse(enabled("Start: Wi-Fi then mobile data (~20 min)"))
            assertTrue(keepsScreenOn())

            // Wi-Fi never comes; mobile data does.
            val requests = host(give = setOf(1))
            // One request per network in order: Wi-Fi (index 0, never answered), then mobile data
            // (index 1), so the run moves on after Wi-Fi fails.
            assertEquals(2, requests.size)
            // The probe's sockets were bound to the network that the host handed over.
            assertTrue(shadowOf(networks.single()).boundSocketCount() > 0)
            assertTrue(shown("Network not available (is Wi-Fi connected?)"))
            assertTrue(shown("=== Mobile data ==="))
            assertTrue(enabled("Start: Wi-Fi then mobile data (~20 min)"))
            assertFalse(keepsScreenOn())

            val file = results().listFiles()!!.single()
            assertTrue(file.name.startsWith("a2_"))
            // The file is the log, a blank line, then the rows; destructuring takes the first two
            // parts.
            val (log, rows) = file.readText().split("\n\n")
            assertTrue(log, "report stored on server" in log.lines())
            // Rows use ';' between fields, unlike the two spaces of the CLI output.
            val row = rows.trim().lines().first().split(';').associate { it.substringBefore('=') to it.substringAfter('=') }
            for ((k, v) in mapOf("net" to "cell", "round" to "1", "operator" to "unknown", "sdk" to "35", "label" to "a2",
                "udp" to "ok", "tcp" to "ok", "https" to "ok", "holds" to "20:ok,45:ok,90:ok")) {
                assertEquals(k, v, row[k])
            }
            assertTrue(row["model"]!!.isNotBlank())
        }
    }

    @Test
    fun shareSendsEverySavedFileOldestFirst() {
        launch()
        // Without saved files, no activity is started.
        click(find("Share results"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // b_2.txt gets the older time (1,000,000 ms) and a_1.txt the newer (2,000,000 ms).
        // Oldest-first therefore differs from name order, and files holds the expected order.
        val files = listOf("b_2.txt", "a_1.txt").mapIndexed { i, name ->
            File(results().apply { mkdirs() }, name).apply { writeText("row $i\n"); setLastModified(1_000_000L * (i + 1)) }
        }
        click(find("Share results"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // All URIs come from one provider authority, and reading them through contentResolver
        // shows the provider serves the files.
        assertEquals(listOf("gr.dralemex.netspike.results"), uris.map { it.authority }.distinct())
        assertEquals(files.map { it.readText() }, uris.map { u -> activity.contentResolver.openInputStream(u)!!.reader().readText() })
    }

    @Test
    fun panelCapsItsFieldsAndStartsOnlyWithServerAndToken() {
        launch()
        type("Label (e.g. cosmote-5g-syntagma)", "x".repeat(50))
        type("Pair code (same on both phones, optional)", "p".repeat(20))
        // Longer input is cut: the label to 40 characters and the pair code to 16.
        assertEquals("x".repeat(40), prefs().getString("label", null))
        assertEquals("p".repeat(16), prefs().getString("pair", null))
        assertFalse(enabled("Start network research test"))
        type("Test token", "t0k")
        assertTrue(enabled("Start network research test"))
        // A host of only spaces counts as missing.
        type("Server host", " ")
        assertFalse(enabled("Start network research test"))

        // A control labelled just Wi-Fi and the radio labelled "label — detail" from NetChoice
        // share one setting; both show it selected.
        click(find("Wi-Fi"))
        assertEquals("WIFI", prefs().getString("net", null))
        assertTrue(find("Wi-Fi").config[SemanticsProperties.Selected])
        assertTrue(before("Wi-Fi — Wi-Fi only").config[SemanticsProperties.Selected])
    }

    @Test
    fun stopEndsTheRunAfterTheNetworkInProgress() {
        launch()
        type("Test token", "t0k")
        assertFalse(enabled("Stop"))
        click(find("Start network research test"))
        assertTrue(shown("Keep the app open until it says Done."))
        assertTrue(enabled("Stop"))
        // Stop is pressed while Wi-Fi is still being waited for; it never comes.
        var pressed = false
        // Stop is clicked once, as soon as the first network request appears.
        val requests = host(give = emptySet()) { if (it.size == 1 && !pressed) { click(find("Stop")); pressed = true } }
        // Stopping before Wi-Fi arrives means no mobile-data request is ever made.
        assertEquals(1, requests.size)
        assertTrue(shown("Network not available (is Wi-Fi connected?)"))
        assertFalse(shown("=== Mobile data ==="))
        assertFalse(shown("Keep the app open until it says Done."))
        assertTrue(enabled("Start network research test"))
        assertFalse(keepsScreenOn())
        val (log, rows) = results().listFiles()!!.single().readText().split("\n\n")
        assertEquals("Network not available (is Wi-Fi connected?)", log.lines().last())
        assertTrue(log, log.lines().any { it.startsWith("Stop requested") })
        assertTrue(nodes().any { text(it)?.startsWith("Done. Results saved to") == true })
        // No round finished, so only a newline follows the blank line.
        assertEquals("\n", rows)
    }
}
