package com.talnora.android.followme.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.HashMap;

/**
 * Links and the files they point at.
 */
public class Links {

	/** The query parameters of the link; a link without a query (mailto:, tel:) has none. */
	public static HashMap<String, String> getUriParameters(Context ctx, Uri uri) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Opaque links such as mailto: and tel: throw on getQueryParameterNames, so they return an
		// empty map.
		if (uri == null || uri.isOpaque()) {
			return params;
		}
		for (String name : uri.getQueryParameterNames()) {
			// A repeated name keeps its first value: "?a=1&a=2" gives a=1.
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}

	/** A content link to the app's file that another app may open (through the app's FileProvider). */
	public static Uri createFileUri(Context ctx, File file) {
		// The authority must match the provider declared in the manifest. A file outside its
		// configured paths throws IllegalArgumentException.
		return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
	}

	/** The path of the file behind a file or media link, or null. */
	public static String getRealPathFromURI(Context ctx, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// A provider without the DATA column gives a column of -1, and so null.
			cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				return column >= 0 ? cursor.getString(column) : null;
			}
			return null;
		} finally {
			if (cursor != null) {
				// Closed on every return path.
				cursor.close();
			}
		}
	}
}
