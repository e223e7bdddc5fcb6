/*
 * Shows a downloaded PDF handout as one image per page, next to an edit box for the user's notes
 * on it. handlePDFAction looks up the handout and a completed download of it, then either queues
 * the download or opens the viewer with the file's path in its arguments. onActivityCreated
 * renders the pages and loads the newest stored notes into both savedNotes and the box. onPause
 * compares the box with savedNotes, rewrites the userHandoutNotes row only when they differ, and
 * then broadcasts to the owner's detail screen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.aas_meetings.R;

import java.io.File;
import java.io.IOException;

/**
 * A downloaded PDF handout with the user's notes on it (arguments "handoutId", "type": "event" or
 * "exhibitor", "path": the downloaded file). Notes are kept in the user database's
 * userHandoutNotes table, saved when the screen is left; saving tells the owner's page
 * (sessionHandoutNotesUpdated / exhibitorHandoutNotesUpdated).
 */
public class PDFViewer extends TimedFragment {
	public static final String TAG = "PDFViewer";

	private String handoutId;
	private String type;
	/**
	 * The notes as last read from or written to the database; onPause writes only when the box
	 * differs from this. It starts empty, so a handout with no notes row and an empty box counts
	 * as unchanged.
	 */
	private String savedNotes = "";
	private EditText notes;

	public PDFViewer() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/** The caption of the handout menu's notes entry: taking notes, or editing the ones there are. */
	public static String getHandoutButtonText(Context ctx, String handoutId, String type, String captionContext) {
		if (UserDatabase.handoutHasNotes(ctx, handoutId, type)) {
			return SyncEngine.localizeString(ctx, "Edit Notes", "Edit Notes", captionContext);
		}
		return SyncEngine.localizeString(ctx, "Take Notes", "Take Notes", captionContext);
	}

	public static boolean handoutExists(Context ctx, String handoutId, String type) {
		// Matches on both server id and assigned type, so the same id under the other kind of
		// owner does not count.
		return FMDatabase.queryHasResults(ctx, "SELECT serverId FROM handouts WHERE serverId = ? AND assignedType = ?",
				new String[] { handoutId, type });
	}

	/**
	 * Opens the handout's notes screen once the handout is downloaded; before that it starts the
	 * download.
	 */
	public static void handlePDFAction(Activity activity, String handoutId, String type) {
		// Only the first handout row with this server id is used; with no row, nothing happens and
		// no download starts.
		QueryResults qr = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT assignedId, title, url FROM handouts WHERE serverId = ?", new String[] { handoutId });
		if (!qr.moveToFirst()) {
			return;
		}
		String owningId = qr.getString(0);
		String title = qr.getString(1);
		String url = qr.getString(2);

		String path = null;
		// A completed download counts when it matches this owner and handout id, or only the same
		// url, so a file fetched for another owner is reused.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT localPath FROM userDownloads WHERE completed = 1 AND ((owningServerId = ? AND id = ?) OR url = ?)",
				new String[] { owningId, handoutId, url });
		if (c.moveToFirst()) {
			path = c.getString(0);
		}
		c.close();

		// A recorded path whose file no longer exists is treated like no download. The handout is
		// queued again under a download type built from type, for example "event" gives
		// "eventHandout".
		if (path == null || !new File(path).exists()) {
			DownloadsManager.addDownload(activity, type + "Handout", owningId, null, handoutId, title, url);
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Downloading Handout"), Toast.LENGTH_SHORT).show();
			return;
		}

		PDFViewer viewer = new PDFViewer();
		Bundle args = new Bundle();
		args.putString("handoutId", handoutId);
		args.putString("type", type);
		args.putString("owningId", owningId);
		args.putString("title", title);
		args.putString("path", path);
		viewer.setArguments(args);
		// Outside a PanesActivity the viewer is built but never shown.
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).addFragment(viewer);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.pdf_viewer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		handoutId = args.getString("handoutId");
		type = args.getString("type");
		setTimedAction("Handout Notes");
		setTimedId(handoutId);
		setActionBarTitle(args.getString("title"));

		// Pages are drawn before the notes load; a render failure only shows a toast, and the
		// notes box is still set up.
		showPages(args.getString("path"));

		// Newest row first by date. onPause leaves at most one row per handout and type, so after
		// a save there is only one.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? ORDER BY date DESC",
				new String[] { handoutId, type });
		// A null notes column leaves savedNotes empty.
		if (c.moveToFirst() && !c.isNull(0)) {
			savedNotes = c.getString(0);
		}
		c.close();
		notes = (EditText) findViewById(R.id.pdf_notes);
		notes.setHint(SyncEngine.localizeString(activity, "Tap here to take notes"));
		notes.setText(savedNotes);
	}

	/**
	 * Renders each page synchronously at the screen width, into its own bitmap and ImageView
	 * appended to pdf_pages. For example, a 612x792 page on a 1080-pixel-wide screen gets height
	 * 1080*792/612 = 1397 after integer division. The Math.max guards keep a zero-width page from
	 * dividing by zero and keep the bitmap at least one pixel high.
	 */
	private void showPages(String path) {
		LinearLayout pages = (LinearLayout) findViewById(R.id.pdf_pages);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		ParcelFileDescriptor fd = null;
		PdfRenderer renderer = null;
		try {
			fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fd);
			for (int i = 0; i < renderer.getPageCount(); i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// The page is drawn onto white because a new ARGB_8888 bitmap starts transparent.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				// PdfRenderer allows one open page at a time, so each page is closed before the
				// next openPage.
				page.close();
				ImageView image = new ImageView(activity);
				image.setAdjustViewBounds(true);
				image.setImageBitmap(bitmap);
				pages.addView(image);
			}
		} catch (IOException | RuntimeException | LinkageError e) {
			e.printStackTrace();
			Toast.makeText(activity, SyncEngine.localizeString(activity, "The handout could not be opened."), Toast.LENGTH_SHORT).show();
		} finally {
			// The renderer is closed before the file descriptor it reads from.
			if (renderer != null) {
				renderer.close();
			}
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// notes is null when onActivityCreated never reached the edit box, so there is nothing to
		// save.
		if (notes == null) {
			return;
		}
		String text = notes.getText().toString();
		// Unchanged text writes nothing and sends no broadcast.
		if (text.equals(savedNotes)) {
			return;
		}
		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		// Delete then insert replaces every row for this handout and type. Text that is blank
		// after trimming leaves no row, which is how notes get deleted.
		db.delete("userHandoutNotes", "handoutId = ? AND type = ?", new String[] { handoutId, type });
		if (text.trim().length() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("handoutId", handoutId);
			cv.put("type", type);
			cv.put("owningId", getArguments().getString("owningId"));
			cv.put("notes", text);
			// Seconds since the epoch; onActivityCreated reads the newest row by this column.
			cv.put("date", System.currentTimeMillis() / 1000);
			db.insert("userHandoutNotes", null, cv);
		}
		// Recorded so that a later pause without edits writes nothing.
		savedNotes = text;

		// Any type other than "exhibitor" is announced to the event detail screen.
		Intent intent = new Intent("exhibitor".equals(type) ? ExhibitorDetailFragment.HANDOUT_NOTES_UPDATED
				: EventDetailFragment.HANDOUT_NOTES_UPDATED);
		intent.putExtra("id", handoutId);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
}
