package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evernote.client.android.EvernoteSession;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Notes kept in Evernote instead of in the app. The user signs in with the Evernote SDK's own
 * login; a note asked for before that is parked in the user database (evernoteRef
 * EVERNOTE_PENDING_UPLOAD) and opened again once the login finishes. A note is handed to the
 * Evernote app on the device; the app sends nothing to Evernote itself.
 */
public class NotesConveniences {
	/**
	 * evernoteRef value of a row parked until the Evernote login finishes. The update after a send
	 * leaves rows with this value as they are.
	 */
	public static final String PENDING = "EVERNOTE_PENDING_UPLOAD";
	/**
	 * evernoteRef value of a note that was handed to the Evernote app.
	 */
	public static final String IN_EVERNOTE = "EVERNOTE_APP";
	private static final String EVERNOTE_PACKAGE = "com.evernote";

	/**
	 * The date a note is stored with in userNotes: the local time as the number yyMMddHHmm
	 * (2703151400 for 15 March 2027 14:00), which the notes list reads back.
	 */
	public static long noteDate() {
		// Locale.US keeps the digits ASCII so parseLong works in every locale. Ten digits always
		// fit in a long.
		return Long.parseLong(new SimpleDateFormat("yyMMddHHmm", Locale.US).format(new Date()));
	}

	/** Whether the show keeps notes in Evernote. */
	public static boolean useEvernote(Context ctx) {
		// Both are needed: the feature flag, which is off when unset, and an SDK session.
		return SyncEngine.isFeatureEnabled(ctx, "evernoteNotes", false) && EvernoteSession.getInstance() != null;
	}

	/** Whether the note of linkedId goes to Evernote: notes already written in the app stay here. */
	public static boolean useEvernote(Context ctx, String linkedId) {
		if (!useEvernote(ctx)) {
			return false;
		}
		// A record that already has note text written in the app, with no evernoteRef, keeps using
		// the in-app note.
		return !UserDatabase.queryHasResults(ctx,
				"SELECT rowid FROM userNotes WHERE linkedId = ? AND (evernoteRef IS NULL OR evernoteRef = '') AND notes IS NOT NULL AND notes <> ''",
				new String[] { linkedId });
	}

	/**
	 * Opens the note of the record linkedId (of type "event", "exhibitor" ...; linkedName is its
	 * name) in Evernote. For type "map" linkedId is the map, linkedName the note's text, rowid the
	 * map note's row and x, y its place on the map.
	 */
	public static void openEvernote(Activity activity, Fragment fragment, String type, String linkedId, String linkedName,
									String rowid, String x, String y) {
		EvernoteSession session = EvernoteSession.getInstance();
		if (session == null) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		boolean isMap = "map".equals(type);

		// Without a login nothing is sent. The request is parked as PENDING and the SDK login
		// starts.
		if (!session.isLoggedIn()) {
			// A map note already has its row, so it is only marked. Other notes get a new row.
			if (isMap) {
				ContentValues cv = new ContentValues();
				cv.put("evernoteRef", PENDING);
				db.update("userMapNotes", cv, "rowid = ?", new String[] { rowid });
			} else {
				ContentValues cv = new ContentValues();
				cv.put("linkedId", linkedId);
				cv.put("linkedName", linkedName);
				cv.put("noteType", type);
				cv.put("evernoteRef", PENDING);
				cv.put("date", noteDate());
				db.insert("userNotes", null, cv);
			}
			if (activity instanceof FragmentActivity) {
				session.authenticate((FragmentActivity) activity);
			} else {
				session.authenticate(activity);
			}
			return;
		}

		String title;
		String text = "";
		if (isMap) {
			title = SyncEngine.localizeString(activity, "Map Note") + " (" + x + ", " + y + ")";
			text = linkedName;
		} else {
			title = linkedName;
			// The newest non-NULL note of this record and type is sent. When there is none, the
			// text stays empty.
			Cursor c = db.rawQuery("SELECT notes FROM userNotes WHERE linkedId = ? AND noteType = ? AND notes IS NOT NULL ORDER BY date DESC",
					new String[] { linkedId, type });
			if (c.moveToFirst()) {
				text = c.getString(0);
			}
			c.close();
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Only the Evernote app may take the intent. Without it, startActivity throws
		// ActivityNotFoundException, which is handled below.
		intent.setPackage(EVERNOTE_PACKAGE);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
		try {
			// A fragment that is not added cannot start an activity, so the activity starts it
			// instead.
			if (fragment != null && fragment.isAdded()) {
				fragment.startActivity(intent);
			} else {
				activity.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity)
					.setMessage(SyncEngine.localizeString(activity, "evernoteNotInstalled", "The Evernote app is not installed."))
					.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
					.show();
			// Nothing is marked IN_EVERNOTE when nothing was sent.
			return;
		}

		// The note now lives in Evernote: lists show it with the Evernote adornment.
		ContentValues ref = new ContentValues();
		ref.put("evernoteRef", IN_EVERNOTE);
		if (isMap) {
			db.update("userMapNotes", ref, "rowid = ?", new String[] { rowid });
		} else {
			// Every row of this record and type is marked except parked PENDING rows. When none
			// match, a new IN_EVERNOTE row is inserted so the list can still show the note.
			int updated = db.update("userNotes", ref,
					"linkedId = ? AND noteType = ? AND (evernoteRef IS NULL OR evernoteRef <> ?)",
					new String[] { linkedId, type, PENDING });
			if (updated == 0) {
				ref.put("linkedId", linkedId);
				ref.put("linkedName", linkedName);
				ref.put("noteType", type);
				ref.put("date", noteDate());
				db.insert("userNotes", null, ref);
			}
		}
	}
}
