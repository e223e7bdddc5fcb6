package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import java.util.List;

/**
 * The standard row of the action bar: an icon (back, or home when the home button is shown, or
 * one a screen sets), the title and subtitle, the screen's menu items and, at the far right,
 * items such as a Cancel button.
 */
public class DefaultModule extends FlexibleActionBar.Module {

	public static final String NAME = "Default";

	private final Context ctx;
	private final LinearLayout view;
	private final ImageView icon;
	private final TextView title;
	private final TextView subtitle;
	private final LinearLayout menuItems;
	private final LinearLayout rightItems;
	private boolean homeButtonEnabled = false;

	public DefaultModule(Context ctx) {
		super(NAME);
		this.ctx = ctx;
		int height = Graphics.dpToPx(ctx, 48);
		int padding = Graphics.dpToPx(ctx, 8);

		view = new LinearLayout(ctx);
		view.setId(R.id.action_bar_default_module);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setMinimumHeight(height);
		view.setPadding(padding, 0, padding, 0);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

		icon = new ImageView(ctx);
		icon.setId(R.id.action_bar_icon);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Graphics.dpToPx(ctx, 32), Graphics.dpToPx(ctx, 32));
		iconParams.rightMargin = padding;
		view.addView(icon, iconParams);

		LinearLayout titles = new LinearLayout(ctx);
		titles.setOrientation(LinearLayout.VERTICAL);
		titles.setGravity(Gravity.CENTER_VERTICAL);
		view.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

		title = new TextView(ctx);
		title.setId(R.id.action_bar_title);
		title.setTextColor(0xFFFFFFFF);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		titles.addView(title);

		subtitle = new TextView(ctx);
		subtitle.setId(R.id.action_bar_subtitle);
		subtitle.setTextColor(0xFFE0E0E0);
		subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		subtitle.setSingleLine(true);
		subtitle.setEllipsize(TextUtils.TruncateAt.END);
		subtitle.setVisibility(View.GONE);
		titles.addView(subtitle);

		menuItems = new LinearLayout(ctx);
		menuItems.setOrientation(LinearLayout.HORIZONTAL);
		menuItems.setGravity(Gravity.CENTER_VERTICAL);
		view.addView(menuItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rightItems = new LinearLayout(ctx);
		rightItems.setOrientation(LinearLayout.HORIZONTAL);
		rightItems.setGravity(Gravity.CENTER_VERTICAL);
		view.addView(rightItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		resetIcon();
	}

	@Override
	public View getModuleView() {
		return view;
	}

	public void setTitle(String value) {
		title.setText(value);
	}

	public void setSubtitle(String value) {
		subtitle.setText(value);
		subtitle.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setIconEnabled(boolean enabled) {
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public boolean isIconVisible() {
		return icon.getVisibility() == View.VISIBLE;
	}

	public void setIconAction(View.OnClickListener action) {
		icon.setOnClickListener(action);
	}

	public void setIcon(Drawable drawable, String description) {
		icon.setImageDrawable(drawable);
		icon.setContentDescription(description);
	}

	/** Back to the icon of the bar's state: home when the home button is shown, else back. */
	public void resetIcon() {
		if (homeButtonEnabled) {
			icon.setImageResource(R.drawable.ab_icon_home);
			icon.setContentDescription(ctx.getString(R.string.shell_home));
		} else {
			icon.setImageResource(R.drawable.ab_icon_back);
			icon.setContentDescription(ctx.getString(R.string.shell_back));
		}
	}

	/** With the home button shown, the icon leads to the dashboard instead of back. */
	public void showHomeButton(boolean show) {
		homeButtonEnabled = show;
		resetIcon();
	}

	public boolean isHomeButtonEnabled() {
		return homeButtonEnabled;
	}

	public void addViews(List<View> views) {
		for (View v : views) {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			menuItems.addView(v);
		}
	}

	public void removeViews(List<View> views) {
		if (views == null) {
			return;
		}
		for (View v : views) {
			menuItems.removeView(v);
		}
	}

	/** Clears the screen's items: the menu items and the ones at the right. */
	public void removeAllViews() {
		menuItems.removeAllViews();
		rightItems.removeAllViews();
	}

	public void addViewToRight(View v) {
		if (v.getParent() != null) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		rightItems.addView(v);
	}

	public void removeViewFromRight(View v) {
		rightItems.removeView(v);
	}

	/**
	 * The module that draws the drop shadow under the bar (by its view's id): this row casts its
	 * own only when it is that module.
	 */
	public void setAnchorId(int anchorId) {
		ViewCompat.setElevation(view, anchorId == view.getId() ? Graphics.dpToPx(ctx, 4) : 0);
	}
}
