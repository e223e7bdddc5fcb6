package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads handouts into the app's files and keeps their state in the user database's
 * userDownloads table: a row is added with status 0 when a download starts; a finished one gets
 * completed = 1, status = 1 and its localPath; a failed one status = 2. Listeners hear of every
 * change, on the main thread.
 */
public class DownloadsManager {
	public static final int STATUS_DOWNLOADING = 0;
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_FAILED = 2;

	public interface DownloadListener {
		void downloadsChanged();
	}

	/**
	 * Guarded by its own lock; addListener ignores a listener that is already there.
	 */
	private static final List<DownloadListener> listeners = new ArrayList<DownloadListener>();

	public static void addListener(DownloadListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(DownloadListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Starts downloading url, the file id named name that belongs to the record owningServerId
	 * (named owningName) of the given type ("sessionHandout", "exhibitorHandout" ...).
	 */
	public static void addDownload(final Context ctx, String type, final String owningServerId, String owningName,
								   final String id, final String name, final String url) {
		// The application context is kept because the thread and the toast may outlive the caller.
		final Context app = ctx.getApplicationContext();
		// The part after the last '/'. E.g. ".../files/guide.pdf" gives "guide.pdf"; a url ending
		// in '/' gives "", and a url with no '/' is used whole.
		final String fileName = url.substring(url.lastIndexOf('/') + 1);

		// Any earlier row for the same owner and id is removed, so a retry leaves a single row.
		UserDatabase.getDatabase(app).delete("userDownloads", "owningServerId = ? AND id = ?", new String[] { owningServerId, id });
		ContentValues row = new ContentValues();
		row.put("owningServerId", owningServerId);
		row.put("id", id);
		row.put("name", fileName);
		row.put("url", url);
		row.putNull("completed");
		row.put("status", STATUS_DOWNLOADING);
		// rowId ties the thread's later update to this row.
		final long rowId = UserDatabase.getDatabase(app).insert("userDownloads", null, row);
		// Listeners hear of the new downloading row before the transfer starts.
		notifyListeners();

		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(app.getFilesDir(), "downloads");
				dir.mkdirs();
				// The id prefix keeps apart files with the same name but different ids; an empty
				// name becomes "download".
				File file = new File(dir, id + "_" + (fileName.length() > 0 ? fileName : "download"));
				boolean ok = download(url, file);

				ContentValues done = new ContentValues();
				if (ok) {
					done.put("completed", 1);
					done.put("status", STATUS_COMPLETED);
					done.put("localPath", file.getAbsolutePath());
				} else {
					done.put("status", STATUS_FAILED);
				}
				UserDatabase.getDatabase(app).update("userDownloads", done, "rowid = ?", new String[] { Long.toString(rowId) });

				final String message = SyncEngine.localizeString(app, ok ? "Download complete" : "Download failed") + ": " + name;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
					}
				});
				// Posted after the row update, so listeners read the final status.
				notifyListeners();
			}
		}).start();
	}

	private static void notifyListeners() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<DownloadListener> copy;
				synchronized (listeners) {
					// Listeners are copied under the lock, so one can add or remove itself during
					// downloadsChanged.
					copy = new ArrayList<DownloadListener>(listeners);
				}
				for (DownloadListener l : copy) {
					l.downloadsChanged();
				}
			}
		});
	}

	private static boolean download(String url, File file) {
		try {
			SyncEngine.download(url, file);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed download leaves no partial file behind.
			file.delete();
			return false;
		}
	}
}
