package com.talnora.android.followme.FlexibleActionBar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * An activity with a FlexibleActionBar: setContentView puts the bar above the layout and its
 * control bar below it. Hosts with a second pane may have a second bar over it.
 */
public class FlexibleActionBarActivity extends FragmentActivity {

	protected FlexibleActionBar actionBar;
	protected FlexibleActionBar actionBarSecondary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = new FlexibleActionBar(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null, false));
	}

	@Override
	public void setContentView(View view) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (actionBar != null) {
			root.addView(actionBar.getActionBarContainer());
		}
		root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		if (actionBar != null) {
			root.addView(actionBar.getControlBar());
		}
		super.setContentView(root);
	}

	public FlexibleActionBar getFlexibleActionBar() {
		return actionBar;
	}

	public FlexibleActionBar getFlexibleActionBarSecondary() {
		return actionBarSecondary;
	}
}
