/*
 * Hosts composable content in a platform Dialog. A DialogLayout is the dialog's content view,
 * joined to the caller's composition and to the host view's lifecycle, view-model store and
 * saved-state owners so that content inside can find them. The dialog is built and shown inside a
 * DisposableEffect keyed on the properties, so new properties dispose the old dialog and show a
 * fresh one. New content reaches the open dialog through the updated state without rebuilding it.
 */
package app.dialog

import android.app.Dialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** Shows [content] in a platform dialog whose content view is a DialogLayout set up from [properties]. */
@Composable
fun AppDialog(properties: DialogProperties, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val view = LocalView.current
    val parent = rememberCompositionContext()
    val currentContent by rememberUpdatedState(content)
    DisposableEffect(properties) {
        val dialog = Dialog(view.context)
        // The layout is built with the dialog's own context and window, so it themes and measures
        // as part of that dialog.
        val layout = DialogLayout(dialog.context, dialog.window!!)
        layout.platformLayout = properties.usePlatformDefaultWidth
        layout.shouldCreateComposition = true
        layout.setParentCompositionContext(parent)
        layout.setViewTreeLifecycleOwner(view.findViewTreeLifecycleOwner())
        layout.setViewTreeViewModelStoreOwner(view.findViewTreeViewModelStoreOwner())
        layout.setViewTreeSavedStateRegistryOwner(view.findViewTreeSavedStateRegistryOwner())
        val body: @Composable () -> Unit = { currentContent() }
        layout.contentState.value = body
        dialog.setContentView(layout)
        dialog.setCancelable(properties.dismissOnBackPress)
        dialog.setCanceledOnTouchOutside(properties.dismissOnClickOutside)
        dialog.setOnDismissListener { ActionRunnable(onDismiss, 0).run() }
        dialog.show()
        onDispose {
            // The listener is cleared before dismissing, so a dismiss caused by leaving
            // composition is not reported through onDismiss.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            layout.disposeComposition()
        }
    }
}
