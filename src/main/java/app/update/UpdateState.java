package app.update;

/** What the APK updater is doing, as MainActivity and the update banner show it. */
public interface UpdateState {
}
