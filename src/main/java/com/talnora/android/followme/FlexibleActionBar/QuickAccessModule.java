package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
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
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONArray;
import org.json.JSONObject;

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
