package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONObject;

import java.text.Collator;
import java.util.Locale;

/**
 * The rows of the lists and menus and the look the theme's list and menu metrics give them
 * (SyncEngine.getListMetrics / getMenuMetrics, "default").
 */
public class ListUtils {

	/** Smallest and largest text size (sp) a list title may take. */
	private static final float MIN_TEXT_SIZE = 12f, MAX_TEXT_SIZE = 24f;

	private static DisplayImageOptions listImageOptions;

	/** A list row: bookmark button, logo, title, caption, location, adornments and disclosure arrow. */
	public static View getListLayout(Context ctx) {
		View row = LayoutInflater.from(ctx).inflate(R.layout.list_row_complex, null, false);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		applyRowMetrics(ctx, row, SyncEngine.getListMetrics(ctx, "default"));
		return row;
	}

	/** A universal search result row: kind, title, caption and disclosure arrow. */
	public static View getSearchResultLayout(Context ctx) {
		View row = LayoutInflater.from(ctx).inflate(R.layout.list_row_search_result, null, false);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		applyRowMetrics(ctx, row, SyncEngine.getListMetrics(ctx, "default"));
		return row;
	}

	/** A menu row: title and disclosure arrow. */
	public static View getMenuLayout(Context ctx) {
		View row = LayoutInflater.from(ctx).inflate(R.layout.list_row_menu, null, false);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		applyRowMetrics(ctx, row, SyncEngine.getMenuMetrics(ctx, "default"));
		return row;
	}

	private static void applyRowMetrics(Context ctx, View row, JSONObject metrics) {
		JSONObject rowMetrics = metrics.optJSONObject("row");
		if (rowMetrics != null) {
			Integer background = getColorFromHex(rowMetrics.optString("background-color"));
			if (background != null) {
				row.setBackgroundColor(background);
			}
		}
		applyPadding(ctx, row, metrics.optJSONObject("item-container"));

		JSONObject cell = metrics.optJSONObject("cell");
		if (cell != null) {
			applyFont(row.findViewById(R.id.list_complex_title), cell.optJSONObject("primary-font"));
			applyFont(row.findViewById(R.id.list_complex_caption), cell.optJSONObject("secondary-font"));
			applyFont(row.findViewById(R.id.list_complex_location), cell.optJSONObject("secondary-font"));
		}
	}

