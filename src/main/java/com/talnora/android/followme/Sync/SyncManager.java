package com.talnora.android.followme.Sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a set of syncs, one after the other, off the main thread.
 */
public class SyncManager {

	public interface SyncCompleteCallback {
		void onManagerSyncComplete();
	}

	/** One thing to bring up to date with the show's server; runs on a background thread. */
	public interface Syncable {
		void sync(Context ctx) throws Exception;
	}

	private final List<Syncable> syncs = new ArrayList<Syncable>();

	public void add(Syncable sync) {
		syncs.add(sync);
	}

	/**
	 * Runs every sync in a thread of its own; a failing sync does not stop the others. The
	 * callback is called on the main thread when all have run.
	 */
	public void backgroundSync(Context ctx, final SyncCompleteCallback callback) {
		// The application context keeps the thread from holding on to an activity.
		final Context app = ctx.getApplicationContext();
		// The list is copied, so syncs added while this thread runs wait for the next call.
		final List<Syncable> toRun = new ArrayList<Syncable>(syncs);
		new Thread(new Runnable() {
			public void run() {
				for (Syncable sync : toRun) {
					try {
						sync.sync(app);
					} catch (Exception e) {
						Log.w("SyncManager", sync.getClass().getSimpleName() + " failed", e);
					}
				}
				// The callback comes even when every sync failed.
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							callback.onManagerSyncComplete();
						}
					});
				}
			}
		}).start();
	}
}
