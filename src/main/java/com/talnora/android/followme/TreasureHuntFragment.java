package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.mapsaurus.paneslayout.PanesActivity;

import org.altbeacon.beacon.Region;

import java.util.ArrayList;

/**
 * The show's treasure hunts (show tables treasureHunts, treasureHuntGoals): goals are completed
 * by finding their codes (user table completedGoals).
 */
public class TreasureHuntFragment {

	/** Records the goal of the hunt as completed with its code hash. */
	public static void completeGoal(Context ctx, String goalId, String huntId, String goalCode) {
		ContentValues values = new ContentValues();
		values.put("huntId", huntId);
		values.put("goalId", goalId);
		values.put("goalCode", goalCode);
		// Stored in epoch seconds, like the other dates in the user database.
		values.put("date", System.currentTimeMillis() / 1000);
		UserDatabase.getDatabase(ctx).insert("completedGoals", null, values);
		UserDatabase.logAction(ctx, "Treasure Hunt Goal Completed", goalId, huntId);
	}

	/**
	 * A goal found near a beacon whose hunt asks a survey first: the survey opens in the app on
	 * screen, and the goal is completed once it is answered.
	 */
	public static void handleBeaconGoalSurvey(Context ctx, Region region, ArrayList<String> surveyIds, final ArrayList<String> huntIds,
			final String goalId, String goalName, final String codeHash) {
		Activity activity = FMApplication.getActivity();
		// Nothing happens unless a pane screen is in front and the hunt has a survey; the goal
		// then stays open.
		if (!(activity instanceof PanesActivity) || surveyIds.isEmpty()) {
			return;
		}
		// The receiver is tied to the application context, so it keeps listening after the screen
		// that started it is gone.
		final Context app = ctx.getApplicationContext();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other surveys are ignored. The receiver unregisters on the first
				// match, so the goal is completed only once.
				if (goalId.equals(intent.getStringExtra("eventId"))) {
					LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
					// Only the first hunt id is recorded, even when several are given.
					completeGoal(app, goalId, huntIds.get(0), codeHash);
				}
			}
		}, new IntentFilter("surveyCompleted"));

		Bundle args = new Bundle();
		args.putString("huntSurvey", surveyIds.get(0));
		// The survey carries the goal id as otherId; the receiver above waits for a broadcast
		// whose eventId is this goal.
		args.putString("otherId", goalId);
		final Fragment survey = new SurveyFragment();
		survey.setArguments(args);
		final PanesActivity panes = (PanesActivity) activity;
		panes.runOnUiThread(new Runnable() {
			public void run() {
				// runOnUiThread runs this at once when already on the UI thread, and otherwise
				// posts it there.
				panes.addFragment(panes.getActiveFragment(), survey);
			}
		});
	}
}
