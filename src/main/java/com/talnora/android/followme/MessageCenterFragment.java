/*
 * Loads the alerts from conferenceAlerts off the main thread into the messages list, which the
 * alerts adapter wraps directly. It keeps which alerts were opened as a set of server ids in the
 * "MessageCenter" preferences, read both by the row renderer and by getUnreadCount. The same
 * ListView switches between the alerts adapter and a friends adapter, each with its own click
 * listener. Static helpers find the live instance through the activity's menu or fragment tag to
 * refresh friends or open that tab. onCreateView must run before onActivityCreated, which wires
 * the views it found.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.Sync.PersonalActivitySync;
import com.talnora.android.followme.Sync.SyncManager;
import com.talnora.android.followme.aas_meetings.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The message center, in the menu pane: the user's name (tapping it opens the profile) and the
 * show's alerts (table conferenceAlerts), newest first. Opening an alert marks it read; the
 * dashboard's menu icon counts the unread ones.
 */
public class MessageCenterFragment extends TimedFragment {

	public static final String TAG = "MessageCenterFragment";
	private static final String PREFS = "MessageCenter", READ_ALERTS = "readAlerts";

	/** An alert of the show. */
	static class Message {
		String serverId, title, description;
		long date;

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Backs the alerts adapter as the same instance, so it is refilled in place, never replaced.
	 */
	private final List<Message> messages = new ArrayList<Message>();
	private TextView profileHeader;
	private ListView list;
	private ArrayAdapter<Message> adapter;
	private TextView friendsTab;
	private boolean showingFriends;
	/**
	 * Parallel lists: a friend's id and display name sit at the same index.
	 */
	private final List<String> friendIds = new ArrayList<String>();
	private final List<String> friendNames = new ArrayList<String>();
	private ArrayAdapter<String> friendsAdapter;
	/**
	 * The alerts click listener, kept so showFriends can restore it when switching back.
	 */
	private AdapterView.OnItemClickListener alertsClickListener;

	public MessageCenterFragment() {
		fragmentTag = TAG;
		useActionBar = false;
		inSidebar = true;
	}

	/** The width of the menu pane: its dimension, at most 85% of the screen. */
	public static int getMessageCenterWidth(Context ctx) {
		int width = ctx.getResources().getDimensionPixelSize(R.dimen.message_center_width);
		// E.g. a screen 1080 px wide caps the pane at 918 px, so a 1000 px dimension is cut to
		// 918.
		int max = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.85f);
		return Math.min(width, max);
	}

	/** The activity's message center, or null. */
	public static MessageCenterFragment getInstance(PanesActivity activity) {
		// The menu pane's fragment is tried first, then the fragment registered under TAG; null
		// when neither is a message center.
		Fragment menu = activity.mDelegate != null ? activity.mDelegate.getMenuFragment() : null;
		if (menu instanceof MessageCenterFragment) {
			return (MessageCenterFragment) menu;
		}
		Fragment tagged = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		return tagged instanceof MessageCenterFragment ? (MessageCenterFragment) tagged : null;
	}

