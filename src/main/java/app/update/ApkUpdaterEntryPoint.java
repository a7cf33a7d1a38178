package app.update;

/** Reaches the singleton ApkUpdater from places the component does not build. */
public interface ApkUpdaterEntryPoint {
    ApkUpdater apkUpdater();
}
