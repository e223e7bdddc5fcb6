/*
 * Holds a beacon or geofence alert and decides whether and how it fires. The `triggerAlert`
 * overloads send type "treasureHuntGoal" to the treasure-hunt path and every other type to
 * `IBeaconManger.triggerBeaconAlert` followed by `pushNotification`. Unless forced, firing is
 * gated by `canBeTriggered`, which combines the start/end window with a minimum gap between
 * repeats taken from `triggeredBeaconAlerts` in the user database. The `date` set when an alert
 * fires is later used in notification ids, the alert URL and `markAsRead`. The treasure-hunt path
 * reads hunts and goals from the show database and completed goals from the user database.
 */
package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talnora.android.followme.DataClasses.BeaconAlert;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.IBeaconLauncher;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.MyProfileFragment;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TreasureHuntFragment;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Crypt;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.Date;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;

public class IBeaconAlert extends Alert {
	public String code;
	public String type;
	public String actionUrl;
	public String groupName;
	public String extendedAttributes;
	public String externalId;
	public String rev;
	public long version;
	public BeaconAlert data;
	public int minutesLong;
	public JSONArray filterList;
	public Date startTime;
	public Date endTime;
	public String triggerDistance;
	public String exhibitorId;
	public String subject;
	public boolean deleted = false;
	public int repeatDuration;
	
	private static final String GROUP_KEY_BEACONS = "group_key_beacons";

