/*
 * Shows the action state's text on the buy button, or the buy string while the state is null.
 */
package app.labels

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.drarirel.app.R

@Composable
fun ActionLabel(actionState: MutableState<Any?>) {
    Text(actionState.value?.toString() ?: stringResource(R.string.action_buy))
}
