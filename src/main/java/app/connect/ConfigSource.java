/*
 * Origin of the configuration carried by a Ready outcome.
 */
package app.connect;

public enum ConfigSource {
    Network,
    LocalFallback,
    EmbeddedEmergency
}
