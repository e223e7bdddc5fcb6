package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds what a screen reader says for a view (a list row, a button) from its parts; complete()
 * hands it to the view.
 */
public class ContentDescriptionManager {

	private final Context ctx;
	private final View view;
	private final List<String> parts = new ArrayList<String>();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	public void clear() {
		parts.clear();
	}

	public void add(String text) {
		if (text != null && text.trim().length() > 0) {
			parts.add(text.trim());
		}
	}

	public void addBookmarked() {
		add(SyncEngine.localizeString(ctx, "Bookmarked"));
	}

	public void addNotBookmarked() {
		add(SyncEngine.localizeString(ctx, "Not bookmarked"));
	}

	public void addVideoAdornment() {
		add(SyncEngine.localizeString(ctx, "Has videos"));
	}

	public void addHandoutAdornment() {
		add(SyncEngine.localizeString(ctx, "Has handouts"));
	}

	public void addEventAdornment() {
		add(SyncEngine.localizeString(ctx, "Has events"));
	}

	/** Sets the parts, in the order given, as the view's content description. */
	public void complete() {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(part);
		}
		view.setContentDescription(sb.toString());
	}
}
