package com.talnora.android.followme;

import com.talnora.android.followme.DataClasses.QueryResults;

/** A book of the show's books table (argument "id"): its name, type and description. */
public class BookFragment extends SimpleWebTextFragment {
	public static final String TAG = "BookFragment";

	private String name;
	private String text;

	public BookFragment() {
		fragmentTag = TAG;
	}

	private void load() {
		// text doubles as the loaded flag, set before the query so a missing book is not queried
		// again.
		if (text != null) {
			return;
		}
		text = "";
		QueryResults rs = FMDatabase.getDatabase(activity).rawQuery("SELECT name, type, description FROM books WHERE serverId = ?",
				new String[] { getArguments().getString("id") });
		if (rs.moveToFirst()) {
			name = rs.getString(0);
			// The type is escaped and set in italics. The description goes in unescaped as the
			// show's HTML.
			text = (rs.isNull(1) ? "" : "<p><i>" + html(rs.getString(1)) + "</i></p>") + (rs.isNull(2) ? "" : rs.getString(2));
		}
		rs.close();
	}

	@Override
	protected String getTitle() {
		load();
		return name;
	}

	/** The description is the show's HTML. */
	@Override
	protected String getText() {
		load();
		return text;
	}
}
