/*
 * Holds a timestamp and a reachability flag. Both fields are volatile, so a write from one thread
 * is visible to readers on other threads.
 */
package app.connect;

public final class SyncMarker {
    public volatile long timestamp;
    public volatile boolean reachable;
}
