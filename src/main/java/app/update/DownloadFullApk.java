package app.update;

import U4.y_2;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the full update APK into the cache, with up to two attempts.
 */
public final class DownloadFullApk extends C4.j_2 implements J4.e_2 {
	public final ApkUpdater updater;

	public final String url;

	public DownloadFullApk(ApkUpdater apkUpdater, String str, A4.d_2 continuation) {
		this.updater = apkUpdater;
		this.url = str;
		super(2, continuation);
	}

	@Override
	public final A4.d_2 a(A4.d_2 continuation, Object obj) {
		return new DownloadFullApk(this.updater, this.url, continuation);
	}

	@Override
	public final Object f(Object obj) {
		try {
			s4.c_2.f(obj);
			ApkUpdater apkUpdater = this.updater;
			String str = this.url;
			Throwable lastErr = null;
			int i = 0;
			// There are two attempts in total. The loop ends only by returning the file or after
			// the second failure.
			while (i < 2) {
				try {
					// Each attempt first empties the updates directory, so a partial file from the
					// previous attempt never remains beside the new download.
					File file = new File(apkUpdater.context.getCacheDir(), "updates");
					file.mkdirs();
					File[] fileArrListFiles = file.listFiles();
					if (fileArrListFiles != null) {
						for (File file2 : fileArrListFiles) {
							file2.delete();
						}
					}
					File file3 = new File(file, "example-update.apk");
					apkUpdater.download(file3, str);
					return file3;
				} catch (Exception e) {
					lastErr = e;
					i++;
					StringBuilder sb = new StringBuilder("download attempt ");
					sb.append(i);
					sb.append(" failed: ");
					sb.append(lastErr.getMessage());
					Log.w("ApkUpdater", sb.toString());
				}
			}
			// The exception from the second failed attempt is rethrown.
			throw lastErr == null ? new IOException("download failed") : lastErr;
		} catch (Throwable thrown) {
			// This rethrows checked exceptions unchanged without declaring them.
			throw rethrow(thrown);
		}
	}

	@Override
	public final Object j(Object obj, Object continuation) {
		y_2 scope = (y_2) obj;
		return ((DownloadFullApk) a((A4.d_2) continuation, scope)).f(v4.o_2.a);
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
