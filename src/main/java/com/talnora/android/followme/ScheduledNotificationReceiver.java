package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reminders of schedule items: addNotification sets an alarm REMINDER_LEAD_MINUTES before the
 * item starts, and when it goes off this receiver posts a notification with the item's name, time
 * and place. A "custom_event" is a row of userScheduleItems (its id the rowid); any other type is
 * an event of the show (its id the event's serverId).
 */
public class ScheduledNotificationReceiver extends BroadcastReceiver {
	public static final String ACTION_REMIND = "com.talnora.android.followme.SCHEDULED_NOTIFICATION";
	static final String EXTRA_TYPE = "type";
	static final String EXTRA_ID = "id";
	static final String EXTRA_START = "start";
	static final String CHANNEL_ID = "schedule_reminders";
	static final int REMINDER_LEAD_MINUTES = 10;

	/** Reminders are on unless the show turns the feature off or the user turned them off. */
	public static boolean eventsEnabled(Context ctx) {
		return SyncEngine.isFeatureEnabled(ctx, "eventNotifications", true)
				&& ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("eventNotificationsEnabled", true);
	}

	/** Sets the reminder of an item starting at startMillis; an item already started gets none. */
	public static void addNotification(Context ctx, String type, String id, long startMillis) {
		long now = System.currentTimeMillis();
		// An item that has already started, or starts right now, gets no reminder.
		if (startMillis <= now) {
			return;
		}
		// Example: an item at 11:00 fires at 10:50. An item at 10:05, set at 10:00, fires now,
		// because 9:55 has already passed.
		long trigger = Math.max(now, startMillis - REMINDER_LEAD_MINUTES * 60 * 1000L);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, alarmIntent(ctx, type, id, startMillis));
	}

	public static void updateNotification(Context ctx, String type, String id, long startMillis) {
		removeNotification(ctx, type, id);
		addNotification(ctx, type, id, startMillis);
	}

	/** Cancels the item's reminder, and takes down its notification if it is showing. */
	public static void removeNotification(Context ctx, String type, String id) {
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Extras are not compared when PendingIntents are matched, so a start of 0 still finds the
		// alarm that was set with the real start.
		PendingIntent pendingIntent = alarmIntent(ctx, type, id, 0);
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
		NotificationManagerCompat.from(ctx).cancel(notificationTag(type, id), 0);
	}

	/** One PendingIntent per item: the data URI names the type and id, so alarms don't collide. */
	private static PendingIntent alarmIntent(Context ctx, String type, String id, long startMillis) {
		Intent intent = new Intent(ctx, ScheduledNotificationReceiver.class);
		intent.setAction(ACTION_REMIND);
		// Every alarm uses request code 0, so only this URI tells the intents of different items
		// apart.
		intent.setData(Uri.parse("schedule-reminder://" + Uri.encode(type) + "/" + Uri.encode(id)));
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_START, startMillis);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching intent, so a rescheduled item
		// carries its new start.
		return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
	}

	private static int immutableFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	private static String notificationTag(String type, String id) {
		return type + ":" + id;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Alarms set before reminders were turned off still fire, so the setting is checked again
		// here.
		if (!ACTION_REMIND.equals(intent.getAction()) || !eventsEnabled(ctx)) {
			return;
		}
		String type = intent.getStringExtra(EXTRA_TYPE);
		String id = intent.getStringExtra(EXTRA_ID);
		if (type == null || id == null) {
			return;
		}

		String name = null;
		String location = null;
		long start = intent.getLongExtra(EXTRA_START, 0);
		Cursor c = null;
		try {
			if ("custom_event".equals(type)) {
				c = UserDatabase.getDatabase(ctx).rawQuery(
						"SELECT name, location, date FROM userScheduleItems WHERE rowid = ? AND (isDeleted IS NULL OR isDeleted <> 1)",
						new String[]{id});
			} else {
				c = FMDatabase.getDatabase(ctx).rawQuery(
						"SELECT title, locationDescription, date FROM events WHERE serverId = ?",
						new String[]{id});
			}
			// The row's date replaces the start carried in the extra, so a moved item shows its
			// current time.
			if (c.moveToFirst()) {
				name = c.getString(0);
				location = c.isNull(1) ? null : c.getString(1);
				// The date is stored in seconds.
				start = c.getLong(2) * 1000;
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The item was removed after its reminder was set.
		if (name == null) {
			return;
		}

		SimpleDateFormat timeFormatter = Temporal.getTimeFormat(ctx);
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
		String text = timeFormatter.format(new Date(start));
		if (location != null && location.length() > 0) {
			text += " - " + location;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists only updates its name, so this runs on every
			// reminder.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ctx.getString(R.string.schedule_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(name)
				.setContentText(text)
				.setWhen(start)
				.setAutoCancel(true);
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
		}
		// Tagging the notification with type and id lets removeNotification cancel this item's
		// notification alone.
		NotificationManagerCompat.from(ctx).notify(notificationTag(type, id), 0, builder.build());
	}
}
