package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.DataClasses.QueryResults;

/**
 * A document of the show's documents table (a show daily or show document; argument "id"),
 * opened from its URL in a page of its own, under its name.
 */
public class ShowDocumentsFragment extends HTMLViewFragment {
	public static final String TAG = "ShowDocumentsFragment";

	public ShowDocumentsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Looked up only when no URL was given. The arguments are changed in place, so the found
		// name and URL are kept with the fragment's state.
		if (args != null && args.getString("url") == null && args.getString("id") != null) {
			QueryResults rs = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT name, url FROM documents WHERE serverId = ?",
					new String[] { args.getString("id") });
			// An unknown id leaves the arguments as they were.
			if (rs.moveToFirst()) {
				args.putString("title", rs.getString(0));
				args.putString("url", rs.getString(1));
			}
			rs.close();
		}
	}
}
