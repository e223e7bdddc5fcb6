package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The quick access bar: a row of buttons, from the show's features.quickBarButtons, each opening
 * its link ("url") from the screen that is active.
 */
public class QuickAccessModule extends FlexibleActionBar.Module {

	public static final String NAME = "QuickAccess";

	private final Activity activity;
	private final LinearLayout view;
	private TimedFragment activeFragment;
	private boolean enabled = true;
	private int version = -1;

	public QuickAccessModule(Activity activity) {
		super(NAME);
		this.activity = activity;
		view = new LinearLayout(activity);
		view.setId(R.id.action_bar_quick_access);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Graphics.dpToPx(activity, 48)));
		view.setVisibility(View.GONE);
	}

	/** A bar for the activity with the show's buttons (features quickBarEnabled, quickBarButtons). */
	public static QuickAccessModule getInstance(Activity activity) {
		QuickAccessModule bar = new QuickAccessModule(activity);
		JSONObject record = SyncEngine.getShowRecord(activity);
		JSONObject features = record != null ? record.optJSONObject("features") : null;
		if (features != null) {
			bar.setEnabled(features.optBoolean("quickBarEnabled", true));
			JSONArray items = features.optJSONArray("quickBarButtons");
			if (items != null) {
				bar.loadMenuItems(items);
			}
			bar.setVersion(SyncEngine.getCurrentShowVersion(activity));
		}
		return bar;
	}

	/** The bar takes the theme's secondary colour ("secondary-theme-color") when it has one. */
	public static void styleSuperBar(QuickAccessModule bar, Map<String, ThemeVariable> themeVariables) {
		ThemeVariable color = themeVariables != null ? themeVariables.get("secondary-theme-color") : null;
		if (color != null && color.value != null) {
			try {
				bar.view.setBackgroundColor(Color.parseColor(color.value));
			} catch (IllegalArgumentException e) {
				bar.view.setBackgroundColor(Color.parseColor("#006BBD"));
			}
		}
	}

	/** The view the bar's drop shadow is drawn under: it is raised above the content. */
	public void setDropShadowTarget(View target) {
		if (target != null) {
			ViewCompat.setElevation(target, Graphics.dpToPx(activity, 4));
		}
	}

	@Override
	public View getModuleView() {
		return view;
	}

	/** The screen the buttons open their links from. */
	public void setActiveFragment(TimedFragment fragment) {
		activeFragment = fragment;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateVisibility();
	}

	public boolean enabled() {
		return enabled;
	}

	private void updateVisibility() {
		view.setVisibility(enabled && view.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	public int getVersion() {
		return version;
	}

	/** The show version the buttons were loaded for. */
	public void setVersion(int version) {
		this.version = version;
	}

	public int getItemCount() {
		return view.getChildCount();
	}

	public void clearMenu() {
		view.removeAllViews();
		updateVisibility();
	}

	/** Adds a button for each item: {"title": caption, "url": link of the show's scheme}. */
	public void loadMenuItems(JSONArray items) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			String caption = item.optString("title", item.optString("caption", ""));
			final String url = item.optString("url", item.optString("link", ""));

			TextView button = new TextView(activity);
			button.setText(SyncEngine.localizeString(activity, caption));
			button.setTextColor(0xFFFFFFFF);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			button.setGravity(Gravity.CENTER);
			button.setClickable(true);
			button.setBackgroundResource(R.drawable.quick_access_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (url.length() > 0) {
						PanesURILauncher.launchUri(activity, Uri.parse(url), activeFragment);
					}
				}
			});
			view.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		updateVisibility();
	}
}
