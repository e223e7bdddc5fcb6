/*
 * Keeps a history of scanned codes and lists it. addToHistory stores each scanned value with a
 * timestamp in the user database's qrHistory table. The fragment reads all values newest first
 * into a simple list. A tapped value is launched only when it parses as a URI with a scheme.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.aas_meetings.R;

/**
 * The codes the scanner has read (user table qrHistory), newest first. Tapping a link opens it.
 */
public class QRHistoryFragment extends TimedFragment {

	public static final String TAG = "QRHistoryFragment";

	private ArrayAdapter<String> adapter;

	public QRHistoryFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	public static boolean hasQRHistory(Context ctx) {
		// True when at least one scan has been recorded.
		return UserDatabase.queryHasResults(ctx, "SELECT value FROM qrHistory", null);
	}

	public static void addToHistory(Context ctx, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		// Time of the scan in whole seconds since the epoch.
		values.put("date", System.currentTimeMillis() / 1000);
		UserDatabase.getDatabase(ctx).insert("qrHistory", null, values);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_qr_history);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("QR History");
		setActionBarTitle(SyncEngine.localizeString(activity, "History"));
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		// Scans stored in the same second have equal dates, so rowid, which grows with each
		// insert, keeps the newest first.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT value FROM qrHistory ORDER BY date DESC, rowid DESC", null);
		try {
			while (c.moveToNext()) {
				adapter.add(c.getString(0));
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			c.close();
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Values are trimmed before parsing; plain text with no scheme, such as "12345",
				// is not launched when tapped.
				Uri uri = Uri.parse(adapter.getItem(position).trim());
				if (uri.getScheme() != null) {
					PanesURILauncher.launchUri(activity, uri, QRHistoryFragment.this);
				}
			}
		});
	}
}
