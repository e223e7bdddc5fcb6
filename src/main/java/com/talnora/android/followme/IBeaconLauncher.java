package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.Date;

/**
 * Opened from the notification of a beacon alert with a link (extras "url", "id": the alert's
 * serverId_triggerTime in epoch ms, "type"): marks that trigger read and opens the link in the
 * app (ScreenRendererActivity's "beaconurl").
 */
public class IBeaconLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		int separator = id != null ? id.lastIndexOf('_') : -1;
		if (separator > 0) {
			IBeaconAlert alert = new IBeaconAlert();
			alert.serverId = id.substring(0, separator);
			alert.date = new Date(Long.parseLong(id.substring(separator + 1)));
			alert.markAsRead(this);
		}

		Intent open = new Intent(this, ScreenRendererActivity.class);
		open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		open.putExtra("beaconurl", intent.getStringExtra("url"));
		startActivity(open);
		finish();
	}
}
