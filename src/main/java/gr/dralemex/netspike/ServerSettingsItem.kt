/*
 * Renders the server and test settings form as one lazy-list item, followed by the start and stop
 * controls. The item keeps no state of its own: each input turns a change into a copy of the
 * settings it was given, with one field replaced, and hands that copy to activity.update. The
 * editable flag gates every input and the start button, while the Stop button and the final hint
 * follow activity.running instead.
 */
package gr.dralemex.netspike

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * settings is read only as a snapshot, and edits replace it through activity.update rather than
 * changing it here.
 */
internal class ServerSettingsItem(
    private val activity: MainActivity,
    private val settings: NetSettings,
    private val editable: Boolean
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The copy starts from this item's settings, so it carries every other field exactly
            // as this item received it.
            activity.Field("Server host", settings.server, editable) { activity.update(settings.copy(server = it)) }
            activity.Field("Test token", settings.token, editable) { activity.update(settings.copy(token = it)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The equal weights split the row width evenly between the two port fields.
                activity.Field("Port 1", settings.p1, editable, Modifier.weight(1f), true) { activity.update(settings.copy(p1 = it)) }
                activity.Field("Port 2", settings.p2, editable, Modifier.weight(1f), true) { activity.update(settings.copy(p2 = it)) }
            }
            activity.Field("HTTPS check URL (optional)", settings.httpsUrl, editable) { activity.update(settings.copy(httpsUrl = it)) }
            // Input longer than 40 characters is cut: a 45-character label is stored as its first
            // 40, and shorter text is kept whole.
            activity.Field("Label (e.g. cosmote-5g-syntagma)", settings.label, editable) { activity.update(settings.copy(label = it.take(40))) }
            // The pair code is cut the same way, to at most 16 characters.
            activity.Field("Pair code (same on both phones, optional)", settings.pairCode, editable) { activity.update(settings.copy(pairCode = it.take(16))) }
            Text("Networks to test", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip of the current net is selected. It is saved by the enum's name, so renaming
                // a NetChoice constant drops it from previously saved settings.
                NetChoice.entries.forEach { kind ->
                    FilterChip(
                        selected = kind == settings.net,
                        onClick = { activity.update(settings.copy(net = kind)) },
                        enabled = editable,
                        label = { Text(kind.label) }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Long NAT lifetime test")
                    Text("Up to 5 min per network instead of 1.5 min", style = MaterialTheme.typography.bodySmall)
                }
                // Flipping the switch stores the new longHolds value through the same
                // copy-and-update path as the text fields.
                Switch(settings.longHolds, { activity.update(settings.copy(longHolds = it)) }, enabled = editable)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Start also needs a server and a token that are not blank, so a value made only
                // of spaces keeps the button disabled.
                Button(
                    onClick = activity::startTest,
                    enabled = editable && settings.server.isNotBlank() && settings.token.isNotBlank()
                ) {
                    // A null content description makes screen readers skip the icon, leaving the
                    // button's text as its only label.
                    Icon(Icons.Default.Warning, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Start network research test")
                }
                // Stop is enabled only while a test is running.
                OutlinedButton(onClick = activity::stopTest, enabled = activity.running) {
                    Text("Stop")
                }
            }
            // This hint is shown only while a test is running, alongside the enabled Stop button.
            if (activity.running) {
                Text("Keep the app open until it says Done.", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
