package com.talnora.android.followme.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The look of the screens: the device's layout, the theme's background and colours.
 */
public class Theming {

	/** The theme variable naming the image shown behind the screens. */
	public static final String BACKGROUND_VARIABLE = "app-background-android";

	/** Tablets (600dp and wider on their short side) show the screens in two panes. */
	public static boolean isPanesTablet(Context ctx) {
		// smallestScreenWidthDp doesn't change on rotation, so the layout choice is the same in
		// both orientations.
		return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Shows the theme's background image in the screen's background web view
	 * (R.id.webBackground). False when the screen has none or the theme no background.
	 */
	public static boolean applyBackgroundWebView(Context ctx, View parentView) {
		if (parentView == null) {
			return false;
		}
		View view = parentView.findViewById(R.id.webBackground);
		String url = SyncEngine.getThemeResourceUrl(ctx, BACKGROUND_VARIABLE);
		// Without that view or a theme background, nothing on the screen changes.
		if (!(view instanceof WebView) || url == null) {
			return false;
		}
		WebView webView = (WebView) view;
		// Transparent, so the view paints no background of its own behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The URL sits inside url('...'), where a quote would end it. Quotes go in as %27.
		String html = "<html><body style=\"margin:0;background:url('" + url.replace("'", "%27")
				+ "') center / cover no-repeat;\"></body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		webView.setVisibility(View.VISIBLE);
		return true;
	}

	/** Styles a text button of the navigation bar: the bar's text colour and size. */
	public static void applyNavBarTheme(Context ctx, TextView button) {
		int padding = Graphics.dpToPx(ctx, 10);
		button.setTextColor(Color.WHITE);
		// In sp, so the size follows the user's font scale.
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setPadding(padding, 0, padding, 0);
		button.setClickable(true);
	}

	/** Text takes the colour as its text colour, an image as its tint, other views as background. */
	public static void applyViewColor(int color, View view) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		} else if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} else if (view != null) {
			// A null view is ignored.
			view.setBackgroundColor(color);
		}
	}

	/** An icon for the action bar. */
	public static Drawable getActionBarDrawable(Context ctx, int drawableId) {
		return ContextCompat.getDrawable(ctx, drawableId);
	}

	/** An icon for the action bar of an alliance app or of Follow Me; this app is Follow Me. */
	public static Drawable getActionBarDrawable(Context ctx, int allianceResId, int fmResId) {
		return getActionBarDrawable(ctx, fmResId);
	}

	/** Whether the list and its detail show side by side (on tablets). */
	public static boolean displayMultiPane(Context ctx) {
		return isPanesTablet(ctx);
	}

	/** Greys a control out and stops it from taking taps, or brings it back. */
	public static void toggleDisabled(View view, boolean disabled) {
		view.setEnabled(!disabled);
		view.setClickable(!disabled);
		// A disabled control is drawn at 40% opacity.
		view.setAlpha(disabled ? 0.4f : 1f);
	}

	/**
	 * Fills the text view from a cell definition: {"lines": [{"text": ..., "bold": true,
	 * "color": "#RRGGBB"}, ...]} (or a single {"text": ...}), one line each; lines after the first
	 * take fontColor unless they give a colour. The adornments follow the text, each as an image.
	 */
	public static void setAttributedString(Context ctx, TextView textView, JSONObject cellDef, Integer fontColor, Map<String, Drawable> adornments) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		JSONArray lines = cellDef.optJSONArray("lines");
		if (lines == null) {
			// The single-line form is wrapped as a list holding the definition itself.
			lines = new JSONArray().put(cellDef);
		}
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.optJSONObject(i);
			// Entries that aren't objects are skipped and add no line break.
			if (line == null) {
				continue;
			}
			// The break goes only between lines, never before the first.
			if (text.length() > 0) {
				text.append("\n");
			}
			int start = text.length();
			text.append(line.optString("text"));
			int end = text.length();
			// Only the first line is bold by default. It can opt out with "bold": false.
			if (line.optBoolean("bold", i == 0)) {
				text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			Integer color = null;
			// A colour that doesn't parse leaves the line in the view's own colour, not fontColor.
			// A first line without a colour also keeps the view's colour.
			if (line.has("color")) {
				try {
					color = Color.parseColor(line.optString("color"));
				} catch (IllegalArgumentException e) {
					color = null;
				}
			} else if (i > 0) {
				color = fontColor;
			}
			if (color != null) {
				text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (adornments != null) {
			// Adornments are square and as tall as the text size in pixels.
			int size = Math.round(textView.getTextSize());
			for (Drawable adornment : adornments.values()) {
				if (adornment == null) {
					continue;
				}
				// Copied and mutated, so the bounds set here don't change a drawable shared
				// elsewhere. A drawable without constant state is used as it is.
				Drawable d = adornment.getConstantState() != null ? adornment.getConstantState().newDrawable().mutate() : adornment;
				d.setBounds(0, 0, size, size);
				text.append(" ");
				int start = text.length();
				// The object replacement character is the placeholder that the ImageSpan draws
				// over. Adornments come in the map's iteration order.
				text.append("\uFFFC");
				text.setSpan(new ImageSpan(d), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		textView.setText(text);
	}
}
