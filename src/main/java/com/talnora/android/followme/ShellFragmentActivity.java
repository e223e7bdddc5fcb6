package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.aas_meetings.R;

/**
 * An activity of the shell (outside a show) showing its screens in panes without a menu: the
 * first is the fragment class named by the extra "fragment", with the extra "args" as its
 * arguments. Its bar's icon goes back.
 */
public class ShellFragmentActivity extends PanesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View drawer = findViewById(R.id.drawer_layout);
		// These screens have no menu, so the drawer is kept shut.
		if (drawer instanceof DrawerLayout) {
			((DrawerLayout) drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		DefaultModule bar = new DefaultModule(this);
		bar.setIconAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		actionBar.addModule(bar);

		String fragmentClass = getIntent().getStringExtra("fragment");
		// On recreation the fragment manager restores the panes itself; adding the first fragment
		// again would duplicate it.
		if (savedInstanceState == null && fragmentClass != null) {
			addFirstPanesFragment(Fragment.instantiate(this, fragmentClass, getIntent().getBundleExtra("args")));
		}
	}

	@Override
	protected String getFragmentTag(Fragment fragment) {
		// A TimedFragment is tagged with its own fragmentTag, when it has one.
		if (fragment instanceof TimedFragment && ((TimedFragment) fragment).fragmentTag != null) {
			return ((TimedFragment) fragment).fragmentTag;
		}
		return super.getFragmentTag(fragment);
	}
}
