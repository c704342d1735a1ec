/*
 * An Android activity that keeps probe settings in Compose state backed by shared preferences,
 * runs a Prober on a background thread for each network transport the user picked, and saves the
 * log and result rows to a text file that can be shared. The screen reads settings, running and
 * lines, and writes back through update() and startTest(). The probe thread never touches lines
 * itself: log() posts each line to the main handler, and the file is written by a task posted
 * after those lines. While running is true, fields and buttons are disabled; it is cleared by a
 * posted finally step.
 */
package gr.dralemex.netspike

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import gr.dralemex.netprobe.ProbeConfig
import gr.dralemex.netprobe.Prober
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    /**
     * Main-thread handler shared by log() and the end-of-run steps, so UI state is only changed in
     * posted order.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Replaced as a whole by update(), never mutated in place, so reading it in Screen recomposes
     * on each change.
     */
    private var settings by mutableStateOf(NetSettings())
    /**
     * True from startTest() until the probe thread's finally step runs on the main thread.
     */
    internal var running by mutableStateOf(false)
    // Set by stopTest(): no further network is started in the run in progress.
    @Volatile private var stopRequested = false

    // The log funnel: every line shown, and written to the exported file.
    private val lines = mutableStateListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before setContent so the first frame already shows the saved values.
        settings = load()
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                Screen()
            }
        }
    }

    private fun prefs() = getSharedPreferences("net", MODE_PRIVATE)

    /**
     * Each missing key falls back to the default NetSettings value, which is non-null, so the !!
     * holds. A stored net name that matches no entry, or none at all, gives BOTH.
     */
    private fun load() = prefs().run {
        NetSettings(
            server = getString("server", NetSettings().server)!!,
            token = getString("token", "")!!,
            p1 = getString("p1", NetSettings().p1)!!,
            p2 = getString("p2", NetSettings().p2)!!,
            httpsUrl = getString("https", NetSettings().httpsUrl)!!,
            label = getString("label", "")!!,
            pairCode = getString("pair", "")!!,
            net = NetChoice.entries.firstOrNull { it.name == getString("net", null) } ?: NetChoice.BOTH,
            longHolds = getBoolean("long", true),
        )
    }

    /**
     * Called on every keystroke and toggle; apply() writes the preferences asynchronously, so the
     * UI does not wait for disk.
     */
    internal fun update(s: NetSettings) {
        settings = s
        prefs().edit()
            .putString("server", s.server).putString("token", s.token)
            .putString("p1", s.p1).putString("p2", s.p2)
            .putString("https", s.httpsUrl).putString("label", s.label)
            .putString("pair", s.pairCode).putString("net", s.net.name)
            .putBoolean("long", s.longHolds).apply()
    }

    /**
     * Callable from any thread; lines show in the order they were posted.
     */
    private fun log(line: String) = main.post { lines.add(line) }

    /**
     * The run works on the snapshot s, and clearing lines here drops the previous run's log from
     * the screen.
     */
    internal fun startTest() {
        val s = settings
        lines.clear()
        stopRequested = false
        running = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Read once, on the calling thread, and used only for cellular rows; empty when the
        // service or name is missing.
        val operator = getSystemService(TelephonyManager::class.java)?.networkOperatorName.orEmpty()
        // Locale.ROOT keeps the digits ASCII, so the stamp is safe to use in a file name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        // Filled only by the probe thread; the main thread reads it in saveResults while that
        // thread is blocked in get().
        val results = mutableListOf<Map<String, String>>()

        thread(name = "probe") {
            try {
                // The index becomes the round number, so with two transports the first is round 0
                // and the second round 1.
                s.net.transports.forEachIndexed { index, transport ->
                    if (stopRequested) return@forEachIndexed
                    val label = transportLabel(transport)
                    log("=== ${if (label == "wifi") "Wi-Fi" else "Mobile data"} ===")
                    // A null result from withNetwork is treated as the network being unavailable.
                    // A port that does not parse, such as "" or "34x", falls back to 3478 or 3479,
                    // and long holds add the 180 s and 300 s steps.
                    val rows = withNetwork(this, transport) { cm, net ->
                        Prober(
                            cfg = ProbeConfig(
                                host = s.server.trim(),
                                token = s.token.trim(),
                                label = s.label.trim().ifEmpty { "unlabelled" },
                                p1 = s.p1.toIntOrNull() ?: 3478,
                                p2 = s.p2.toIntOrNull() ?: 3479,
                                httpsUrl = s.httpsUrl.trim().ifEmpty { null },
                                pairCode = s.pairCode.trim().ifEmpty { null },
                                holdsSec = if (s.longHolds) listOf(20, 45, 90, 180, 300) else listOf(20, 45, 90),
                                networkLabel = label,
                                round = index,
                                deviceInfo = buildMap {
                                    put("model", Build.MANUFACTURER + " " + Build.MODEL)
                                    put("sdk", Build.VERSION.SDK_INT.toString())
                                    // Operator is recorded only for cellular runs; an empty name
                                    // becomes "unknown".
                                    if (label == "cell") put("operator", operator.ifEmpty { "unknown" })
                                },
                            ),
                            env = AndroidNetEnv(cm, net),
                            log = ::log,
                        ).run()
                    }
                    if (rows == null) log("Network not available (is ${if (label == "wifi") "Wi-Fi connected" else "mobile data on"}?)")
                    else results.addAll(rows)
                }
                // A file is saved even when no rows were collected. It is skipped only if an
                // exception is thrown. It is written on the main thread, after the log lines posted
                // before it, so that the file holds every line.
                val file = FutureTask { saveResults(s.label, stamp, results) }.also { main.post(it) }.get()
                // Shows only the name, not the folder, which the screen's footer text gives.
                log("Done. Results saved to ${file.name}")
            } catch (e: Exception) {
                // A failure in saveResults reaches here wrapped by FutureTask.get(), so the class
                // name shown is ExecutionException.
                log("Stopped with error: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs after success, error or stop alike, so the screen is always re-enabled and
                // the keep-on flag dropped.
                main.post {
                    running = false
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    /** Ends a running test after the network in progress; the run then ends as every run does. */
    internal fun stopTest() {
        // The flag is checked only before each transport starts, so the network in progress runs
        // its full probe.
        stopRequested = true
        log("Stop requested: no further network will be tested.")
    }

    /**
     * Falls back to internal storage when external storage is unavailable; mkdirs() is repeated on
     * each call and its result is not checked.
     */
    private fun resultsDir() = File(getExternalFilesDir(null) ?: filesDir, "results").apply { mkdirs() }

    private fun saveResults(label: String, stamp: String, results: List<Map<String, String>>): File {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "my phone 2" gives "my_phone_2"; an empty label gives "run".
        val safe = label.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "run" }
        val file = File(resultsDir(), "${safe}_$stamp.txt")
        // Reads lines, so it must run on the main thread. The layout is the log, a blank line,
        // then one line per row with its pairs joined by ';', e.g. "net=wifi;hold=20".
        file.writeText(lines.joinToString("\n") + "\n\n" + results.joinToString("\n") { row -> row.entries.joinToString(";") { "${it.key}=${it.value}" } } + "\n")
        return file
    }

    private fun share() {
        // Oldest first; a null listing (folder unreadable) is treated as no files, and nothing is
        // shared.
        val files = resultsDir().listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: emptyList()
        if (files.isEmpty()) return
        // getUriForFile throws unless a FileProvider with this authority covers the results
        // folder.
        val uris = ArrayList(files.map { FileProvider.getUriForFile(this, "$packageName.results", it) })
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "text/plain"; putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // Without this grant the receiving app could not open the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Share ${files.size} result file(s)"))
    }

    @Composable
    private fun Screen() {
        val s = settings
        // One flag gates every input and both buttons while a run is active.
        val editable = !running
        LazyColumn(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Spacer(Modifier.padding(top = 24.dp))
                Text("Net test", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    "Measures whether your carrier NAT mappings survive long idle holds — the thing that decides the wake method. Run at home on Wi-Fi, then again tethered to the phone near you. Needs your workshop server (see below).",
                )
            }
            item {
                // Each edit is saved straight away through a copy of the current snapshot.
                Field("This phone's name (results are labelled by it)", s.label, editable) { update(s.copy(label = it)) }
                Field("Server address", s.server, editable) { update(s.copy(server = it)) }
                Field("Session token (32 hex chars, shared by all phones)", s.token, editable) { update(s.copy(token = it)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Field("Primary port", s.p1, editable, Modifier.weight(1f)) { update(s.copy(p1 = it)) }
                    Field("Secondary port", s.p2, editable, Modifier.weight(1f)) { update(s.copy(p2 = it)) }
                }
                Field("Pair code (from a second run, to compare cellular ports)", s.pairCode, editable) { update(s.copy(pairCode = it)) }
                Field("HTTPS control URL (optional, for control-carrier notes)", s.httpsUrl, editable) { update(s.copy(httpsUrl = it)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checkbox is given no enabled flag, so it stays tappable during a run but its
                    // handler ignores the change.
                    Checkbox(s.longHolds, { if (editable) update(s.copy(longHolds = it)) })
                    Text("Long holds (adds 180 s and 300 s — best overnight; needs the server to be up)")
                }
                Text("Networks to test", fontWeight = FontWeight.SemiBold)
                NetChoice.entries.forEach { choice ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The handler repeats the editable check, as the checkbox does.
                        RadioButton(s.net == choice, { if (editable) update(s.copy(net = choice)) }, enabled = editable)
                        Text("${choice.label} — ${choice.detail}")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(onClick = { startTest() }, enabled = editable) {
                        // Only the label changes with the choice; the time shown is a fixed text,
                        // not computed.
                        Text(if (s.net == NetChoice.BOTH) "Start: Wi-Fi then mobile data (~20 min)" else "Start: ~10 min")
                    }
                    OutlinedButton(onClick = { share() }, enabled = editable) {
                        Text("Share results")
                    }
                }
                Text(
                    "Keep this app open. For an overnight history-build the phone will not keep running by itself: set Battery → Unrestricted for this app first, and stop the test cleanly in the morning. Leaving it running does no harm — it stops itself on repeated test-service stalls.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The server panel gets the same snapshot and editable flag as the fields above.
            item { ServerSettingsItem(this@MainActivity, s, editable).run { Content() } }
            // One row per log line; the list is state, so lines posted by the probe thread appear
            // as they arrive.
            items(lines) { line ->
                Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
            item {
                Text(
                    "Results are saved under Android/data/gr.dralemex.netspike/files/results",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.padding(bottom = 24.dp))
            }
        }
    }

    @Composable
    internal fun Field(label: String, value: String, enabled: Boolean, modifier: Modifier = Modifier.fillMaxWidth(), numeric: Boolean = false, onChange: (String) -> Unit) {
        // Stateless: the text shown is the value passed in, so onChange must write it back or
        // typing has no visible effect.
        OutlinedTextField(
            value = value, onValueChange = onChange, label = { Text(label) }, enabled = enabled,
            singleLine = true, modifier = modifier,
            keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        )
    }
}
