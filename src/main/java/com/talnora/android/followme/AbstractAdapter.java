/*
 * Feeds a list of Abstract records into list rows, each showing the item's name, a bookmark star
 * and a disclosure arrow. The constructor reads theme metrics, icon URLs and the title line limit
 * once. getView reuses a row's ListViewHolder when a recycled view is passed in, sizes the star
 * and arrow only when a row is first built, and rebinds the title and star state on every call.
 * Tapping the star first checks whether bookmarking needs a login; if not, it toggles the bookmark
 * in UserDatabase and redraws the star from the stored state.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Abstract;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class AbstractAdapter extends BaseAdapter {
	
	Activity activity;
	Fragment fragment;
    /**
     * Rows are indexed directly by position, so getCount is this list's size and getItemId is the
     * position itself.
     */
    List<Abstract> items;
    LayoutInflater mLayoutInflater;
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;
    String bookmarkIconPath;
    String bookmarkIconActivePath;
    String disclosureIconPath;
    int listItemMaxTitleLines;
    int buttonSize;
    int disclosureSize;
    
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_SERVERID = "serverId";
	
	public AbstractAdapter(Activity context, Fragment fragment, List<Abstract> array) {
	    this.activity = context;
	    this.fragment = fragment;
	    this.items = array;
	    mLayoutInflater = LayoutInflater.from(activity);
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");
        
        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        
        bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
        bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        
        // When the theme variable exists, its value must parse as an integer, or Integer.parseInt
        // throws NumberFormatException and the adapter is never built. When it is absent, titles
        // are capped at one line.
        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts") != null) {
            listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-abstracts").value);
        } else {
            listItemMaxTitleLines = 1;
        }
        
        // The star button is fixed at 30 dp. The arrow uses the table's disclosure-icon-size, or
        // 16 dp when that key is absent. dpToPx converts both to pixels for the layout params set
        // in getView.
        buttonSize = Graphics.dpToPx(activity, 30);
        disclosureSize = Graphics.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
	}
	
    /**
     * Picks the star icon from the stored bookmark state, so calling it again after a toggle shows
     * the new state.
     */
    public void setUpButtons(ImageView bookmarkButton, String serverId) {
        if (UserDatabase.isAbstractBookmarked(activity, serverId)) {
            imageLoader.displayImage(bookmarkIconActivePath, bookmarkButton, imageDisplayOptions);
        } else {
            imageLoader.displayImage(bookmarkIconPath, bookmarkButton, imageDisplayOptions);
        }
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
        final Abstract item = items.get(position);
        ListViewHolder holder = null;
        
        // For a fresh row, its child views are cached in a ListViewHolder kept as the view's tag.
        // The arrow image and the button and arrow sizes are set only here, because they are the
        // same for every row and a recycled row keeps them.
        if (convertView == null) {
            convertView = ListUtils.getListLayout(activity);
            
            holder = new ListViewHolder();
            holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView) convertView.findViewById(R.id.list_complex_caption);
            holder.listImage = (ImageView) convertView.findViewById(R.id.button);
            holder.adornmentPdf = (ImageView) convertView.findViewById(R.id.adornmentPdf);
            holder.adornmentVideo = (ImageView) convertView.findViewById(R.id.adornmentVideo);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
        
            holder.listImage.setVisibility(View.VISIBLE);
            imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
            params.height = buttonSize;
            params.width = buttonSize;
            holder.listImage.setLayoutParams(params);
            
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
            params2.height = disclosureSize;
            params2.width = disclosureSize;
            holder.arrow.setLayoutParams(params2);
            
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }
        
		final String itemId = item.serverId;
		final String itemName = item.name;
		final TextView listTitle = holder.listTitle;
		final ImageView button = holder.listImage;
		// The button's parent receives the touch delegate. The hit rect is read in a posted
		// Runnable because it is only meaningful after layout. With extraPadding 7, a button
		// spanning 10 to 40 pixels in its parent gets a touch area from 3 to 47.
		final View parent = (View)button.getParent();
		
		if (parent != null) {
		    // Widen the bookmark button's touch area horizontally
		    parent.post(new Runnable() {
		        public void run() {
		            final int extraPadding = 7;		        
		            Rect bounds = new Rect();
		            button.getHitRect(bounds);
		            bounds.right += extraPadding;
		            bounds.left -= extraPadding;
		            parent.setTouchDelegate(new TouchDelegate(bounds, button));
		        }
		    });
		}
		
		// Applied on every bind, whether the row is new or recycled.
		ListUtils.setMaxLinesParams(convertView, holder.listTitle, listItemMaxTitleLines);
		
		listTitle.setText(itemName);
        listTitle.setEllipsize(TextUtils.TruncateAt.END);

		// The star must be refreshed on each bind, because a recycled row may still show the
		// previous item's icon.
		setUpButtons(button, itemId);
		
		// The listener is replaced on each bind, so it captures this row's itemId and itemName
		// rather than those of whatever item the view showed before.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a login is required, the dialog is shown and nothing is toggled.
				if (BookmarkManager.requireLoginToBookmark(activity, "RequireLoginToBookmarkAbstracts")) {
					BookmarkManager.displayLoginRequiredDialog(activity, fragment, "RequireLoginToBookmarkAbstracts");
					return;
				}
				// The panes activity is notified before the database toggle. setUpButtons then
				// re-reads the database, so the icon matches the new state.
				FMPanesActivity.onAbstractBookmarkToggled(activity, itemId, null);
				UserDatabase.toggleAbstractBookmark(activity, itemName, itemId);
				setUpButtons(button, itemId);
			}
		});

		
		
		return convertView;
	}

}
