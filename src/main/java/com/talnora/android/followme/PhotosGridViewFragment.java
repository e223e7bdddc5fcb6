/*
 * Shows a photos link's images as a grid of fixed-height cells. The link's parameters become the
 * fragment's arguments through handlePhotosAction. onActivityCreated then splits the
 * comma-separated "url" argument into urls and sets the action bar title, falling back to the
 * localized "Photos". An adapter reads urls to build one cropped ImageView per photo, and the
 * image loader fetches each photo.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The photos of a link (scheme://photos?url=A,B&title=T) in a grid of three columns.
 */
public class PhotosGridViewFragment extends TimedFragment {
	public static final String TAG = "PhotosGridViewFragment";

	/**
	 * Filled only in onActivityCreated from the "url" argument and read by the grid adapter, so
	 * its order is the order the photos appear in.
	 */
	private final ArrayList<String> urls = new ArrayList<String>();

	public PhotosGridViewFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/** The screen for a photos link's parameters: "url" (comma-separated photo URLs) and "title". */
	public static TimedFragment handlePhotosAction(HashMap<String, String> params) {
		// A key missing from params is stored as null, and onActivityCreated handles a null title
		// and a null url list.
		PhotosGridViewFragment fragment = new PhotosGridViewFragment();
		Bundle args = new Bundle();
		args.putString("url", params.get("url"));
		args.putString("title", params.get("title"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_photos_grid);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Photos");
		Bundle args = getArguments();
		String title = args.getString("title");
		setActionBarTitle(title != null ? title : SyncEngine.localizeString(activity, "Photos"));
		// Cleared first so that a second onActivityCreated on the same fragment instance does not
		// append the photos twice.
		urls.clear();
		String list = args.getString("url");
		if (list != null) {
			// Blank and space-only pieces are dropped and the rest trimmed, e.g. "a.jpg, ,b.jpg "
			// gives [a.jpg, b.jpg].
			for (String url : list.split(",")) {
				if (url.trim().length() > 0) {
					urls.add(url.trim());
				}
			}
		}

		// Cell height of 100 dp converted to pixels for this screen; the cell width is
		// MATCH_PARENT, so each image fills whatever column width the GridView gives it.
		final int size = Graphics.dpToPx(activity, 100);
		GridView grid = (GridView) findViewById(R.id.photos_grid);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return urls.size();
			}

			public Object getItem(int position) {
				return urls.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when the grid passes one back, otherwise creates a new
				// ImageView.
				ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(urls.get(position), image, ListUtils.getListDisplayImageOptions());
				return image;
			}
		});
	}
}
