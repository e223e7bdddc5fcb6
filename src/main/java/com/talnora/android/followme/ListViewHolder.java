/*
 * Plain holder of one row's text, image and button views with no behaviour of its own; each field
 * stays null until the code that builds the row assigns it, so any view left unassigned reads as
 * null.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of a list row (ListUtils.getListLayout, getMenuLayout), kept in the row's tag.
 */
public class ListViewHolder {
	public TextView listTitle;
	public TextView listCaption;
	public TextView listLocation;
	public TextView listDate;
	public ImageView listImage;
	public ImageView listImage2;
	public ImageView arrow;
	public ImageView adornmentPdf;
	public ImageView adornmentVideo;
	public ImageView adornmentNotes;
	public ImageView adornmentPresentation;
	public ImageView adornmentSurvey;
	public ImageView adornmentEvent;
	public ImageView adornmentTimestamp;
	public LinearLayout associatedObjectButton;
	public TextView associatedObjectButtonTitle;
}
