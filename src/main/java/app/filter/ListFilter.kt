package app.filter

/** Which entries a list shows. */
enum class ListFilter { All }
