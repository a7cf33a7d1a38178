package app.ui

import androidx.compose.runtime.MutableState

/** Shows or hides what a visibility state controls. */
object StateSetters {
    @JvmStatic
    fun setVisible(state: MutableState<Any?>, visible: Boolean) {
        state.value = visible
    }
}
