/*
 * Three restore choices: Restore, Skip and Cancel.
 */
package app.vpn;

public enum RestoreDecision {
    Restore,
    Skip,
    Cancel
}
