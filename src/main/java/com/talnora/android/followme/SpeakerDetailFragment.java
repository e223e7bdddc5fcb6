/*
 * Renders a speaker's page as HTML built from a template, off the main thread. onActivityCreated
 * starts InitializeSpeakerDetailTask; its doInBackground loads the speaker into the speaker field
 * and fills the template through parseHeader, parseBio and parseSessions, and onPostExecute loads
 * the finished HTML into the web view. Each part is built inner block first: values are assigned,
 * the innermost block is parsed, then its enclosing item and section blocks, so the order of calls
 * inside each parse method matters. handleSpeakerAction builds the fragment for speaker links, and
 * only for an id found in the speakers table.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Temporal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * A speaker's page: photo, name, title and company, bio, and the speaker's sessions by time, each
 * opening its event (event://ID). Opens for the argument "id", or for speaker?speaker=ID.
 */
public class SpeakerDetailFragment extends FMTemplateFragment {
	public static final String TAG = "SpeakerDetailFragment";
	private static final String CAPTION_CONTEXT = "Speakers";

	/**
	 * Set by the background task and read by every parse method; it stays null when the load
	 * fails.
	 */
	Speaker speaker;

	/** A SpeakerDetailFragment for params' "speaker", or null when the show has no such speaker. */
	public static TimedFragment handleSpeakerAction(Context ctx, HashMap<String, String> params) {
		// A missing parameter and an id with no row in speakers both give null, so the caller
		// never gets a page that would load no speaker.
		String id = params.get("speaker");
		if (id == null || !FMDatabase.queryHasResults(ctx, "SELECT serverId FROM speakers WHERE serverId = ?", new String[] { id })) {
			return null;
		}
		TimedFragment fragment = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		fragment.setArguments(args);
		return fragment;
	}

