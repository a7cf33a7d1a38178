package app.options

/** One choice of an option list. */
data class OptionItem(val id: String, val title: String)
