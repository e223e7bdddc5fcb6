package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The show's beacon regions (show table beacons, a region per beacon named after its serverId)
 * and what happens on entering and leaving them: entering a region gives the alerts of its
 * beacon (show table beaconAlerts), each as its own rules allow (IBeaconAlert.triggerAlert);
 * a region counts as entered until it is left, so entering it again before that gives nothing.
 * Each trigger is kept in the user table triggeredBeaconAlerts (triggerDate in epoch ms).
 */
public class IBeaconManger {

	private static final String TAG = "IBeaconManger";
	private static final Set<String> enteredRegions = Collections.synchronizedSet(new HashSet<String>());

	public interface IBeaconRegionsListener {
		void gotRegionsList(ArrayList<Region> regions);
	}

	/** The regions to monitor: one per beacon of the show. */
	public static void getRegionsListSync(Context ctx, IBeaconRegionsListener listener) {
		ArrayList<Region> regions = new ArrayList<Region>();
		for (IBeacon beacon : beacons(ctx, "SELECT serverId, uuid, major, minor FROM beacons WHERE deleted <> 1", null)) {
			try {
				regions.add(beacon.getRegion());
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Beacon " + beacon.serverId + " has no valid uuid", e);
			}
		}
		listener.gotRegionsList(regions);
	}

	/** The beacon of an alert (by the alert's serverId), or null. */
	public static IBeacon getBeacon(Context ctx, String alertServerId) {
		List<IBeacon> found = beacons(ctx, "SELECT b.serverId, b.uuid, b.major, b.minor FROM beacons b, beaconAlerts a "
				+ "WHERE a.serverId = ? AND b.serverId = a.beaconId", new String[]{alertServerId});
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether the launcher starts watching for beacons: when the show turns its "beacons" feature on. */
	public static boolean shouldStartBeaconMonitoring(Context ctx) {
		return SyncEngine.isFeatureEnabled(ctx, "beacons", false);
	}

	/** Monitoring stopped: no region counts as entered any more. */
	public static void exitAllRegionsSync(Context ctx) {
		enteredRegions.clear();
	}

	public static void handleRegionEntrySync(Context ctx, Activity activity, Region region) {
		if (!enteredRegions.add(region.getUniqueId())) {
			return;
		}
		for (IBeaconAlert alert : alertsOfBeacon(ctx, region.getUniqueId())) {
			alert.triggerAlert(ctx, region);
			if (alert.date != null) {
				ScreenRendererActivity.updateNotifications(ctx, alert, alert.type);
			}
		}
	}

	public static void handleRegionExitSync(Context ctx, Activity activity, Region region) {
		enteredRegions.remove(region.getUniqueId());
	}

	/** Keeps a trigger of the alert, now, and returns its time. */
	public static Date triggerBeaconAlert(Context ctx, String serverId) {
		Date now = new Date();
		ContentValues values = new ContentValues();
		values.put("serverId", serverId);
		values.put("triggerDate", now.getTime());
		UserDatabase.getDatabase(ctx).insert("triggeredBeaconAlerts", null, values);
		return now;
	}

	/** Keeps a trigger of the alert given by a code, and logs the code with it. */
	public static Date triggerBeaconAlert(Context ctx, String serverId, IBeaconAlert alert, String code) {
		Date now = triggerBeaconAlert(ctx, serverId);
		UserDatabase.logAction(ctx, "Alert Code Triggered", serverId, code);
		return now;
	}

	/**
	 * The screen of a triggered alert without a link (scheme://alert?alert=serverId_triggerTime&type=...,
	 * from its notification): its title and description. Opening it marks that trigger read.
	 */
	public static Fragment alertFragment(Context ctx, Map<String, String> params) {
		String id = params.get("alert");
		int separator = id != null ? id.lastIndexOf('_') : -1;
		if (separator <= 0) {
			return null;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, description FROM beaconAlerts WHERE serverId = ?",
				new String[]{id.substring(0, separator)});
		if (c == null) {
			return null;
		}
		Bundle args = new Bundle();
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			args.putString("title", c.getString(0));
			args.putString("text", TextUtils.htmlEncode(c.isNull(1) ? "" : c.getString(1)).replace("\n", "<br>"));
		} finally {
			c.close();
		}
		IBeaconAlert alert = new IBeaconAlert();
		alert.serverId = id.substring(0, separator);
		alert.date = new Date(Long.parseLong(id.substring(separator + 1)));
		alert.markAsRead(ctx);
		Fragment fragment = new SimpleWebTextFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private static List<IBeacon> beacons(Context ctx, String sql, String[] args) {
		List<IBeacon> beacons = new ArrayList<IBeacon>();
		Cursor c = null;
		try {
			c = FMDatabase.getDatabase(ctx).rawQuery(sql, args);
			while (c != null && c.moveToNext()) {
				IBeacon beacon = new IBeacon();
				beacon.serverId = c.getString(0);
				beacon.uuid = c.getString(1);
				beacon.major = c.isNull(2) ? null : c.getInt(2);
				beacon.minor = c.isNull(3) ? null : c.getInt(3);
				beacons.add(beacon);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "No beacons", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return beacons;
	}

	private static List<IBeaconAlert> alertsOfBeacon(Context ctx, String beaconId) {
		List<IBeaconAlert> alerts = new ArrayList<IBeaconAlert>();
		Cursor c = null;
		try {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, code, type, title, description, actionUrl, "
					+ "filterList, startTime, endTime, repeatDuration FROM beaconAlerts WHERE beaconId = ? AND deleted <> 1",
					new String[]{beaconId});
			while (c != null && c.moveToNext()) {
				BeaconAlert data = new BeaconAlert();
				data.serverId = c.getString(0);
				data.code = c.getString(1);
				data.type = c.getString(2);
				data.title = c.getString(3);
				data.description = c.getString(4);
				data.actionUrl = c.getString(5);
				data.filterList = c.getString(6);
				data.startTime = c.getLong(7);
				data.endTime = c.getLong(8);
				data.repeatDuration = c.getInt(9);
				alerts.add(toAlert(data));
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "No beacon alerts", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return alerts;
	}

	private static IBeaconAlert toAlert(BeaconAlert data) {
		IBeaconAlert alert = new IBeaconAlert();
		alert.data = data;
		alert.serverId = data.serverId;
		alert.code = data.code;
		alert.type = data.type != null ? data.type : "beaconAlert";
		alert.title = data.title;
		alert.description = data.description;
		alert.actionUrl = data.actionUrl;
		alert.startTime = data.startTime > 0 ? new Date(data.startTime * 1000L) : null;
		alert.endTime = data.endTime > 0 ? new Date(data.endTime * 1000L) : null;
		alert.repeatDuration = data.repeatDuration;
		if (data.filterList != null && data.filterList.length() > 0) {
			try {
				alert.filterList = new JSONArray(data.filterList);
			} catch (JSONException e) {
				Log.w(TAG, "Alert " + data.serverId + " has an unreadable filter list", e);
			}
		}
		return alert;
	}
}
