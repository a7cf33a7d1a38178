package app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A screen entry: the provider's text, which goes to the callback when tapped. */
object Screens {
    @JvmStatic
    @Composable
    fun screenContent(onSelect: (Any?) -> Any?, content: () -> Any?) {
        val item = content()
        TextButton(onClick = { onSelect(item) }, modifier = Modifier.fillMaxWidth()) { Text(item.toString()) }
    }
}