	private static void applyFont(View view, JSONObject font) {
		if (!(view instanceof TextView) || font == null) {
			return;
		}
		TextView text = (TextView) view;
		Integer color = getColorFromHex(font.optString("color"));
		if (color != null) {
			text.setTextColor(color);
		}
		if (font.has("size")) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) font.optDouble("size"));
		}
	}

	/** Pads the view by the "padding" (dp) of the metrics object. */
	private static void applyPadding(Context ctx, View view, JSONObject container) {
		JSONObject padding = container != null ? container.optJSONObject("padding") : null;
		if (padding != null) {
			view.setPadding(Graphics.dpToPx(ctx, padding.optInt("left")), Graphics.dpToPx(ctx, padding.optInt("top")),
					Graphics.dpToPx(ctx, padding.optInt("right")), Graphics.dpToPx(ctx, padding.optInt("bottom")));
		}
	}

	private static Integer getTableBackground(JSONObject metrics) {
		JSONObject table = metrics.optJSONObject("table");
		return table != null ? getColorFromHex(table.optString("background-color")) : null;
	}

	/** The colour of "#RRGGBB" (or "#AARRGGBB"), or null for an empty or bad value. */
	public static Integer getColorFromHex(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		try {
			return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The day picker of the lists: the table's background, laid out with the given params. */
	public static void applyDatePickerMetrics(Context ctx, RelativeLayout dateLayout, LinearLayout.LayoutParams params) {
		Integer background = getTableBackground(SyncEngine.getListMetrics(ctx, "default"));
		if (background != null) {
			dateLayout.setBackgroundColor(background);
		}
		dateLayout.setLayoutParams(params);
	}

	/** A header over a menu: the menu's section-header colours. */
	public static void applyMenuHeaderLayout(Context ctx, RelativeLayout header, LinearLayout.LayoutParams params) {
		JSONObject sectionHeader = SyncEngine.getMenuMetrics(ctx, "default").optJSONObject("section-header");
		if (sectionHeader != null) {
			Integer background = getColorFromHex(sectionHeader.optString("background-color"));
			if (background != null) {
				header.setBackgroundColor(background);
			}
			Integer color = getColorFromHex(sectionHeader.optString("color"));
			View title = header.findViewById(R.id.list_header_title);
			if (color != null && title instanceof TextView) {
				((TextView) title).setTextColor(color);
			}
		}
		header.setLayoutParams(params);
	}

	/** A menu row outside a list (an "All" button, say): the menu's row look. */
	public static void applyMenuLayout(Context ctx, LinearLayout layout, LinearLayout.LayoutParams params) {
		applyRowMetrics(ctx, layout, SyncEngine.getMenuMetrics(ctx, "default"));
		layout.setLayoutParams(params);
	}

	/** A menu list: the table's background and padding. */
	public static void applyMenuMetrics(Context ctx, ListView listView, JSONObject tableMetrics) {
		if (tableMetrics == null) {
			return;
		}
		Integer background = getColorFromHex(tableMetrics.optString("background-color"));
		if (background != null) {
			listView.setBackgroundColor(background);
		}
		applyPadding(ctx, listView, tableMetrics);
	}

	/** The views above a menu list (its "All" row and header): the table's background and padding. */
	public static void applyMenuMetrics(Context ctx, View view, JSONObject tableMetrics) {
		if (tableMetrics == null) {
			return;
		}
		Integer background = getColorFromHex(tableMetrics.optString("background-color"));
		if (background != null) {
			view.setBackgroundColor(background);
		}
		applyPadding(ctx, view, tableMetrics);
	}

	/** The search bar over a list: the list table's background. */
	public static void applySearchBarMetrics(Context ctx, LinearLayout searchBar) {
		Integer background = getTableBackground(SyncEngine.getListMetrics(ctx, "default"));
		if (background != null) {
			searchBar.setBackgroundColor(background);
		}
	}

	/** The "search across all data" row: a list row's look, laid out with the given params. */
	public static void applySearchLayoutMetrics(Context ctx, RelativeLayout searchLayout, LinearLayout.LayoutParams params) {
		JSONObject metrics = SyncEngine.getListMetrics(ctx, "default");
		JSONObject rowMetrics = metrics.optJSONObject("row");
		if (rowMetrics != null) {
			Integer background = getColorFromHex(rowMetrics.optString("background-color"));
			if (background != null) {
				searchLayout.setBackgroundColor(background);
			}
		}
		applyPadding(ctx, searchLayout, metrics.optJSONObject("item-container"));
		searchLayout.setLayoutParams(params);
	}

	/** The margin (px) above and below a menu: the menu table's top padding. */
	public static int getVerticalMenuMargins(Context ctx) {
		JSONObject table = SyncEngine.getMenuMetrics(ctx, "default").optJSONObject("table");
		JSONObject padding = table != null ? table.optJSONObject("padding") : null;
		return padding != null ? Graphics.dpToPx(ctx, padding.optInt("top")) : 0;
	}

	/** The row separator of a list: rowMetrics.separator's colour and thickness (dp). */
	public static void setMenuRowSeparator(Context ctx, ListView listView, JSONObject rowMetrics) {
		JSONObject separator = rowMetrics != null ? rowMetrics.optJSONObject("separator") : null;
		if (separator == null) {
			return;
		}
		Integer color = getColorFromHex(separator.optString("color"));
		listView.setDivider(new ColorDrawable(color != null ? color : Color.LTGRAY));
		listView.setDividerHeight(Graphics.dpToPx(ctx, separator.optInt("thickness", 1)));
	}

	/** The separator between list rows: the list row separator's colour. */
	public static Drawable getListSeparatorImage(Context ctx) {
		JSONObject rowMetrics = SyncEngine.getListMetrics(ctx, "default").optJSONObject("row");
		JSONObject separator = rowMetrics != null ? rowMetrics.optJSONObject("separator") : null;
		Integer color = separator != null ? getColorFromHex(separator.optString("color")) : null;
		return new ColorDrawable(color != null ? color : Color.LTGRAY);
	}

	/** The title takes up to maxLines lines, and the row grows with it. */
	public static void setMaxLinesParams(View row, TextView title, int maxLines) {
		title.setSingleLine(maxLines <= 1);
		title.setMaxLines(Math.max(1, maxLines));
		title.setEllipsize(TextUtils.TruncateAt.END);
		if (row.getLayoutParams() != null) {
			row.getLayoutParams().height = AbsListView.LayoutParams.WRAP_CONTENT;
			row.setLayoutParams(row.getLayoutParams());
		}
	}

	/** Keeps the text's size within MIN_TEXT_SIZE and MAX_TEXT_SIZE (sp). */
	public static void enforceTextSizeLimits(Context ctx, TextView text) {
		float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
		float sp = text.getTextSize() / scaledDensity;
		if (sp < MIN_TEXT_SIZE) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE);
		} else if (sp > MAX_TEXT_SIZE) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SIZE);
		}
	}

	/** Compares section titles the way people read them: case and accents do not count. */
	public static Collator getCollator() {
		Collator collator = Collator.getInstance(Locale.getDefault());
		collator.setStrength(Collator.PRIMARY);
		return collator;
	}

	/** Images of list rows: kept on disk, scaled to the view. */
	public static DisplayImageOptions getListDisplayImageOptions() {
		if (listImageOptions == null) {
			listImageOptions = listImageOptionsBuilder().build();
		}
		return listImageOptions;
	}

	/** The same, with an image shown while loading and one when loading fails or there is no address. */
	public static DisplayImageOptions getListDisplayImageOptions(int loadingImage, int failedImage) {
		return listImageOptionsBuilder().showImageOnLoading(loadingImage).showImageOnFail(failedImage)
				.showImageForEmptyUri(failedImage).build();
	}

	private static DisplayImageOptions.Builder listImageOptionsBuilder() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888);
	}

	/** Characters typed before a list filters itself (features.searchAutoStartLength). */
	public static int getSearchAutoStartLength(Context ctx) {
		return SyncEngine.getFeatureIntNamed(ctx, "searchAutoStartLength", 2);
	}

	/** Milliseconds after the last keystroke before a list filters itself (features.searchAutoStartDelay). */
	public static int getSearchAutoStartDelay(Context ctx) {
		return SyncEngine.getFeatureIntNamed(ctx, "searchAutoStartDelay", 500);
	}
}