	public SpeakerDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speaker Detail");
		new InitializeSpeakerDetailTask().execute();
	}

	private class InitializeSpeakerDetailTask extends AsyncTask<Void, Void, String> {

		/**
		 * Null is passed through as null because htmlEncode reads the string's length.
		 */
		private String escapeHtml(String text) {
			return text == null ? null : TextUtils.htmlEncode(text);
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... unused) {
			// Requires an "id" argument, as handleSpeakerAction supplies.
			String id = getArguments().getString("id");
			setActionBarTitle(SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
			try {
				// Load errors are reported silently and leave speaker null, which leads to the
				// empty page below.
				speaker = CoreAppsDatabase.getInstance(activity).load(Speaker.class, "serverId = ?", new String[] { id });
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			if (speaker == null) {
				// An empty string still reaches onPostExecute, which then loads a blank page.
				return "";
			}
			setTimedId(id);

			// The template is chosen by the caption context and the speaker id.
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, id);
			tpl.assign("DETAILTYPE", "speaker");
			parseHeader(tpl);
			parseBio(tpl);
			parseSessions(tpl);
			// Runs once, after all sections are parsed, so that main.content wraps every one of
			// them.
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		@Override
		protected void onPostExecute(String result) {
			// The view may be gone by the time the background work ends; in that case nothing is
			// loaded.
			if (webView == null) {
				return;
			}
			webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
		}

		private void parseHeader(Template tpl) {
			if (speaker.imageUrl != null && speaker.imageUrl.length() > 0) {
				// The call with false only checks for a cached copy. If one exists, the call with
				// true gives its local URL; otherwise the remote URL is shown and caching starts,
				// so a later opening can use the local copy.
				if (ImageCaching.localURLForURL(activity, speaker.imageUrl, false) != null) {
					tpl.assign("IMAGEURL", escapeHtml(ImageCaching.localURLForURL(activity, speaker.imageUrl, true).toString()));
				} else {
					tpl.assign("IMAGEURL", escapeHtml(speaker.imageUrl));
					ImageCaching.cacheURL(activity, speaker.imageUrl, null);
				}
				tpl.parse("main.content.section.item.image");
				tpl.parse("main.content.section.item");
			}

			tpl.assign("TEXT", escapeHtml(speaker.name));
			tpl.parse("main.content.section.item.title");
			tpl.parse("main.content.section.item");

			// The table block is parsed only when at least one row was added, so no empty table is
			// emitted. A value of only spaces counts as blank, but a shown value is not trimmed.
			boolean hasRows = false;
			if (speaker.title != null && speaker.title.trim().length() > 0) {
				parseTableRow(tpl, "Title", speaker.title);
				hasRows = true;
			}
			if (speaker.company != null && speaker.company.trim().length() > 0) {
				parseTableRow(tpl, "Company", speaker.company);
				hasRows = true;
			}
			if (hasRows) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
			}

			tpl.assign("SECTIONCLASS", "section-header");
			tpl.assign("SECTIONHEADERCLASS", "header");
			tpl.parse("main.content.section");
		}

		private void parseTableRow(Template tpl, String name, String value) {
			tpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
			tpl.assign("VALUE", escapeHtml(value));
			tpl.parse("main.content.section.item.table.table_row");
		}

		private void parseBio(Template tpl) {
			if (speaker.bio == null || speaker.bio.trim().length() == 0) {
				return;
			}
			// If the conversion yields nothing, the whole about section is left out.
			String bio = Html.convertPlainTextToHtml(activity, speaker.bio, 2);
			if (bio == null || bio.length() == 0) {
				return;
			}
			tpl.assign("TEXT", bio);
			tpl.parse("main.content.section.item.paragraph");
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONCLASS", "section-about");
			tpl.assign("SECTIONHEADERCLASS", "");
			tpl.parse("main.content.section");
		}

		private void parseSessions(Template tpl) {
			// GROUP BY keeps an event linked more than once to a single row; rows are ordered by
			// start time, then by sort text ignoring case.
			QueryResults sessions = FMDatabase.getDatabase(activity).rawQuery(
					"SELECT events.serverId, events.title, events.date, events.locationDescription FROM events "
					+ "INNER JOIN eventSpeakers ON eventSpeakers.eventId = events.serverId "
					+ "WHERE eventSpeakers.speakerId = ? AND eventSpeakers.deleted <> 1 AND events.deleted <> 1 "
					+ "GROUP BY events.serverId ORDER BY events.date, upper(events.sortText)",
					new String[] { speaker.serverId });
			// Without sessions there is no heading and no section.
			if (sessions.getCount() == 0) {
				return;
			}
			// One session gives the heading "Session"; two or more give "Sessions".
			tpl.assign("TEXT", SyncEngine.localizeString(activity, sessions.getCount() > 1 ? "Sessions" : "Session",
					sessions.getCount() > 1 ? "Sessions" : "Session", CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.heading");

			SimpleDateFormat dayFormat = Temporal.getDateFormat(activity);
			SimpleDateFormat timeFormat = Temporal.getTimeFormat(activity);
			// Both formats use the show's time zone, so times read as at the show and not as on
			// the device.
			dayFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			timeFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			while (sessions.moveToNext()) {
				tpl.assign("LINEONE", escapeHtml(sessions.getString(1)));
				tpl.parse("main.content.section.item.list.list_item.lineone");
				if (!sessions.isNull(2)) {
					// The stored date is in seconds; Date takes milliseconds, so 1700000000
					// becomes 1700000000000.
					Date date = new Date(sessions.getLong(2) * 1000);
					tpl.assign("LINETWO", escapeHtml(dayFormat.format(date) + ", " + timeFormat.format(date)));
					tpl.parse("main.content.section.item.list.list_item.linetwo");
				}
				if (!sessions.isNull(3) && sessions.getString(3).length() > 0) {
					tpl.assign("LINETHREE", escapeHtml(sessions.getString(3)));
					tpl.parse("main.content.section.item.list.list_item.linethree");
				}
				tpl.assign("ITEMURL", "event://" + sessions.getString(0));
				tpl.parse("main.content.section.item.list.list_item");
			}
			// The list and its item are parsed once, after the loop, so all sessions end up in a
			// single list.
			tpl.parse("main.content.section.item.list");
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONCLASS", "section-sessions");
			tpl.assign("SECTIONHEADERCLASS", "");
			tpl.parse("main.content.section");
		}
	}
}
