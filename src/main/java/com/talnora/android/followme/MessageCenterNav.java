package com.talnora.android.followme;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

/**
 * The navigation bar of a screen opened in the menu pane (R.id.message_center_navbar, an empty
 * horizontal LinearLayout of the screen's layout): a back icon, the title, the screen's items
 * and, at the far right, items such as Cancel. Back returns to what the menu showed before.
 */
public class MessageCenterNav {

	private final TimedFragment fragment;
	private final ImageView icon;
	private final LinearLayout menuItems;
	private final LinearLayout rightItems;

	/** rootScreen: the menu's first screen, which has nothing to go back to (no back icon). */
	public MessageCenterNav(TimedFragment fragment, View navbar, String title, boolean rootScreen) {
		this.fragment = fragment;
		Activity ctx = fragment.getActivity();
		LinearLayout bar = (LinearLayout) navbar;
		// Earlier contents are cleared, so building a bar again on the same view does not stack a
		// second set of items.
		bar.removeAllViews();
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(ctx.getResources().getColor(R.color.shell_bar));
		// The bar is at least 48 dp tall, with 8 dp padding at each end and after the icon.
		bar.setMinimumHeight(Graphics.dpToPx(ctx, 48));
		int padding = Graphics.dpToPx(ctx, 8);
		bar.setPadding(padding, 0, padding, 0);
		bar.setVisibility(View.VISIBLE);

		icon = new ImageView(ctx);
		icon.setImageResource(R.drawable.ab_icon_back);
		icon.setContentDescription(ctx.getString(R.string.shell_back));
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Graphics.dpToPx(ctx, 32), Graphics.dpToPx(ctx, 32));
		iconParams.rightMargin = padding;
		bar.addView(icon, iconParams);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// GONE, not INVISIBLE, so on the root screen the title moves left into the icon's space.
		setIconEnabled(!rootScreen);

		TextView titleView = new TextView(ctx);
		titleView.setText(title);
		titleView.setTextColor(0xFFFFFFFF);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// With zero width and weight 1, the title takes the space left by the icon and items and
		// ellipsizes, keeping the item groups at the right.
		bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		menuItems = new LinearLayout(ctx);
		menuItems.setGravity(Gravity.CENTER_VERTICAL);
		bar.addView(menuItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rightItems = new LinearLayout(ctx);
		rightItems.setGravity(Gravity.CENTER_VERTICAL);
		// This is added last, so it sits at the far right.
		bar.addView(rightItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private static void detach(View v) {
		// A view can have only one parent; addView throws if the view is still attached elsewhere.
		if (v.getParent() != null) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}

	public void addMenuItem(View v) {
		detach(v);
		menuItems.addView(v);
	}

	public void removeMenuItem(View v) {
		// Removing a view that is not in the group does nothing.
		menuItems.removeView(v);
	}

	public void addRightMenuItem(View v) {
		detach(v);
		rightItems.addView(v);
	}

	public void removeRightMenuItem(View v) {
		rightItems.removeView(v);
	}

	/** Back to the menu's previous screen; from its first one the menu closes. */
	public void back() {
		Activity activity = fragment.getActivity();
		// If the fragment is detached, getActivity() is null and back does nothing.
		if (!(activity instanceof FragmentActivity)) {
			return;
		}
		FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		// This pops the top entry of the activity's support back stack. With an empty stack, the
		// menu is hidden instead.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else if (activity instanceof PanesActivity) {
			((PanesActivity) activity).hideMenu();
		}
	}

	/** Opens the fragment in the menu pane, above this screen. */
	public void openInMenu(Fragment next) {
		PanesURILauncher.openInMenu(fragment.getActivity(), next);
	}
}
