package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;

import org.altbeacon.beacon.Region;

import java.util.ArrayList;

/**
 * The show's beacon regions and what happens on entering and leaving them.
 */
public class IBeaconManger {

	public interface IBeaconRegionsListener {
		void gotRegionsList(ArrayList<Region> regions);
	}

	/** The regions to monitor; the show's beacons arrive with its data. */
	public static void getRegionsListSync(Context ctx, IBeaconRegionsListener listener) {
		listener.gotRegionsList(new ArrayList<Region>());
	}

	/** Whether the launcher starts watching for beacons: when the show turns its "beacons" feature on. */
	public static boolean shouldStartBeaconMonitoring(Context ctx) {
		return SyncEngine.isFeatureEnabled(ctx, "beacons", false);
	}

	public static void exitAllRegionsSync(Context ctx) {
	}

	public static void handleRegionEntrySync(Context ctx, Activity activity, Region region) {
	}

	public static void handleRegionExitSync(Context ctx, Activity activity, Region region) {
	}
}
