/*
 * Builds a horizontally scrolling row of filter chips and reports the tapped chip's FilterMode
 * through onSelect. It keeps no selection of its own; the highlighted chip follows whatever
 * selected value the caller passes back in.
 */
package az.xeberler.reader.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.xeberler.reader.viewmodel.FilterMode

/** Filter chips: all articles, bookmarks, then each category. */
@Composable
fun CategoryRow(
    categories: List<String>,
    selected: FilterMode,
    onSelect: (FilterMode) -> Unit,
) {
    val chips = listOf("Hamısı" to FilterMode.All, "Saxlanmış" to FilterMode.Bookmarks) +
        categories.map { it to FilterMode.Category(it) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
    ) {
        chips.forEach { (label, mode) ->
            FilterChip(
                selected = selected == mode,
                onClick = { onSelect(mode) },
                label = { Text(label) },
            )
        }
    }
}
