package app.update;

import java.io.File;

/** The checked update APK lies in the cache, ready to be installed. */
public final class ReadyToInstall implements UpdateState {
	public final File file;

	public ReadyToInstall(File file) {
		this.file = file;
	}
}
