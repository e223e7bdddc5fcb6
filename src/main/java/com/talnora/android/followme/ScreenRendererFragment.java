/*
 * Draws one screen's items from the JSON that ScreenConveniences caches, using "dashboard" as the
 * row name when no name argument is given. render rebuilds every item view each time. It runs once
 * the activity exists, on the local DASHBOARD_REFRESH broadcast, and after an optional background
 * sync, while DASHBOARD_UPDATE_NOTIFICATIONS only calls updateIcon. The receiver lives from
 * onActivityCreated until onDestroy.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen of the show's screens table, the dashboard when no name is given: the row's json
 * holds a "title" and a "content" array whose elements ({"title", "subtitle", "url"}) show as
 * items; tapping one opens its link through PanesURILauncher.
 */
public class ScreenRendererFragment extends TimedFragment {

	/** Marks the activity that shows the dashboard. */
	public interface RefreshDashboardListener {
	}

	/**
	 * Null until onCreateView, so render returns early before then.
	 */
	private LinearLayout items;
	private TextView emptyText;

	/**
	 * One receiver serves both actions, and any action but the notification update redraws.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ScreenRendererActivity.DASHBOARD_UPDATE_NOTIFICATIONS.equals(intent.getAction())) {
				updateIcon();
			} else {
				render();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_screen_renderer);
		items = (LinearLayout) v.findViewById(R.id.screen_items);
		emptyText = (TextView) v.findViewById(android.R.id.empty);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		broadcasts.registerReceiver(receiver, new IntentFilter(ScreenRendererActivity.DASHBOARD_REFRESH));
		broadcasts.registerReceiver(receiver, new IntentFilter(ScreenRendererActivity.DASHBOARD_UPDATE_NOTIFICATIONS));

		// Uses the same fallback name as render, so the dashboard is timed as "dashboard".
		timedId = getScreenName() != null ? getScreenName() : "dashboard";
		setTimedAction("Screen");
		render();

		Bundle args = getArguments();
		if (args != null && args.getBoolean("startBgSync", false)) {
			// Removing the flag keeps a later onActivityCreated with the same arguments, such as
			// after recreation, from starting a second sync.
			args.remove("startBgSync");
			SyncEngine.sync(activity, new SyncEngine.Delegate() {
				@Override
				public void syncDone() {
					// The callback moves to the UI thread and draws only while the fragment is
					// still attached.
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (isAdded()) {
									render();
								}
							}
						});
					}
				}
			}, false);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the two registrations made in onActivityCreated.
		if (activity != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/** The screen's name; null for the dashboard opened without one. */
	public String getScreenName() {
		Bundle args = getArguments();
		String name = args != null ? args.getString("name") : null;
		// An empty name counts as none, so "" opens the dashboard.
		return name != null && name.length() > 0 ? name : null;
	}

	/** Draws the screen's items from its JSON. */
	private void render() {
		if (items == null || activity == null) {
			return;
		}
		String name = getScreenName() != null ? getScreenName() : "dashboard";
		// A missing row gives null, which leads to the fallback title, no items and the empty
		// text.
		JSONObject screen = ScreenConveniences.getScreenJson(activity, name);
		// Clearing first keeps repeated renders from stacking duplicate items.
		items.removeAllViews();

		String title = screen != null ? screen.optString("title", "") : "";
		if (title.length() == 0) {
			// A dashboard without a title shows the show's name; a screen named "maps" without one
			// shows "maps".
			title = "dashboard".equals(name) ? SyncEngine.getShowName(activity) : name;
		}
		if (!isHidden()) {
			// A hidden dashboard redraws its items only: the shared bar belongs to the screen on top.
			setActionBarTitle(SyncEngine.localizeString(activity, title != null ? title : ""));
		}

		JSONArray content = screen != null ? screen.optJSONArray("content") : null;
		int count = 0;
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				JSONObject element = content.optJSONObject(i);
				// Non-object elements are skipped and not counted, so an array holding only
				// strings shows the empty text.
				if (element != null) {
					items.addView(itemView(element));
					count++;
				}
			}
		}
		emptyText.setText(SyncEngine.localizeString(activity, "There is nothing to show here yet."));
		emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}

	private View itemView(JSONObject element) {
		int padding = Graphics.dpToPx(activity, 12);
		LinearLayout item = new LinearLayout(activity);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setBackgroundResource(R.drawable.screen_item_background);
		item.setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = Graphics.dpToPx(activity, 1);
		item.setLayoutParams(params);

		TextView title = new TextView(activity);
		// "title" falls back to "caption", then to empty text.
		title.setText(SyncEngine.localizeString(activity, element.optString("title", element.optString("caption", ""))));
		title.setTextColor(0xFF000000);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		item.addView(title);

		String subtitle = element.optString("subtitle", "");
		if (subtitle.length() > 0) {
			TextView sub = new TextView(activity);
			sub.setText(SyncEngine.localizeString(activity, subtitle));
			sub.setTextColor(0xFF666666);
			sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			item.addView(sub);
		}

		// "url" falls back to "link"; with neither, the item isn't clickable.
		final String link = element.optString("url", element.optString("link", ""));
		if (link.length() > 0) {
			item.setClickable(true);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PanesURILauncher.launchUri(activity, Uri.parse(link), ScreenRendererFragment.this);
				}
			});
		}
		return item;
	}

	/** On the dashboard the bar's icon opens the message center; its description counts the unread. */
	public void updateMessageCenterIcon() {
		// Does nothing before the bar or activity exists.
		if (defaultBar == null || activity == null) {
			return;
		}
		int unread = MessageCenterFragment.getUnreadCount(activity);
		// Three unread messages give "Menu (3)"; none gives just the localized "Menu".
		String description = SyncEngine.localizeString(activity, "Menu") + (unread > 0 ? " (" + unread + ")" : "");
		defaultBar.setIcon(ContextCompat.getDrawable(activity, R.drawable.ab_icon_menu), description);
	}
}