	private static Set<String> readAlerts(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE);
		// Copied, since the set SharedPreferences returns must not be modified and openMessage
		// adds to it.
		return new HashSet<String>(prefs.getStringSet(READ_ALERTS, new HashSet<String>()));
	}

	private static List<Message> queryMessages(Context ctx) {
		List<Message> result = new ArrayList<Message>();
		Cursor c = null;
		try {
			// The date is stored in epoch seconds and multiplied by 1000 only when shown; a
			// runtime failure is reported and keeps the rows read so far.
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, title, description, date FROM conferenceAlerts ORDER BY date DESC", null);
			while (c != null && c.moveToNext()) {
				Message m = new Message();
				m.serverId = c.getString(0);
				m.title = c.getString(1);
				m.description = c.getString(2);
				m.date = c.getLong(3);
				result.add(m);
			}
		} catch (RuntimeException e) {
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/** How many of the show's alerts the user has not opened. */
	public static int getUnreadCount(Context ctx) {
		// Ids in the read set with no matching alert are ignored; e.g. 5 alerts with 2 of them
		// read gives 3.
		Set<String> read = readAlerts(ctx);
		int unread = 0;
		for (Message m : queryMessages(ctx)) {
			if (!read.contains(m.serverId)) {
				unread++;
			}
		}
		return unread;
	}

	/** Loads the alerts in the background; they show once loaded. */
	public void fetchMessageCenterData(final Context ctx) {
		// The task holds the application context where there is one, not the caller.
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		new AsyncTask<Void, Void, List<Message>>() {
			@Override
			protected List<Message> doInBackground(Void... params) {
				return queryMessages(app);
			}

			@Override
			protected void onPostExecute(List<Message> result) {
				// Refills the shared list in place, so the adapter, which holds this same list,
				// only needs notifying.
				messages.clear();
				messages.addAll(result);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_message_center);
		profileHeader = (TextView) v.findViewById(R.id.message_center_profile);
		list = (ListView) v.findViewById(R.id.message_center_list);
		friendsTab = (TextView) v.findViewById(R.id.message_center_friends_tab);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		useCustomBackground = false;
		adapter = new ArrayAdapter<Message>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Message m = getItem(position);
				TextView title = (TextView) row.findViewById(android.R.id.text1);
				TextView date = (TextView) row.findViewById(android.R.id.text2);
				title.setText(m.title);
				// Read state is looked up from preferences for each row drawn; unread alerts are
				// bold.
				title.setTypeface(null, readAlerts(getContext()).contains(m.serverId) ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
				// A date of zero or below shows blank; otherwise seconds become milliseconds, e.g.
				// 1700000000 becomes 1700000000000.
				date.setText(m.date > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(m.date * 1000L)) : "");
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(android.R.id.empty));
		((TextView) findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "No messages"));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes messages directly, as the alerts adapter shows that list
				// unfiltered.
				openMessage(messages.get(position));
			}
		});
		profileHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://profile"), getCurrentFragment());
			}
		});
		// The alerts click listener must already be set here, because setUpFriendsTab saves it.
		loadProfileData();
		setUpFriendsTab();
		// Alerts already in the list are not reloaded; the first creation starts the load.
		if (messages.isEmpty()) {
			fetchMessageCenterData(activity);
		}
	}

	private void openMessage(Message m) {
		Set<String> read = readAlerts(activity);
		// Set.add is false for an alert already read, which skips the write and refresh but still
		// shows the dialog.
		if (read.add(m.serverId)) {
			ShellUtils.getSharedPreferences(activity, PREFS, Context.MODE_PRIVATE).edit().putStringSet(READ_ALERTS, read).apply();
			adapter.notifyDataSetChanged();
			// Refreshes the unread count shown outside this fragment now that this alert is read.
			ScreenRendererActivity.updateNotifications(activity);
		}
		new AlertDialog.Builder(activity)
				.setTitle(m.title)
				.setMessage(m.description)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
				.show();
	}

	/** Shows the user's name from the profile ("FM_Profile"). */
	public void loadProfileData() {
		// Without the header view or an activity there is nothing to fill.
		if (profileHeader == null || activity == null) {
			return;
		}
		SharedPreferences prefs = MyProfileFragment.getProfileData(activity, false);
		// Both names empty trims to "" and falls back to "My Profile"; only a first name "Ann"
		// shows "Ann".
		String name = (prefs.getString(MyProfileFragment.FNAME, "") + " " + prefs.getString(MyProfileFragment.LNAME, "")).trim();
		profileHeader.setText(name.length() > 0 ? name : SyncEngine.localizeString(activity, "My Profile"));
	}

	/** The friends tab, "Friends (n)": tapping it switches the list between the alerts and the friends. */
	private void setUpFriendsTab() {
		// Relies on onActivityCreated having set the alerts listener first.
		alertsClickListener = list.getOnItemClickListener();
		friendsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, friendNames);
		// The count is added once updateFriendsData finishes.
		friendsTab.setText(SyncEngine.localizeString(activity, "Friends", "Friends", "Friends"));
		friendsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFriends(!showingFriends);
			}
		});
		updateFriendsData();
	}

	/** Shows the friends (a friend opens its detail in the menu) or the alerts. */
	private void showFriends(boolean show) {
		showingFriends = show;
		// Switching only swaps adapter, listener and empty text; the friends list is also reloaded
		// each time it is shown.
		list.setAdapter(show ? friendsAdapter : adapter);
		if (show) {
			updateFriendsData();
		}
		list.setOnItemClickListener(show ? new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendDetailFragment detail = new FriendDetailFragment();
				Bundle args = new Bundle();
				// The position maps to the id through friendIds, which matches friendNames index
				// for index.
				args.putString("serverid", friendIds.get(position));
				args.putBoolean("menuFragment", true);
				detail.setArguments(args);
				PanesURILauncher.openInMenu(activity, detail);
			}
		} : alertsClickListener);
		((TextView) findViewById(android.R.id.empty)).setText(show
				? SyncEngine.localizeString(activity, "noFriendsMessage", "You currently have no %%Friends%%. Click the + to add one now.", "Friends")
				: SyncEngine.localizeString(activity, "No messages"));
	}

	/** Reloads the friends tab from the user database (table friends), sorted by last name. */
	public void updateFriendsData() {
		// Does nothing before the views exist or without an activity.
		if (friendsTab == null || activity == null) {
			return;
		}
		final Context app = activity.getApplicationContext();
		new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected List<String[]> doInBackground(Void... params) {
				List<String[]> result = new ArrayList<String[]>();
				Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT serverId, firstName, lastName FROM friends ORDER BY upper(lastName)", null);
				try {
					while (c.moveToNext()) {
						result.add(new String[]{c.getString(0), c.getString(1) + " " + c.getString(2)});
					}
				} finally {
					// The cursor is closed even if reading a row throws.
					c.close();
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				// Both lists are refilled in place on the main thread, keeping ids and names
				// aligned for the click handler.
				friendIds.clear();
				friendNames.clear();
				for (String[] friend : result) {
					friendIds.add(friend[0]);
					friendNames.add(friend[1]);
				}
				friendsAdapter.notifyDataSetChanged();
				// E.g. three friends give "Friends (3)".
				friendsTab.setText(SyncEngine.localizeString(app, "Friends", "Friends", "Friends") + " (" + result.size() + ")");
			}
		}.execute();
	}

	/** Fetches the friends' activities from the show's server in the background. */
	public void updateActivityFeed() {
		if (activity == null) {
			return;
		}
		// Only the personal activity sync is queued before the background run.
		SyncManager manager = new SyncManager();
		manager.add(new PersonalActivitySync());
		manager.backgroundSync(activity, null);
	}

	/** Fetches the friends from the show's server in the background, then shows them in the activity's message center. */
	public static void refreshFriends(final Context ctx) {
		// The background work gets the application context, while the original ctx is kept to find
		// the message center afterwards.
		final Context app = ctx.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SyncEngine.updateFriends(app);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Only a PanesActivity context can lead to the live message center; otherwise the
				// fetched friends just wait for the next load.
				MessageCenterFragment mc = ctx instanceof PanesActivity ? getInstance((PanesActivity) ctx) : null;
				if (mc != null) {
					mc.updateFriendsData();
				}
			}
		}.execute();
	}

	/** Switches the activity's message center to its friends tab. */
	public static void openFriendsTab(Context ctx) {
		MessageCenterFragment mc = ctx instanceof PanesActivity ? getInstance((PanesActivity) ctx) : null;
		// The list and friends adapter exist only once the fragment's views were created and
		// wired.
		if (mc != null && mc.list != null && mc.friendsAdapter != null) {
			mc.showFriends(true);
		}
	}
}
