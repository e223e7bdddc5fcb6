package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.mapsaurus.paneslayout.PanesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Renders the show picker's page for its ShellController: the installed show (the one this app
 * has synced) and the shows the server offers (GET {server}/shell/shows.json: {"shows": [{...,
 * "group"}]}), grouped in the order installed, featured, current, upcoming, past.
 */
public abstract class ShowListController {
	private static final String TAG = "ShowListController";
	/**
	 * This order is the sort order; server entries with any other group are dropped.
	 */
	static final List<String> GROUPS = Arrays.asList("installed", "featured", "current", "upcoming", "past");

	protected PanesActivity activity;
	protected ShellController parentController;
	protected boolean isInstalledList = false;
	protected boolean isBrowseList = false;

	public ShowListController(PanesActivity activity, Map<String, String> params, ShellController parentController) {
		this.activity = activity;
		this.parentController = parentController;
	}

	/** The page listing the shows (sorted by group), or null when it cannot be made. */
	public abstract String generateShowList(List<FMShow> shows);

	public void populateMenu(List<View> menuItems) {
	}

	public void populateSecondaryMenu(List<View> menuItems) {
	}

	/** Loads the shows in the background and gives their page to the shell controller. */
	public void reloadList() {
		new AsyncTask<Void, Void, List<FMShow>>() {
			@Override
			protected List<FMShow> doInBackground(Void... voids) {
				return loadShows(activity);
			}

			@Override
			protected void onPostExecute(List<FMShow> shows) {
				// showPage ignores a null page.
				parentController.showPage(generateShowList(shows));
			}
		}.execute();
	}

	static List<FMShow> loadShows(Context ctx) {
		List<FMShow> shows = new ArrayList<FMShow>();
		JSONObject record = SyncEngine.getShowRecord(ctx);
		String installed = SyncEngine.abbreviation(ctx);
		// The local record stands for the installed show when the server cannot be reached or does
		// not list it.
		JSONObject installedEntry = record;
		try {
			JSONArray offered = new JSONObject(SyncEngine.httpGet(SyncEngine.getServerUrl(ctx) + "/shell/shows.json")).optJSONArray("shows");
			for (int i = 0; offered != null && i < offered.length(); i++) {
				JSONObject entry = offered.getJSONObject(i);
				// The server's entry for the installed show replaces the local record and is
				// listed only as "installed", whatever its group.
				if (installed != null && installed.equals(entry.optString("abbreviation"))) {
					installedEntry = entry;
				} else if (GROUPS.contains(entry.optString("group"))) {
					shows.add(FMShow.fromJson(entry, entry.optString("group")));
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "No show list from the server", e);
		}
		// With no show installed, there is no "installed" entry.
		if (installed != null && installedEntry != null) {
			shows.add(FMShow.fromJson(installedEntry, "installed"));
		}
		Collections.sort(shows, new Comparator<FMShow>() {
			public int compare(FMShow a, FMShow b) {
				// Group indexes run 0-4, so the difference cannot overflow. The sort is stable, so
				// the server's order is kept within a group.
				return GROUPS.indexOf(a.group) - GROUPS.indexOf(b.group);
			}
		});
		return shows;
	}
}
