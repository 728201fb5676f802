/*
 * Renders the settings screen by reading preference state from a SettingsViewModel and the loaded
 * category list from a FeedViewModel, then drawing one scrolling column of sections for
 * notifications, quiet hours, category filter, theme and sync behaviour. Each control shows a
 * field of the collected prefs state and passes user changes straight to a SettingsViewModel
 * setter. The screen holds no state of its own apart from the scroll position, so a change appears
 * only after the view model emits an updated state. The back arrow only calls the caller's onBack.
 */
package az.xeberler.reader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import az.xeberler.reader.XeberlerApp
import az.xeberler.reader.data.ThemeMode
import az.xeberler.reader.viewmodel.FeedViewModel
import az.xeberler.reader.viewmodel.SettingsViewModel

/**
 * The opt-ins allow the Material 3 and layout APIs used here that are marked experimental,
 * including FlowRow from the layout library.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
) {
    // The cast throws ClassCastException if the running Application is not XeberlerApp; both view
    // model factories below are built from this app instance.
    val app = LocalContext.current.applicationContext as XeberlerApp
    // viewModel() returns the instance held by the current ViewModelStoreOwner and uses the
    // factory only when no instance exists yet.
    val vm: SettingsViewModel = viewModel(factory = SettingsViewModel.factory(app))
    // The feed view model is used only for its category list, which fills the notification filter
    // chips.
    val feedVm: FeedViewModel = viewModel(factory = FeedViewModel.factory(app))
    // The delegated state is re-read on every emission, so each control below redraws from the
    // latest saved preferences instead of a local copy.
    val prefs by vm.state.collectAsState()
    val feedState by feedVm.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ayarlar") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            SectionHeader("Bildirişlər")
            ListItem(
                headlineContent = { Text("Yeni xəbərlərdən bildiriş göstər") },
                supportingContent = { Text("Arxa planda yeni xəbərlər gəldikdə bildiriş göndərir") },
                trailingContent = {
                    Switch(checked = prefs.notificationsEnabled, onCheckedChange = vm::setEnabled)
                },
            )
            ListItem(
                headlineContent = { Text("Yoxlama intervalı") },
                supportingContent = { Text("${prefs.syncIntervalMinutes} dəq") },
            )
            // steps = 14 gives 16 positions 15 minutes apart across 15..240, so the values are 15,
            // 30, ..., 240. The slider is disabled while notifications are off.
            Slider(
                value = prefs.syncIntervalMinutes.toFloat(),
                onValueChange = { vm.setInterval(it.toInt()) },
                valueRange = 15f..240f,
                steps = 14,
                modifier = Modifier.padding(horizontal = 16.dp),
                enabled = prefs.notificationsEnabled,
            )
            ListItem(
                headlineContent = { Text("Sinxronizasiya başına maksimum bildiriş") },
                supportingContent = { Text("${prefs.maxNotificationsPerSync}") },
            )
            // steps = 8 over 1..10 leaves ten whole-number positions, 1 through 10.
            Slider(
                value = prefs.maxNotificationsPerSync.toFloat(),
                onValueChange = { vm.setMaxNotifications(it.toInt()) },
                valueRange = 1f..10f,
                steps = 8,
                modifier = Modifier.padding(horizontal = 16.dp),
                enabled = prefs.notificationsEnabled,
            )

            HorizontalDivider()

            SectionHeader("Sakit saatlar")
            // Toggling passes the stored start and end hours back unchanged, so switching quiet
            // hours off and on keeps the chosen range.
            ListItem(
                headlineContent = { Text("Bu vaxt aralığında bildiriş göstərmə") },
                supportingContent = {
                    Text(
                        if (prefs.quietHoursEnabled) "Aktiv"
                        else "Yerli vaxla ${prefs.muteHoursStart}:00 - ${prefs.muteHoursEnd}:00",
                    )
                },
                trailingContent = {
                    Switch(
                        checked = prefs.quietHoursEnabled,
                        onCheckedChange = {
                            vm.setQuietHours(it, prefs.muteHoursStart, prefs.muteHoursEnd)
                        },
                    )
                },
            )
            // The hour sliders appear only while quiet hours are on. The screen does not require
            // start to be before end, so a range such as 22 to 7 can be entered.
            if (prefs.quietHoursEnabled) {
                Text(
                    "Başlanğıc: ${prefs.muteHoursStart}:00",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                // steps = 22 over 0..23 gives 24 positions one hour apart. Each callback re-sends
                // enabled = true and the other bound from prefs, so only one end of the range
                // changes.
                Slider(
                    value = prefs.muteHoursStart.toFloat(),
                    onValueChange = { vm.setQuietHours(true, it.toInt(), prefs.muteHoursEnd) },
                    valueRange = 0f..23f,
                    steps = 22,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Text(
                    "Bitiş: ${prefs.muteHoursEnd}:00",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Slider(
                    value = prefs.muteHoursEnd.toFloat(),
                    onValueChange = { vm.setQuietHours(true, prefs.muteHoursStart, it.toInt()) },
                    valueRange = 0f..23f,
                    steps = 22,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            HorizontalDivider()

            SectionHeader("Bildiriş filtrı")
            // An empty notifyOnlyCategories set means no filter, so every category notifies. A
            // non-empty set limits notifications to its members.
            Text(
                if (prefs.notifyOnlyCategories.isEmpty()) "Bütün kateqoriyalar üçün bildiriş gəlir"
                else "Yalnız seçilmiş kateqoriyalar üçün bildiriş gəlir",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // While the feed has no categories, no chips or clear button are shown, even if a
            // filter is already stored.
            if (feedState.categories.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Chips follow the feed's category order, and a chip is selected when its name
                    // is in the filter set.
                    feedState.categories.forEach { cat ->
                        val selected = cat in prefs.notifyOnlyCategories
                        // Tapping a chip toggles that one category. The check icon is passed only
                        // for selected chips, so unselected chips have no leading icon.
                        FilterChip(
                            selected = selected,
                            onClick = { vm.toggleCategoryFilter(cat) },
                            label = { Text(cat) },
                            leadingIcon = if (selected) {
                                { Icon(Icons.Default.Check, null) }
                            } else null,
                        )
                    }
                }
                // The clear button appears only when a filter exists and resets it to the empty
                // set, which means all categories.
                if (prefs.notifyOnlyCategories.isNotEmpty()) {
                    AssistChip(
                        onClick = { vm.clearCategoryFilter() },
                        label = { Text("Filtri təmizlə") },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            } else {
                Text(
                    "Kateqoriyalar yüklənməyib",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }

            HorizontalDivider()

            SectionHeader("Görünüş")
            ListItem(
                headlineContent = { Text("Tema") },
            )
            // The list order sets the left-to-right order of the segments.
            val themes = listOf(
                ThemeMode.SYSTEM to "Sistem",
                ThemeMode.LIGHT to "İşıqlı",
                ThemeMode.DARK to "Qaranlıq",
            )
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
            ) {
                // Passing index and the total count lets itemShape round only the outer corners of
                // the first and last segments. The segment whose mode equals prefs.theme is drawn
                // as selected.
                themes.forEachIndexed { index, (mode, label) ->
                    SegmentedButton(
                        selected = prefs.theme == mode,
                        onClick = { vm.setTheme(mode) },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = themes.size),
                    ) { Text(label) }
                }
            }

            HorizontalDivider()

            SectionHeader("Davranış")
            // This switch is not tied to notificationsEnabled, so auto-sync stays editable while
            // notifications are off.
            ListItem(
                headlineContent = { Text("Avtomatik sinxron") },
                supportingContent = { Text("Şəbəkə aktiv olanda") },
                trailingContent = {
                    Switch(checked = prefs.autoSync, onCheckedChange = vm::setAutoSync)
                },
            )

            HorizontalDivider()

            Spacer(Modifier.height(16.dp))
            // Fixed footer text; it is not read from any build or package information.
            Text(
                "Xeberler.az • RSS oxuyucusu\nVersiya 1.0",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}

/**
 * Gives each section title the same primary-coloured titleMedium style and the same spacing above
 * and below.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}
