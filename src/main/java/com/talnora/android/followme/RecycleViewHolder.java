package com.talnora.android.followme;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a list row (ListUtils.getListLayout) shown in a RecyclerView; layout is the row
 * itself. Subclasses look the views up.
 */
public class RecycleViewHolder extends RecyclerView.ViewHolder {
	public View layout;
	public TextView listTitle;
	public TextView listCaption;
	public TextView listLocation;
	public ImageView listImage;
	public ImageView listImage2;
	public ImageView arrow;

	public RecycleViewHolder(View v) {
		super(v);
		// The other views stay null until a subclass looks them up.
		layout = v;
	}
}
