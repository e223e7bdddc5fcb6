/*
 * Shows the session's translated title, preloads the newest saved rating, and on submit replaces
 * any stored rating with the chosen one. It then logs the action, broadcasts the session id and
 * closes. The submit button stays disabled until at least one star is chosen.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.aas_meetings.R;

import java.util.Date;

/**
 * Lets the user rate a session (argument "id") from one to five stars. The rating is kept in the
 * user's database for upload, and a "surveyCompleted" broadcast tells the lists to mark the
 * session rated.
 */
public class EventRatingFragment extends TimedFragment {

	public static final String TAG = "EventRatingFragment";
	private static final String CAPTION_CONTEXT = "Events";

	private String eventId;

	public EventRatingFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_event_rating);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// eventId is null when the fragment has no arguments.
		eventId = getArguments() != null ? getArguments().getString("id") : null;
		setTimedAction("Session Rating");
		setTimedId(eventId);
		setActionBarTitle(SyncEngine.localizeString(activity, "Rate Session", "Rate Session", CAPTION_CONTEXT));

		TextView title = (TextView) findViewById(R.id.event_rating_title);
		// The title is looked up by serverId and translated into the app's language. If no row
		// matches, the title view keeps its layout text.
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM events WHERE serverId = ?", new String[] { eventId });
		if (qr.moveToFirst()) {
			title.setText(Translation.getTranslation(activity, "title", qr.getString(0), SyncEngine.getLanguage(activity), eventId));
		}
		((TextView) findViewById(R.id.event_rating_prompt)).setText(SyncEngine.localizeString(activity, "rateSessionPrompt",
				"How would you rate this session?", CAPTION_CONTEXT));

		final RatingBar ratingBar = (RatingBar) findViewById(R.id.event_rating_bar);
		final Button submit = (Button) findViewById(R.id.event_rating_submit);
		submit.setText(SyncEngine.localizeString(activity, "Submit"));

		// Only the newest row counts, through date descending with limit 1. It presets the bar and
		// enables submit only for a positive value. With no saved row, submit keeps the state the
		// layout gives it.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ? ORDER BY date DESC LIMIT 1", new String[] { eventId });
		try {
			if (c.moveToFirst()) {
				ratingBar.setRating(c.getInt(0));
				submit.setEnabled(c.getInt(0) > 0);
			}
		} finally {
			c.close();
		}

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				// Zero stars can never be submitted, and any value from one up enables the button,
				// whether the user or the code set it.
				submit.setEnabled(rating >= 1);
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fractional ratings are rounded to whole stars, so 3.5 becomes 4 and 2.4 becomes
				// 2.
				saveRating(Math.round(ratingBar.getRating()));
			}
		});
	}

	private void saveRating(int rating) {
		// Deleting first leaves one row per session, the one inserted below.
		UserDatabase.getDatabase(activity).delete("userScheduleRatings", "scheduleId = ?", new String[] { eventId });
		ContentValues values = new ContentValues();
		values.put("scheduleId", eventId);
		values.put("rating", rating);
		// date is in Unix seconds and orders the ratings read back on open. synced is 0 so the new
		// row counts as not yet sent.
		values.put("date", new Date().getTime() / 1000);
		values.put("synced", 0);
		UserDatabase.getDatabase(activity).insert("userScheduleRatings", null, values);
		UserDatabase.logAction(activity, "Session Rated", eventId, Integer.toString(rating));

		Intent intent = new Intent("surveyCompleted");
		// Receivers find the rated session in the otherId extra.
		intent.putExtra("otherId", eventId);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		// Closes the rating screen once everything is saved and announced.
		popLastFragment();
	}
}
