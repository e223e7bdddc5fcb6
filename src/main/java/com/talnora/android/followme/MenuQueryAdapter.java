package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A menu list over a query: one menu row per row of the cursor (which has an _id column), titled
 * by the cursor's second column, with the disclosure arrow.
 */
public class MenuQueryAdapter extends CursorAdapter {
	private final String disclosureIconPath;

	public MenuQueryAdapter(Context ctx, Cursor cursor, String disclosureIconPath) {
		// Flags 0: no auto-requery and no content observer, so new data shows only when the caller
		// swaps the cursor.
		super(ctx, cursor, 0);
		this.disclosureIconPath = disclosureIconPath;
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View row = ListUtils.getMenuLayout(ctx);
		ImageView arrow = (ImageView) row.findViewById(R.id.arrow);
		// The arrow is loaded once per new row; recycled rows keep it, so bindView only sets the
		// title.
		ImageLoader.getInstance().displayImage(disclosureIconPath, arrow, ListUtils.getListDisplayImageOptions());
		return row;
	}

	@Override
	public void bindView(View row, Context ctx, Cursor cursor) {
		TextView title = (TextView) row.findViewById(R.id.list_complex_title);
		// The title is read from column index 1, so the query must select it second.
		title.setText(cursor.getString(1));
	}
}
