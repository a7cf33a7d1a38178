package app.sheets

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.screens.Screens

/** A sheet entry: a screen entry on a raised surface. */
object Sheets {
    @JvmStatic
    @Composable
    fun sheetContent(onSelect: (Any?) -> Any?, content: () -> Any?) {
        Surface(tonalElevation = 3.dp, color = MaterialTheme.colorScheme.surfaceVariant) { Screens.screenContent(onSelect, content) }
    }
}
