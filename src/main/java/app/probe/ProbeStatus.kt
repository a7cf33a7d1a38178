/*
 * A probe's outcome; ProbeRunner sets only Working or Failed.
 */
package app.probe

enum class ProbeStatus { Testing, Working, Failed }
