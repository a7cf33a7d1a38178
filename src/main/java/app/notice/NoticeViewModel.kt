package app.notice

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/** A dismissible notice on the home screen. */
class NoticeViewModel : ViewModel() {
    @JvmField
    val visible = MutableStateFlow(true)
}
