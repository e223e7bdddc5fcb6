/*
 * Shows one abstract, looked up by its serverId. The row is read off the UI thread, and the text
 * views are filled once the read is back. onActivityCreated reads the id, sets the timing and the
 * title, then starts LoadAbstractTask. The task fills its own fields plus the fragment's name and
 * type, and onPostExecute writes them to the views and sets loaded. Only after that does
 * populateActionBarMenuItems add the bookmark and visited buttons. Their toggles write to the user
 * database and redraw their icons from what is stored there.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One abstract (argument "id", its serverId): title, type and categories, authors, text and
 * keywords. While it is embargoed its text is held back, and with embargo type "all" its authors
 * and keywords too. The action bar bookmarks it (when the show lets abstracts be bookmarked) and,
 * for posters, marks it visited.
 */
public class AbstractDetailFragment extends TimedFragment {
	public static final String TAG = "AbstractDetailFragment";
	private static final String CAPTION_CONTEXT = "Abstracts";

	/**
	 * Null when the fragment has no arguments or no "id"; the task then reports the abstract as
	 * not found.
	 */
	String abstractId;
	String name;
	/**
	 * Written by the background task; a case-insensitive "poster" decides whether the visited
	 * button is offered.
	 */
	String type;
	ImageView bookmarkButton;
	ImageView visitedButton;
	/**
	 * Set only in onPostExecute; until then populateActionBarMenuItems adds nothing, because name,
	 * type and the id's row are not yet confirmed.
	 */
	boolean loaded = false;

	public AbstractDetailFragment() {
		fragmentTag = TAG;
	}

	/** Whether abstracts can be bookmarked in this show, so the star is offered. */
	public static boolean showBookmarkAbstractsButton(Context ctx) {
		return SyncEngine.isFeatureEnabled(ctx, "bookmarkAbstracts", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.abstract_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		abstractId = args != null ? args.getString("id") : null;
		setTimedAction("Abstract Detail");
		if (abstractId != null) {
			setTimedId(abstractId);
		}
		setActionBarTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
		// A new task runs on each activity creation; its results reach the views only while the
		// fragment is still added.
		new LoadAbstractTask().execute();
	}

	private class LoadAbstractTask extends AsyncTask<Void, Void, Boolean> {
		String classification;
		String authors;
		CharSequence body;
		String keywords;

		@Override
		protected Boolean doInBackground(Void... params) {
			if (abstractId == null) {
				return false;
			}
			QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT name, type, category, subCategory, authors, body, keywords, embargoType, isEmbargoed, embargoDate " +
					"FROM abstracts WHERE serverId = ?", new String[]{abstractId});
			if (qr == null || !qr.moveToFirst()) {
				return false;
			}
			name = qr.getString(0);
			type = qr.isNull(1) ? null : qr.getString(1);

			List<String> parts = new ArrayList<String>();
			// Columns 1 to 3 are type, category and subCategory; null or blank ones are dropped,
			// so type "Poster", a blank category and subCategory "Astro" join to "Poster · Astro".
			for (int i = 1; i <= 3; i++) {
				if (!qr.isNull(i) && qr.getString(i).trim().length() > 0) {
					parts.add(qr.getString(i).trim());
				}
			}
			classification = TextUtils.join(" \u00B7 ", parts);

			// The abstract counts as embargoed only when isEmbargoed is exactly 1; null or any
			// other value shows the full text.
			boolean embargoed = !qr.isNull(8) && qr.getInt(8) == 1;
			// With embargo type "all", authors and keywords stay null, which hides their views in
			// onPostExecute.
			boolean embargoedAll = embargoed && "all".equals(qr.getString(7));

			if (!embargoedAll) {
				authors = qr.isNull(4) ? null : qr.getString(4);
				if (authors == null || authors.trim().length() == 0) {
					// Blank authors text falls back to the speakers linked through
					// abstractAuthors, and stays null if there are none.
					authors = speakerNames();
				}
				keywords = qr.isNull(6) ? null : qr.getString(6);
			}

			if (embargoed) {
				String notice = SyncEngine.localizeString(activity, "This abstract is under embargo", "This abstract is under embargo", CAPTION_CONTEXT);
				if (!qr.isNull(9)) {
					SimpleDateFormat dateTimeFormatter = Temporal.getDateTimeFormat(activity);
					dateTimeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
					// embargoDate is in seconds since the epoch, hence the factor 1000 for Date;
					// it is formatted in the show's time zone, not the device's.
					notice += " " + SyncEngine.localizeString(activity, "until", "until", CAPTION_CONTEXT) + " "
							+ dateTimeFormatter.format(new Date(qr.getLong(9) * 1000));
				}
				body = notice;
			} else if (!qr.isNull(5)) {
				String text = qr.getString(5);
				// Only text containing "<" goes through Html.fromHtml; other text is shown as
				// stored.
				body = text.contains("<") ? Html.fromHtml(text) : text;
			}
			return true;
		}

		/** The abstract's authors as the show's speakers, when the abstract has no authors text. */
		private String speakerNames() {
			QueryResults speakers = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT speakers.name FROM abstractAuthors INNER JOIN speakers ON speakers.serverId = abstractAuthors.speakerId " +
					"WHERE abstractAuthors.abstractId = ?", new String[]{abstractId});
			List<String> names = new ArrayList<String>();
			// A null result simply ends the loop, giving no names.
			while (speakers != null && speakers.moveToNext()) {
				if (!speakers.isNull(0)) {
					names.add(speakers.getString(0));
				}
			}
			// Null rather than an empty string, so the caller can tell that nothing was found;
			// e.g. names A and B become "A, B".
			return names.isEmpty() ? null : TextUtils.join(", ", names);
		}

