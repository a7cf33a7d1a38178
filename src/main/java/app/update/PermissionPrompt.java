package app.update;

/** Put into ApkUpdater.promptState to ask the user for the install-unknown-apps permission. */
public final class PermissionPrompt {
	public static final PermissionPrompt INSTANCE = new PermissionPrompt();

	private PermissionPrompt() {
	}
}
