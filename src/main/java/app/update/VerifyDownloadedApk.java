package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.util.Log;

import java.io.File;

/**
 * Checks a downloaded APK's version code and signature; returns the failure
 * reason (and deletes the file) or null when it may be installed.
 */
public final class VerifyDownloadedApk extends SuspendLambda implements Function2<Object, Object, Object> {
	public final ApkUpdater updater;

	public final File apk;

	public final int releaseVersionCode;

	public VerifyDownloadedApk(ApkUpdater apkUpdater, File apk, int releaseVersionCode, Continuation continuation) {
		super(2, continuation);
		this.updater = apkUpdater;
		this.apk = apk;
		this.releaseVersionCode = releaseVersionCode;
	}

	@Override
	public final Continuation create(Object value, Continuation continuation) {
		return new VerifyDownloadedApk(this.updater, this.apk, this.releaseVersionCode, continuation);
	}

	@Override
	public final Object invokeSuspend(Object result) {
		ResultKt.throwOnFailure(result);
		ApkUpdater apkUpdater = this.updater;
		File apk = this.apk;
		Integer versionCode = apkUpdater.apkVersionCode(apk);
		int releaseVersionCode = this.releaseVersionCode;
		// An APK without a readable version code is left to the signature check.
		boolean passesGate = true;
		// This rejects version codes of 107 or below, and codes below releaseVersionCode when it is positive. For
		// example, releaseVersionCode 110 rejects 109 and accepts 110.
		if (versionCode != null && (versionCode.intValue() <= 107 || releaseVersionCode > 0 && versionCode.intValue() < releaseVersionCode)) {
			passesGate = false;
		}
		// The default reason holds only for the version-gate failure. It becomes null only when
		// the signature is trusted.
		String reason = "stale server file";
		if (!passesGate) {
			StringBuilder sb = new StringBuilder("downloaded APK does not escape gate (apk=");
			sb.append(versionCode);
			sb.append(" installed=107 min=");
			sb.append(releaseVersionCode);
			sb.append(") — stale file on server?");
			Log.w("ApkUpdater", sb.toString());
		} else if (apkUpdater.hasTrustedSignature(apk)) {
			reason = null;
		} else {
			Log.w("ApkUpdater", "downloaded APK signature mismatch — refusing to install");
			reason = "signature mismatch";
		}
		// Every rejected file is deleted, so a rejected APK is not left behind to be installed or
		// reused.
		if (reason != null) {
			apk.delete();
		}
		return reason;
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		CoroutineScope scope = (CoroutineScope) receiver;
		return ((VerifyDownloadedApk) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
	}
}
