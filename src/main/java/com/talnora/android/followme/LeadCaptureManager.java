package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talnora.android.followme.scanner.ScannerCallback;

/**
 * Lead capture on an exhibitor's device: each attendee code scanned or typed in is kept once as
 * a lead (user table leads), with a message that says whether it is new.
 */
public class LeadCaptureManager {

	private final Activity activity;
	private final ControlCallback control;
	private final boolean resumeScanning;
	private ScannerCallback decoderCallback;

	/** resumeScanning: whether the scanner reads the next code once a lead is kept. */
	public LeadCaptureManager(Activity activity, ControlCallback control, boolean resumeScanning) {
		this.activity = activity;
		this.control = control;
		this.resumeScanning = resumeScanning;
	}

	public void setDecoderCallback(ScannerCallback decoderCallback) {
		this.decoderCallback = decoderCallback;
	}

	/** Asks for a code typed in; it is captured as a scanned one would be. */
	public void displayCodeEntryDialog() {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Enter Code"))
				.setView(input)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String code = input.getText().toString().trim();
						if (code.length() > 0) {
							captureLead(code);
						}
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
				.show();
	}

	public void captureLead(String code) {
		if (UserDatabase.queryHasResults(activity, "SELECT code FROM leads WHERE code = ?", new String[]{code})) {
			control.displayMessage(SyncEngine.localizeString(activity, "leadAlreadyCaptured", "This lead was already captured."));
		} else {
			ContentValues values = new ContentValues();
			values.put("code", code);
			values.put("date", System.currentTimeMillis() / 1000);
			UserDatabase.getDatabase(activity).insert("leads", null, values);
			UserDatabase.logAction(activity, "Lead Captured", code);
			control.displayMessage(SyncEngine.localizeString(activity, "leadCaptured", "Lead captured."));
		}
		if (resumeScanning && decoderCallback != null) {
			decoderCallback.resetStatusView();
			decoderCallback.continueScanning();
		}
	}
}
