/*
 * onActivityCreated looks up one stored note and remembers its rowid and text as the baseline.
 * onPause then calls save, which compares the editor text to that baseline to choose between
 * nothing, an insert, an update or a delete. rowId -1 means no row exists yet; it is set after an
 * insert and reset after a delete, so later saves on the same screen go to the right row.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.aas_meetings.R;

/**
 * The user's note on one record (arguments "linkedId", "linkedName", "type": "event",
 * "exhibitor", "general" ...; "noteId": the row of a note to open). The note is kept in the user
 * database's userNotes table and saved when the screen is left; emptying it deletes it. Saving
 * broadcasts "noteUpdated".
 */
public class NotesFragment extends TimedFragment {
	public static final String TAG = "NotesFragment";

	private String linkedId;
	private String linkedName;
	private String type;
	/**
	 * Stays -1 until a stored note is found or inserted.
	 */
	private long rowId = -1;
	/**
	 * The text last loaded or saved; equal text means nothing to write.
	 */
	private String savedText = "";
	private EditText notesText;

	public NotesFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_notes);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Notes");

		Bundle args = getArguments();
		linkedId = args.getString("linkedId", "");
		linkedName = args.getString("linkedName", "");
		type = args.getString("type", "general");
		setTimedId(linkedId);

		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		String noteId = args.getString("noteId", "");
		Cursor c;
		// An explicit noteId wins; otherwise the newest matching note of this record and type, by
		// date, is opened, and with neither a blank note starts.
		if (noteId != null && noteId.length() > 0) {
			c = db.rawQuery("SELECT rowid, notes, linkedName FROM userNotes WHERE rowid = ?", new String[] { noteId });
		} else if (linkedId != null && linkedId.length() > 0) {
			c = db.rawQuery("SELECT rowid, notes, linkedName FROM userNotes WHERE linkedId = ? AND noteType = ? "
					+ "AND (evernoteRef IS NULL OR evernoteRef = '') ORDER BY date DESC", new String[] { linkedId, type });
		} else {
			c = null;
		}
		if (c != null) {
			if (c.moveToFirst()) {
				rowId = c.getLong(0);
				savedText = c.isNull(1) ? "" : c.getString(1);
				// The stored name fills in only when the arguments gave none.
				if ((linkedName == null || linkedName.length() == 0) && !c.isNull(2)) {
					linkedName = c.getString(2);
				}
			}
			c.close();
		}

		setActionBarTitle(SyncEngine.localizeString(activity, "Notes"));
		((TextView) findViewById(R.id.notes_title)).setText(linkedName);
		notesText = (EditText) findViewById(R.id.notes_text);
		notesText.setHint(SyncEngine.localizeString(activity, "Tap here to take notes"));
		notesText.setText(savedText);
	}

	@Override
	public void onPause() {
		super.onPause();
		save();
	}

	private void save() {
		if (notesText == null) {
			return;
		}
		String text = notesText.getText().toString();
		// Unchanged text writes nothing and sends no broadcast.
		if (text.equals(savedText)) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		// Whitespace-only text counts as empty: an existing row is deleted, and with no row
		// nothing is written, though the baseline, log and broadcast still follow.
		if (text.trim().length() == 0) {
			if (rowId >= 0) {
				db.delete("userNotes", "rowid = ?", new String[] { Long.toString(rowId) });
				rowId = -1;
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("notes", text);
			cv.put("linkedName", linkedName);
			cv.put("date", NotesConveniences.noteDate());
			// Every edit marks the note as not synced.
			cv.put("synced", 0);
			if (rowId >= 0) {
				db.update("userNotes", cv, "rowid = ?", new String[] { Long.toString(rowId) });
			} else {
				// Link and type are written only on insert; updates keep them.
				cv.put("linkedId", linkedId);
				cv.put("noteType", type);
				rowId = db.insert("userNotes", null, cv);
			}
		}
		// Becomes the new baseline, so a later pause with no edits skips saving.
		savedText = text;
		UserDatabase.logAction(activity, "Note Saved", linkedId);

		Intent intent = new Intent("noteUpdated");
		intent.putExtra("linkedId", linkedId);
		intent.putExtra("type", type);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
}