	/**
	 * The row is found by `serverId` plus the trigger time in milliseconds, so `date` must still
	 * hold the value set when the alert fired. The flag is set only if that row exists, and sync
	 * is notified in every case.
	 */
	@Override
	public void markAsRead(Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM triggeredBeaconAlerts WHERE serverId = ? " +
				"AND triggerDate = ?", new String[]{serverId, Long.toString(date.getTime())});
		if (c.moveToFirst()){
			UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredBeaconAlerts SET read = 1 " +
					"WHERE serverId = ? AND triggerDate = ?", new String[]{serverId, Long.toString(date.getTime())});
		}
		c.close();
		SyncEngine.userInfoUpdated(ctx);
	}

	/**
	 * Compares the other item's date against this one, which sorts newest first.
	 */
	@Override
	public int compareTo(FMUserData userData) {
		return userData.date.compareTo(date);
	}
	
	public IBeacon getBeacon(Context ctx){
		return IBeaconManger.getBeacon(ctx, serverId);
	}
	
	public void triggerAlert (Context ctx, Region region){
		triggerAlert(ctx, region, false);
	}
	
	/**
	 * Goal alerts are checked with `skipFilter` true, so the profile filter never blocks them;
	 * `forceTrigger` bypasses all checks.
	 */
	public void triggerAlert(Context ctx, Region region, boolean forceTrigger) {
		if ("treasureHuntGoal".equals(type)) {
			if(canBeTriggered(ctx, true) || forceTrigger){
				triggerTreasureHuntGoal(ctx, region);
			}
		} else{
			triggerAlert(ctx, forceTrigger);
		}
	}
	
	/**
	 * Both branches replace `date` with the trigger time recorded by `IBeaconManger`, which
	 * `pushNotification` then uses.
	 */
	public void triggerAlert(Context ctx, boolean forceTrigger){
		if (forceTrigger){
			date = IBeaconManger.triggerBeaconAlert(ctx, serverId);
			pushNotification(ctx, type);
		} else if (canBeTriggered(ctx, false)){
    		date = IBeaconManger.triggerBeaconAlert(ctx, serverId);
    		pushNotification(ctx, type);
		}
	}
	
	/**
	 * Passes `code` both to the trigger record and as the notification's type extra.
	 */
	public void triggerAlert(Context ctx, boolean forceTrigger, String code){
		if (forceTrigger){
			date = IBeaconManger.triggerBeaconAlert(ctx, serverId, this, code);
			pushNotification(ctx, code);
		} else if (canBeTriggered(ctx, false)){
    		date = IBeaconManger.triggerBeaconAlert(ctx, serverId, this, code);
    		pushNotification(ctx, code);
		}
	}
	
	public boolean canBeTriggered(Context ctx, boolean skipFilter){
		return isActiveAlert() && canRepeat(ctx, skipFilter);
	}
	
	/**
	 * Both bounds are exclusive and a missing bound is ignored. With start 10:00 and end 11:00,
	 * the alert is inactive at exactly 10:00 and active at 10:01; with neither bound set, it is
	 * always active.
	 */
	public boolean isActiveAlert() {
		Date now = new Date();
		if (startTime != null && endTime != null) {
			if (now.getTime() > startTime.getTime() && now.getTime() < endTime.getTime()) {
				return true;
			} else {
				return false;
			}
		} else if (startTime != null && endTime == null) {
			if (now.getTime() > startTime.getTime()) {
				return true;
			} else {
				return false;
			}
		} else if (endTime != null && startTime == null) {
			if (now.getTime() < endTime.getTime()) {
				return true;
			}else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * `repeatDuration` is in minutes, and 0 allows firing immediately without checking the profile
	 * filter. With 5, a last trigger 4 minutes ago gives 240000 ≤ 300000, so false; 6 minutes ago
	 * gives true. If no earlier trigger exists, or the query fails, the result is true.
	 */
	private boolean canRepeat(Context ctx, boolean skipFilter) {
		
		if (repeatDuration == 0) {
			return true;
		}
		else if (!skipFilter && filterList != null && filterList.length() > 0){
			if (!MyProfileFragment.passesFilter(ctx, filterList)) {
				return false;
			}
		}
		Cursor c = null;
		try {
			Date date = new Date();
			// Uses the `serverId` of the attached `BeaconAlert` data; only the newest row, first
			// in descending order, is read.
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT triggerDate FROM triggeredBeaconAlerts " +
					"WHERE serverId = ? ORDER BY triggerDate DESC", 
					new String[]{data.serverId});
			if (c.moveToFirst()) {
				Date triggerDate = new Date(c.getLong(0));
				long duration = date.getTime() - triggerDate.getTime();
				if (duration > repeatDuration * 60000L) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return true;
	}
	
	/**
	 * For each hunt, hashes the hunt id, a fixed string and the lower-cased code to find a
	 * matching goal, and skips goals already in `completedGoals`. A goal without a survey is
	 * completed and notified at once; a goal with a survey is handed to `handleBeaconGoalSurvey`.
	 */
	private void triggerTreasureHuntGoal(Context ctx, Region region){
		QueryResults hunts = null;
		Cursor completed = null;
		try {
			ShowDatabase fm = FMDatabase.getDatabase(ctx);
			hunts = fm.rawQuery(
					"SELECT serverId, surveyServerId, name FROM treasureHunts"
							,null);
			// Goals whose survey still has to be shown
			ArrayList<String> huntIds = new ArrayList<String>();
			ArrayList<String> surveyIds = new ArrayList<String>();
			while (hunts.moveToNext()) {
				String codeHash = Crypt.computeSHA1(hunts.getString(0) + 
							"TREASURE_HUNT_SALT_PLACEHOLDER" + code.toLowerCase());
				QueryResults c = fm.rawQuery(
						"SELECT serverId, treasureHuntId, surveyServerId, exhibitorId, name " +
						"FROM treasureHuntGoals WHERE codeHash = ?",
						new String[] {codeHash});
				completed = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ? " +
						"AND goalCode = ?", new String[] {hunts.getString(0), codeHash});
				if (completed.moveToFirst()) {
					completed.close();
					completed = null;
				} else if (c.moveToNext()) {
					if (type.equalsIgnoreCase("beaconAlert")) {
						UserDatabase.logAction(ctx, "iBeacon Alert Triggered", serverId);
					} else if (type.equalsIgnoreCase("geofencedAlert")) {
						UserDatabase.logAction(ctx, "GeoFenced Alert Triggered", serverId);
					}
					if (c.isNull(2) || "".equals(c.getString(2))) {
						TreasureHuntFragment.completeGoal(ctx, c.getString(0), c.getString(1), codeHash);
						date = IBeaconManger.triggerBeaconAlert(ctx, data.serverId);
						// The two `%@` markers are filled in order, first with the hunt name and
						// then with the goal name.
						String body = SyncEngine.localizeString(ctx, "treasureHuntBeaconSuccessMessage", "%@ - Completed %@");
						body = body.replaceFirst("%@", hunts.getString(2));
						body = body.replaceFirst("%@", c.getString(4));
						description = body;
						// The link opens the goal directly, using a separate URL host when the
						// user's profile is not yet filled out.
						if (MyProfileFragment.profileFilledOut(ctx)) {
							String goalUrl = SyncEngine.urlscheme(ctx) + "://hunt?hunt=" + hunts.getString(0) + "&openToGoal=" + c.getString(0);
							actionUrl = goalUrl;
						} else {
							String goalUrl = SyncEngine.urlscheme(ctx) + "://huntWithNoProfile?hunt=" + hunts.getString(0) + "&openToGoal=" + c.getString(0);
							actionUrl = goalUrl;
						}
						pushNotification(ctx, type);
					} else {
						QueryResults count = fm.rawQuery(
								"SELECT serverId FROM treasureHuntGoals WHERE treasureHuntId = ?",
								new String[] {c.getString(1)});
						Cursor countCompleted = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM completedGoals WHERE huntId = ?",
								new String[] {hunts.getString(0)});
						count.moveToFirst();
						countCompleted.moveToFirst();
						// Passes the goal on only while the completed count for the hunt does not
						// exceed its total goal count.
						if (countCompleted.getCount() <= count.getCount()) {
							huntIds.add(c.getString(1));
							surveyIds.add(c.getString(2));
							TreasureHuntFragment.handleBeaconGoalSurvey(ctx, region, surveyIds, huntIds, c.getString(0), c.getString(4), codeHash);
						}
					}
				}
			} 
		} catch (Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (null != completed && !completed.isClosed()){
				completed.close();
			}
		}
	}
	
	/**
	 * With a usable `actionUrl` (the literal "null" counts as missing), the notification opens
	 * `IBeaconLauncher`; otherwise it opens `ScreenRendererActivity` with an alert URL built from
	 * the data's `serverId` and `date`.
	 */
	private void pushNotification(Context context, String type) {

		Intent i;
		if(actionUrl != null && !actionUrl.equals("null")) {
			i = new Intent(context, IBeaconLauncher.class);
			i.putExtra("url", actionUrl);
			i.putExtra("id", serverId + "_" + date.getTime());
			i.putExtra("type", type);
		} else {
			i = new Intent(context, ScreenRendererActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("alerturl", SyncEngine.urlscheme(context) + "://alert?alert=" + data.serverId + "_" + date.getTime() + "&type=" + type + "&fromNotification=true");
		}
			
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String brandId = SyncEngine.slug(context);
		if(brandId == null || brandId.length() <= 0) brandId = SyncEngine.abbreviation(context);
		
		String pushId = "com.talnora.android.followme." + brandId + "_pushnotification";
		Long time = new Date().getTime();
		// A time-stamped action makes each intent distinct, so `PendingIntent.getActivity` with
		// request code 0 does not reuse an earlier pending intent's extras.
		i.setAction("com.talnora.android.followme." + brandId + "_pushnotification" + "_" + Long.toString(time));
		i.setFlags(i.getFlags() | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		PendingIntent intent = PendingIntent.getActivity(context, 0, i, 0);

		Notification notification;

		// From Android O onward a notification channel is required, so one is created per brand;
		// older versions use the compat builder with explicit vibration.
		if(Device.apiLevelCheck(Build.VERSION_CODES.O)){

			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(pushId, "Scheduled Notifications", importance);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);

			notificationManager.createNotificationChannel(notificationChannel);

			Notification.Builder notificationBuilder = new Notification.Builder(context, pushId)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.notification)
					.setContentTitle(title)
					.setContentText(description);

			notificationBuilder.setContentIntent(intent);

			notification = notificationBuilder.build();
		} else {
			int notificationIcon = Device.apiLevelCheck(Build.VERSION_CODES.LOLLIPOP) ? R.drawable.notification : R.drawable.icon;

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setAutoCancel(true)
					.setSmallIcon(notificationIcon)
					.setContentTitle(title)
					.setContentText(description);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

			notificationBuilder.setContentIntent(intent);

			notificationBuilder.setVibrate(new long[] {500, 1000});

			int defaults = NotificationCompat.DEFAULT_VIBRATE;
			notificationBuilder.setDefaults(defaults);

			notification = notificationBuilder.build();
		}

		// The id comes from the current time, so a new notification normally gets its own id
		// rather than replacing an earlier one.
		notificationManager.notify(Long.toString(time).hashCode(), notification);
	}
}
