package com.talnora.android.followme;

import android.database.Cursor;

import com.talnora.android.followme.Utils.Temporal;

import java.util.Date;

/**
 * A lead captured by scanning a badge (argument "badgeId", the scanned code of the user
 * database's leads table): the code, when it was scanned, and the notes taken on it.
 */
public class LeadDetailFragment extends SimpleWebTextFragment {
	public static final String TAG = "LeadDetailFragment";

	public LeadDetailFragment() {
		fragmentTag = TAG;
	}

	private String badgeId() {
		return getArguments() != null ? getArguments().getString("badgeId") : null;
	}

	@Override
	protected String getTitle() {
		return SyncEngine.localizeString(activity, "Lead") + " " + badgeId();
	}

	@Override
	protected String getText() {
		StringBuilder text = new StringBuilder();
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT date FROM leads WHERE code = ? ORDER BY date", new String[] { badgeId() });
		if (c.moveToFirst() && !c.isNull(0)) {
			text.append("<p>").append(html(SyncEngine.localizeString(activity, "Scanned"))).append(' ')
					.append(html(Temporal.getDateTimeFormat(activity).format(new Date(c.getLong(0) * 1000)))).append("</p>");
		}
		c.close();
		c = UserDatabase.getDatabase(activity).rawQuery("SELECT notes FROM userNotes WHERE noteType = 'lead' AND linkedId = ? "
				+ "AND notes IS NOT NULL AND notes <> '' ORDER BY date", new String[] { badgeId() });
		while (c.moveToNext()) {
			text.append("<p>").append(html(c.getString(0))).append("</p>");
		}
		c.close();
		return text.toString();
	}
}
