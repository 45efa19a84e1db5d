/*
 * Copies this app's own installed APK file into the download cache folder on a background task and
 * reports the result through an extratorListener. startExtrator launches ExtratorTask, whose
 * doInBackground lists launcher activities and drops those installed under /data/app-private. It
 * then picks the entry whose package equals the caller's package and hands it to archive. archive
 * copies the file and calls the listener with the new path, or with null when storage is not
 * mounted or copying throws. The listener must be set before startExtrator, since these outcomes
 * call it without a null check.
 */
package cn.com.quadarix.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.artifex.mupdflib.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ApkExtrator {
	private Context mContext;
	private String mExtratorPath;
	private extratorListener mListener;

	public ApkExtrator(Context context) {
		this.mContext = context;
		this.mExtratorPath = Utils.getDownloadCacheFile(context)
				.getAbsolutePath();
	}

	public void setExtratorCompleteListener(extratorListener listener) {
		this.mListener = listener;
	}

	public void startExtrator() {
		// Looper.prepare throws if the calling thread already has a Looper, so startExtrator can
		// be called only once, and only on a thread that has none, such as a plain worker thread.
		Looper.prepare();
		new ExtratorTask(mContext).execute();
	}

	private class ExtratorTask extends AsyncTask {

		private Context mContext;

		public ExtratorTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> pkgAppsList = mContext.getPackageManager()
					.queryIntentActivities(mainIntent, 0);

			// Walking backward keeps indices valid while entries are removed; a forward walk would
			// skip the element after each removal.
			for (int i = pkgAppsList.size() - 1; i >= 0; i--) {
				ResolveInfo ri = pkgAppsList.get(i);
				if (ri.activityInfo.applicationInfo.sourceDir
						.startsWith("/data/app-private")) {
					pkgAppsList.remove(ri);
				}
			}

			String mainPackageName = mContext.getPackageName();
			// Only the first entry for this app's package is archived; the break stops after it
			// whether copying succeeded or not.
			for (ResolveInfo ri : pkgAppsList) {
				if (!ri.activityInfo.packageName.equals(mainPackageName))
					continue;
				try {
					archive(ri);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					mListener.onExtratorComplete(null);
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onExtratorComplete(null);
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
		}

		private void archive(ResolveInfo info) throws Exception {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String src = info.activityInfo.applicationInfo.sourceDir;
				if (src.startsWith("/data/app-private")) {
					// Archive failed
					mListener.onExtratorComplete(null);
					return;
				}
				File folder = new File(mExtratorPath);
				if (!folder.exists()) {
					folder.mkdir();
				}

				PackageManager pm = mContext.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(
						info.activityInfo.packageName, 0);
				String destPackageName = info.activityInfo.packageName;
				// Example: package a.b with versionName 1.2 gives the file name a.b_1.2.apk.
				File dest = new File(folder, destPackageName + '_'
						+ pi.versionName + ".apk");
				FileInputStream inSrcApk = new FileInputStream(src);
				FileOutputStream outDestApk = new FileOutputStream(dest);
				// Copies in 4 KB chunks until read returns -1 at end of file.
				byte[] buffer = new byte[1024 * 4];
				while (true) {
					int readSize = inSrcApk.read(buffer, 0, buffer.length);
					if (readSize == -1) {
						break;
					}
					outDestApk.write(buffer, 0, readSize);
				}
				inSrcApk.close();
				outDestApk.close();
				mListener.onExtratorComplete(dest.getAbsolutePath());
			} else {
				// No storage to archive to
				mListener.onExtratorComplete(null);
			}
		}
	}
}