		@Override
		protected void onPostExecute(Boolean found) {
			// The fragment may have been detached while the query ran; its views and activity must
			// not be touched then.
			if (!isAdded()) {
				return;
			}
			if (!found) {
				setText(R.id.abstract_title, SyncEngine.localizeString(activity, "This abstract is not available", "This abstract is not available", CAPTION_CONTEXT));
				return;
			}
			// The view is logged only when the abstract was found.
			UserDatabase.logAction(activity, "Viewed Abstract", abstractId);
			setText(R.id.abstract_title, name);
			setText(R.id.abstract_classification, classification);
			setText(R.id.abstract_authors, authors);
			setText(R.id.abstract_body, body);
			if (keywords != null && keywords.trim().length() > 0) {
				setText(R.id.abstract_keywords, SyncEngine.localizeString(activity, "Keywords", "Keywords", CAPTION_CONTEXT) + ": " + keywords);
			} else {
				setText(R.id.abstract_keywords, null);
			}
			loaded = true;
			// The bar's buttons depend on what was loaded, so they are made again now; with no bar
			// yet, they are made when it attaches.
			if (defaultBar != null) {
				updateActionBarMenu();
			} else {
				clearMenuItems();
			}
		}
	}

	/**
	 * Any view id passed here must be a TextView in the layout; null or empty text hides the view
	 * entirely instead of leaving a blank gap.
	 */
	private void setText(int id, CharSequence text) {
		TextView view = (TextView) findViewById(id);
		view.setText(text);
		view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// Called again from onPostExecute through updateActionBarMenu, so the buttons appear once
		// loading ends.
		if (!loaded) {
			return;
		}
		if (showBookmarkAbstractsButton(activity)) {
			bookmarkButton = new ImageView(activity);
			bookmarkButton.setClickable(true);
			bookmarkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBookmark();
				}
			});
			updateBookmarkButton();
			items.add(bookmarkButton);
		}
		if (type != null && type.toLowerCase().equals("poster")) {
			visitedButton = new ImageView(activity);
			visitedButton.setClickable(true);
			visitedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleVisited();
				}
			});
			updateVisitedButton();
			items.add(visitedButton);
		}
	}

	private void toggleBookmark() {
		// The login check comes first; without a linked registration, nothing is written and the
		// dialog offers the profile screen.
		if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
			BookmarkManager.displayLoginRequiredDialog(activity, this, "RequireLoginToBookmarkAbstracts");
			return;
		}
		UserDatabase.toggleAbstractBookmark(activity, name, abstractId);
		FMPanesActivity.onAbstractBookmarkToggled(activity, abstractId, TAG);
		updateBookmarkButton();
	}

	private void updateBookmarkButton() {
		// The icon is read back from the database after each toggle, so it shows the stored state
		// rather than an assumed flip.
		boolean bookmarked = UserDatabase.isAbstractBookmarked(activity, abstractId);
		bookmarkButton.setImageDrawable(getActionBarDrawable(bookmarked ? R.drawable.favorite_actionbar : R.drawable.unfavorite_actionbar));
		bookmarkButton.setContentDescription(SyncEngine.localizeString(activity, bookmarked ? "Remove Bookmark" : "Bookmark"));
	}

	/**
	 * Any row with this serverId counts as visited.
	 */
	static boolean isVisited(Context ctx, String abstractId) {
		return UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[]{abstractId});
	}

	/** A visited poster has a row in userAbstractVisits; marking it again removes the row. */
	private void toggleVisited() {
		if (isVisited(activity, abstractId)) {
			UserDatabase.getDatabase(activity).delete("userAbstractVisits", "serverId = ?", new String[]{abstractId});
			UserDatabase.logAction(activity, "Abstract Unvisited", abstractId);
		} else {
			ContentValues values = new ContentValues();
			values.put("serverId", abstractId);
			// The visit time is stored in seconds since the epoch.
			values.put("date", System.currentTimeMillis() / 1000);
			UserDatabase.getDatabase(activity).insert("userAbstractVisits", null, values);
			UserDatabase.logAction(activity, "Abstract Visited", abstractId);
		}
		updateVisitedButton();
		// Receivers registered for "abstractUpdated" get no extras, only the notice that something
		// changed.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("abstractUpdated"));
	}

	private void updateVisitedButton() {
		boolean visited = isVisited(activity, abstractId);
		visitedButton.setImageDrawable(getActionBarDrawable(visited ? R.drawable.checked_actionbar : R.drawable.unchecked_actionbar));
		visitedButton.setContentDescription(SyncEngine.localizeString(activity, visited ? "Visited" : "Not Visited"));
	}
}
