/*
 * Runs the runtime permission flow for the screens. requestPermission calls back at once when
 * everything is already granted. Otherwise it stores the message and callback under a fresh
 * request code, may show an explanation first, and asks the system. The host activity must forward
 * its results to onRequestPermissionsResult, which looks up the code, drops it and calls the
 * matching callback. Answers for codes this instance did not issue are ignored.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

/**
 * Asks for Android permissions on behalf of the screens. A permission the user has turned down
 * before is explained with the screen's message first; the answer reaches the screen's callback.
 */
public class PermissionHandler {

	public interface PermissionCallback {
		void onPermissionGranted();

		void onPermissionDenied();
	}

	/**
	 * Request codes count up from here, one for each request that is not granted at once.
	 */
	private static final int FIRST_REQUEST_CODE = 0x4D00;

	private final Activity activity;
	/**
	 * Requests still waiting for an answer, keyed by request code.
	 */
	private final SparseArray<PendingRequest> pending = new SparseArray<PendingRequest>();
	private int nextRequestCode = FIRST_REQUEST_CODE;

	private static class PendingRequest {
		final String message;
		final PermissionCallback callback;
		final boolean disabledMessage;

		PendingRequest(String message, PermissionCallback callback, boolean disabledMessage) {
			this.message = message;
			this.callback = callback;
			this.disabledMessage = disabledMessage;
		}
	}

	public PermissionHandler(Activity activity) {
		this.activity = activity;
	}

	public static boolean hasPermission(Context ctx, String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * False for an empty array.
	 */
	public static boolean hasAnyPermission(Context ctx, String[] permissions) {
		for (String permission : permissions) {
			if (hasPermission(ctx, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for an empty array, so a request for no permissions is granted at once.
	 */
	public static boolean hasAllPermissions(Context ctx, String[] permissions) {
		for (String permission : permissions) {
			if (!hasPermission(ctx, permission)) {
				return false;
			}
		}
		return true;
	}

	public void requestPermission(String message, String[] permissions, PermissionCallback callback) {
		requestPermission(message, permissions, callback, false);
	}

	/**
	 * With disabledMessage, a refusal is answered with the message too, so the user learns why
	 * the feature stays off.
	 */
	public void requestPermission(String message, final String[] permissions, PermissionCallback callback, boolean disabledMessage) {
		if (hasAllPermissions(activity, permissions)) {
			callback.onPermissionGranted();
			return;
		}
		// Each request gets its own code, so overlapping requests reach their own callbacks.
		final int requestCode = nextRequestCode++;
		pending.put(requestCode, new PendingRequest(message, callback, disabledMessage));

		boolean explain = false;
		for (String permission : permissions) {
			// The explanation is shown if any one of the permissions calls for a rationale.
			explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}
		// Without a message the system asks straight away. The explanation dialog cannot be
		// cancelled and has only OK, so the system request always follows it.
		if (explain && message != null) {
			new AlertDialog.Builder(activity)
					.setTitle(SyncEngine.localizeString(activity, "Permission needed"))
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(activity, permissions, requestCode);
						}
					})
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	/** Hands the system's answer to the screen that asked; the host activity forwards it here. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PendingRequest request = pending.get(requestCode);
		// Codes this instance never issued, or has already answered, are ignored.
		if (request == null) {
			return;
		}
		// Removed before the callback, so a repeated result for the same code calls nothing twice.
		pending.remove(requestCode);
		// An empty result array counts as denied; otherwise every permission has to be granted.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			request.callback.onPermissionGranted();
		} else {
			if (request.disabledMessage && request.message != null) {
				new AlertDialog.Builder(activity)
						.setMessage(request.message)
						.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null)
						.show();
			}
			request.callback.onPermissionDenied();
		}
	}
}
