/*
 * Joins several adapters into one list by flattening their rows: each section takes an optional
 * header row followed by its own rows. Every position-based method walks the sections in order,
 * subtracting each section's size until the position falls inside one. View types are renumbered
 * the same way, with type 0 kept for headers, so the list can recycle views per section. Header
 * rows are built here as styled TextViews and are disabled, so only section rows respond to
 * clicks.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections, each an adapter of its own under a header row with the section's
 * title (the header rows can be left out). The headers take the list metrics' section-header
 * colours; one section's header can be highlighted (the current hour of a day's sessions).
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final Context ctx;
	private final boolean showHeaders;
	private final List<String> titles = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();
	/**
	 * -1 matches no section index, so no header is highlighted until setHighlightSection is
	 * called.
	 */
	private int highlightSection = -1;
	private int highlightColor;

	public SeparatedListAdapter(Context ctx) {
		// Headers are shown unless the two-argument constructor turns them off.
		this(ctx, true);
	}

	public SeparatedListAdapter(Context ctx, boolean showHeaders) {
		this.ctx = ctx;
		this.showHeaders = showHeaders;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	/** The header of the section (by its index) shows in the colour. */
	public void setHighlightSection(int section, int color) {
		highlightSection = section;
		highlightColor = color;
		notifyDataSetChanged();
	}

	private int headerRows() {
		return showHeaders ? 1 : 0;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			// Example: with headers, sections of 2 and 3 items give 3 + 4 = 7 rows.
			count += section.getCount() + headerRows();
		}
		return count;
	}

	/** The section's title for a header row, else the section's item. */
	@Override
	public Object getItem(int position) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter section = sections.get(s);
			int size = section.getCount() + headerRows();
			// Continuing the example, position 4 is past the first section's 3 rows and becomes 1
			// in the second section. After that section's header row it maps to its item 0.
			if (position < size) {
				if (showHeaders && position == 0) {
					return titles.get(s);
				}
				return section.getItem(position - headerRows());
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every section's own types; sections with 2 types and 1 type
		// give 4.
		int total = 1;
		for (Adapter section : sections) {
			total += section.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Each section's types are shifted past the header type and past the types of earlier
		// sections. With sections of 2 and 1 types, the first uses 1 and 2 and the second uses 3.
		int typeOffset = TYPE_HEADER + 1;
		for (Adapter section : sections) {
			int size = section.getCount() + headerRows();
			if (position < size) {
				if (showHeaders && position == 0) {
					return TYPE_HEADER;
				}
				return typeOffset + section.getItemViewType(position - headerRows());
			}
			position -= size;
			typeOffset += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// With headers shown, their rows are disabled, so not every row is enabled.
		return !showHeaders;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter section = sections.get(s);
			int size = section.getCount() + headerRows();
			if (position < size) {
				if (showHeaders && position == 0) {
					return getHeaderView(s, convertView);
				}
				// The recycled view is passed on unchanged; the list only offers views of the same
				// view type, and the renumbering keeps each type within one section.
				return section.getView(position - headerRows(), convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private View getHeaderView(int section, View convertView) {
		TextView header = convertView instanceof TextView ? (TextView) convertView : null;
		if (header == null) {
			header = new TextView(ctx);
			int padding = Graphics.dpToPx(ctx, 6);
			header.setPadding(padding * 2, padding, padding * 2, padding);
			header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			header.setTypeface(null, Typeface.BOLD);
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		// Colours are read from the list metrics on every call, so a recycled header takes current
		// values. Missing metrics fall back to a light grey background and dark grey text. A
		// highlighted section changes only its text colour.
		JSONObject colours = SyncEngine.getListMetrics(ctx, "default").optJSONObject("section-header");
		Integer background = colours != null ? ListUtils.getColorFromHex(colours.optString("background-color")) : null;
		Integer color = colours != null ? ListUtils.getColorFromHex(colours.optString("color")) : null;
		header.setBackgroundColor(background != null ? background : 0xFFEEEEEE);
		header.setTextColor(section == highlightSection ? highlightColor : (color != null ? color : 0xFF333333));
		header.setText(titles.get(section));
		return header;
	}
}
