package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the app: syncs the show (anew when "force_sync" is set) and then opens the start
 * screen in a fresh task. It opens the start screen as soon as the sync is done ("no_delay").
 */
public class LaunchScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean force = getIntent().getBooleanExtra("force_sync", false);
		SyncEngine.sync(this, new SyncEngine.Delegate() {
			public void syncDone() {
				Intent intent = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}, force);
	}
}
