package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Whether the device is online, from the system's view of its networks (nothing is fetched).
 */
public class ConnectivityCheck {

	/** Told only when the device is online; otherwise the user is told there is no connection. */
	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	/** Told either way; captivePortal: the network is up but asks for a login first. */
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean captivePortal);
	}

	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener listener) {
		final boolean connected = isOnline(ctx) && !isCaptivePortal(ctx);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					listener.onConnectionEstablished();
				} else {
					showConnectionError(ctx,
							SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"),
							SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
							false, true);
				}
			}
		});
	}

	public static void isConnected(Context ctx, final ConnectivityDeterminedListener2 listener) {
		final boolean connected = isOnline(ctx);
		final boolean captivePortal = connected && isCaptivePortal(ctx);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onConnectionDetermined(connected, captivePortal);
			}
		});
	}

	/**
	 * Tells the user that the connection failed: a dialog over an activity (finishing it when
	 * finishActivity), or a toast.
	 */
	public static void showConnectionError(final Context ctx, String title, String message, final boolean finishActivity, boolean cancelable) {
		if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
			new AlertDialog.Builder(ctx)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(cancelable)
					.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (finishActivity) {
								((Activity) ctx).finish();
							}
						}
					})
					.show();
		} else {
			Toast.makeText(ctx, title, Toast.LENGTH_LONG).show();
		}
	}

	/** Tells the user that what they asked for needs a connection. */
	public static void showConnectivityRequiredDialog(Context ctx) {
		showConnectionError(ctx,
				SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"),
				SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
				false, true);
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	private static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static boolean isCaptivePortal(Context ctx) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm != null ? cm.getActiveNetwork() : null;
		NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
		return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
	}
}
