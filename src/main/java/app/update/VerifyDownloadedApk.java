package app.update;

import U4.y_2;

import android.util.Log;

import java.io.File;

/**
 * Checks a downloaded APK's version code and signature; returns the failure
 * reason (and deletes the file) or null when it may be installed.
 */
public final class VerifyDownloadedApk extends C4.j_2 implements J4.e_2 {
	public final ApkUpdater updater;

	public final File tmp;

	public final int sv;

	public VerifyDownloadedApk(ApkUpdater apkUpdater, File file, int i, A4.d_2 continuation) {
		this.updater = apkUpdater;
		this.tmp = file;
		this.sv = i;
		super(2, continuation);
	}

	@Override
	public final A4.d_2 a(A4.d_2 continuation, Object obj) {
		return new VerifyDownloadedApk(this.updater, this.tmp, this.sv, continuation);
	}

	@Override
	public final Object f(Object obj) {
		s4.c_2.f(obj);
		ApkUpdater apkUpdater = this.updater;
		File file = this.tmp;
		Integer numB = apkUpdater.apkVersionCode(file);
		int i = this.sv;
		// An APK without a readable version code is left to the signature check.
		boolean z = true;
		// This rejects version codes of 107 or below, and codes below sv when sv is positive. For
		// example, sv 110 rejects 109 and accepts 110.
		if (numB != null && (numB.intValue() <= 107 || i > 0 && numB.intValue() < i)) {
			z = false;
		}
		// The default reason holds only for the version-gate failure. It becomes null only when
		// the signature is trusted.
		String str = "stale server file";
		if (!z) {
			StringBuilder sb = new StringBuilder("downloaded APK does not escape gate (apk=");
			sb.append(numB);
			sb.append(" installed=107 min=");
			sb.append(i);
			sb.append(") — stale file on server?");
			Log.w("ApkUpdater", sb.toString());
		} else if (apkUpdater.hasTrustedSignature(file)) {
			str = null;
		} else {
			Log.w("ApkUpdater", "downloaded APK signature mismatch — refusing to install");
			str = "signature mismatch";
		}
		// Every rejected file is deleted, so a rejected APK is not left behind to be installed or
		// reused.
		if (str != null) {
			file.delete();
		}
		return str;
	}

	@Override
	public final Object j(Object obj, Object continuation) {
		y_2 scope = (y_2) obj;
		return ((VerifyDownloadedApk) a((A4.d_2) continuation, scope)).f(v4.o_2.a);
	}
}
