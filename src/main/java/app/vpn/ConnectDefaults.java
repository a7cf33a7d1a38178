/*
 * Declares an empty final class with no fields or methods of its own.
 */
package app.vpn;

public final class ConnectDefaults {
}
