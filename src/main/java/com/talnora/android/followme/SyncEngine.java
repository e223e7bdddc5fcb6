package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The show's data: its record, its settings and its sync with the show's server.
 */
public class SyncEngine {

	public static boolean isDevMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Images are cached in memory and on disk, so screens show them again without a download. */
	public static ImageLoaderConfiguration getImageLoaderConfig(Context ctx) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		return new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();
	}
}
