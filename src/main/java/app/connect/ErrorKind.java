/*
 * Failure categories carried in Failure.reason.
 */
package app.connect;

public enum ErrorKind {
    Network,
    Auth,
    ConfigUnavailable,
    ServerNotFound,
    Unknown
}
