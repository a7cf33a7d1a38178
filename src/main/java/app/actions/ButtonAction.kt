package app.actions

import androidx.compose.runtime.MutableState

/**
 * The buy button's click: once a price is known, the label state takes the provider's in-progress
 * text and the handler gets the chosen plan.
 */
class ButtonAction(
    private val provider: () -> Any?,
    private val handler: (Any?) -> Any?,
    visible: MutableState<Any?>,
    private val price: MutableState<Any?>,
    private val plan: MutableState<Any?>,
    private val actionState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        if (price.value == null) return
        actionState.value = provider()
        handler(plan.value)
    }
}
