/*
 * Shows suggested events, exhibitors and products from SuggestionManager in a vertical
 * RecyclerView, and lets the user open, bookmark or reject each one. InitializeFragmentTask sets
 * up the formatters, labels, image options and per-type title line limits on the UI thread, then
 * loads suggestions in the background and installs an adapter. RefreshTask and UpdateTask reload
 * the list and replace the adapter. They run after a star tap, a left swipe, a matching local
 * broadcast or the sync icon. A row tap becomes an app-scheme URI that PanesURILauncher opens, and
 * the empty message is visible exactly when the loaded list has no items.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Suggest.SelectedEntity;
import com.talnora.android.followme.Suggest.SelectedEvent;
import com.talnora.android.followme.Suggest.SuggestionManager;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is its own row click listener, so every row tapped in any adapter instance routes
 * through onClick below.
 */
public class SuggestFragment extends TimedFragment implements View.OnClickListener {
	public static final String TAG = "SuggestFragment";
	public static final String CAPTION_CONTEXT = "Favorites";

	/**
	 * These fields through disclosureIconPath, plus imageLoader, imageDisplayOptions and
	 * buttonSize, are set in InitializeFragmentTask.onPreExecute. The adapter is installed only in
	 * onPostExecute, so binding never reads them before they are set.
	 */
	SimpleDateFormat dateFormatter;
	SimpleDateFormat timeFormatter;
	String boothsLabel;
	String boothLabel;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	String disclosureIconPath;
    private int buttonSize;
	RecyclerView recyclerView;
	TextView emptyMessage;

    /**
     * Keys are the entity type strings "event", "exhibitor" and "product", as filled by
     * initializeLineMaxTitleLines. A lookup with any other type returns null.
     */
    Map<String, Integer> listItemMaxTitleLines = new HashMap<String, Integer>();

	public SuggestFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Delegates to TimedFragment's overload, which inflates the shared generic_recycler_list
		// layout holding the list and emptyMessage views.
		return super.onCreateView(inflater, container, savedInstanceState,
				R.layout.generic_recycler_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        // Item changes here never resize the RecyclerView itself, which lets it skip relayout of
        // its own bounds when the adapter is swapped.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

		// Must be assigned before the task starts at the end of this method, because onPreExecute
		// writes its text and colours right away.
		emptyMessage = (TextView) findViewById(R.id.emptyMessage);

        // Runs after recyclerView is assigned, since the touch helper attaches to that field.
        enableSwipe();

		setActionBarTitle(SyncEngine.localizeString(activity,
				"Suggestions"));
		
		// One receiver is registered under three filters, and the single unregister call in
		// onDestroy removes all three.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("eventUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("exhibitorUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("productUpdated"));
        new InitializeFragmentTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses activity rather than a fresh context, matching the instance the receiver was
		// registered with.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
    @Override
    protected void populateActionBarMenuItems(List<View> views) {
        // The 24 by 24 size is in raw pixels, because LayoutParams takes pixel values and this one
        // is not converted from dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
        // Sync Now
        ImageView syncNowIcon = new ImageView(activity);
        syncNowIcon.setClickable(true);
        syncNowIcon.setImageResource(R.drawable.sync_ab);
        syncNowIcon.setLayoutParams(layoutParams);
        syncNowIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        syncNowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Of the three tasks, the sync icon's UpdateTask is the only one that calls
                // getSuggestions with true.
                new UpdateTask().execute();
            }
        });
        views.add(syncNowIcon);
    }

    /**
     * For each update action the receiver reads the id from an extra named after its type. It then
     * acts only when that item is bookmarked, telling SuggestionManager to replace it and
     * reloading the list. Updates to items that are not bookmarked are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("eventUpdated")) {
				String eventId = intent.getStringExtra("eventId");
				if (UserDatabase.isEventBookmarked(activity, eventId)) {
					SuggestionManager.getInstance(activity).replace(eventId, "event");
                    new RefreshTask().execute();
				}
			} else if (intent.getAction().equals("exhibitorUpdated")) {
				String exhibitorId = intent.getStringExtra("exhibitorId");
				if (UserDatabase.isExhibitorBookmarked(activity, exhibitorId)) {
					SuggestionManager.getInstance(activity).replace(exhibitorId, "exhibitor");
					new RefreshTask().execute();
				}
			} else if (intent.getAction().equals("productUpdated")) {
				String productId = intent.getStringExtra("productId");
				if (UserDatabase.isProductBookmarked(activity, productId)) {
					SuggestionManager.getInstance(activity).replace(productId, "product");
					new RefreshTask().execute();
				}
			}
		}
	};
    /**
     * Holds the list it is given, and each reload builds a new adapter around a fresh list instead
     * of changing this one.
     */
    public class SuggestionRecycler extends RecyclerView.Adapter<SuggestionViewHolder> {
        private List<SelectedEntity> suggested;

        public SuggestionRecycler(List<SelectedEntity> suggested) {
            this.suggested = suggested;
        }
        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listLayout = ListUtils.getListLayout(activity);
            // Every row shares the fragment as listener, and onClick finds the bound entity
            // through the row's view holder.
            listLayout.setOnClickListener(SuggestFragment.this);
            SuggestionViewHolder vh = new SuggestionViewHolder(listLayout);
            // The disclosure arrow is the same for every row, so it is loaded once when a holder
            // is created rather than on each bind.
            imageLoader.displayImage(disclosureIconPath, vh.arrow, imageDisplayOptions);
            return vh;
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // Stored on the holder so onClick and the swipe callback can read the entity without
            // an adapter position.
            holder.entity = (SelectedEntity)suggested.get(position);
            configureView(holder, holder.entity);

            // The entity is tagged on the star so the listener reads the entity bound at click
            // time, even after the holder is recycled.
            holder.listImage.setTag(holder.entity);
            holder.listImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectedEntity selected = (SelectedEntity)view.getTag();
                    if ("event".equals(selected.type)) {
                        UserDatabase.toggleEventBookmark(activity, selected.id);
                    } else if ("exhibitor".equals(selected.type)) {
                        UserDatabase.toggleExhibitorBookmark(activity, selected.id);
                    } else if ("product".equals(selected.type)) {
                        UserDatabase.toggleProductBookmark(activity, selected.id);
                    }
                    // After the bookmark toggle for the entity's type, SuggestionManager records
                    // the bookmark and the whole list is reloaded.
                    SuggestionManager.getInstance(activity).addBookmark(selected.id, selected.type);
                    new RefreshTask().execute();
                }
            });
        }

        @Override
        public int getItemCount() {
            return suggested.size();
        }
    }
	@Override
	public void onClick(View clicked) {
        // The clicked view is the row's itemView, a direct child of recyclerView, which
        // getChildViewHolder requires.
        SuggestionViewHolder holder = (SuggestionViewHolder)recyclerView.getChildViewHolder(clicked);

        String query = SyncEngine.urlscheme(activity)+"://";

        boolean launch = true;
        // The switch needs a non-null type, because switching on a null String throws
        // NullPointerException. For an exhibitor with id 42 the query ends in
        // "://exhibitor?exhibitor=42".
        switch (holder.entity.type) {
            case "event":
                query += "event?event="+holder.entity.id;
                break;
            case "exhibitor":
                query += "exhibitor?exhibitor="+holder.entity.id;
                break;
            case "product":
                query += "product?product="+holder.entity.id;
                break;
            default:
                // Any type other than the three known ones builds no URI, and the tap does
                // nothing.
                launch = false;
                break;
        }

        if (launch) {
            PanesURILauncher.launchUri(activity, Uri.parse(query), this);
        }
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground, so every field the row binding
     * reads is ready before the adapter exists.
     */
    private class InitializeFragmentTask extends AsyncTask<Void, Void, List<SelectedEntity>> {
		@Override
		public void onPreExecute() {
			dateFormatter = Temporal.getDateFormat(activity);
			// Both formatters use the database's time zone, so event times display in that zone
			// rather than the device's.
			dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			timeFormatter = Temporal.getTimeFormat(activity);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			// Singular and plural booth labels are localized under the Favorites caption context,
			// and configureExhibitor chooses between them.
			boothsLabel = SyncEngine.localizeString(activity, "Booths", "Booths", CAPTION_CONTEXT);
			boothLabel = SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT);
			imageLoader = ImageLoader.getInstance();
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            // Converted from 30 dp to pixels once here and reused for the star and product image
            // sizes.
            buttonSize = Graphics.dpToPx(activity, 30);

			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

			emptyMessage.setText(SyncEngine.localizeString(activity,
                    "emptySuggestionsMessage",
                    "This screen will populate with suggested items that you may be interested in once you bookmark a few items in the app."));

			// When the default list metrics exist, the empty message takes the row background
			// colour and the cell primary-font text colour, so it matches the list styling.
			JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
			if(listMetrics != null) {
                JSONObject row = listMetrics.optJSONObject("row");
                JSONObject cell = listMetrics.optJSONObject("cell");
				emptyMessage.setBackgroundColor(Color.parseColor(row.optString("background-color")));
                JSONObject primaryFont = cell.optJSONObject("primary-font");
				emptyMessage.setTextColor(ListUtils.getColorFromHex(primaryFont.optString("color")));
			}

            // Has to run before any bind, since every configure method reads
            // listItemMaxTitleLines.
            initializeLineMaxTitleLines();
		}

		@Override
		protected List<SelectedEntity> doInBackground(Void... nothing) {
			// Runs off the UI thread, and the list it returns is handed to onPostExecute on the UI
			// thread.
			return SuggestionManager.getInstance(activity).getSuggestions();
		}

		@Override
		public void onPostExecute(List<SelectedEntity> suggested) {
            recyclerView.setAdapter(new SuggestionRecycler(suggested));
			// Fires the help trigger only on first load, not on later refreshes.
			helpManager.trigger("ch_tmpl_suggestions_list");
            toggleEmptyMessage(suggested.size());
		}
	}

    /**
     * Performs the same load as InitializeFragmentTask without repeating the one-time setup, and
     * replaces the adapter so the list shows current suggestions.
     */
    private class RefreshTask extends AsyncTask<Void, Void, List<SelectedEntity>> {

        @Override
        protected List<SelectedEntity> doInBackground(Void... voids) {

            return SuggestionManager.getInstance(activity).getSuggestions();
        }

        @Override
        public void onPostExecute(List<SelectedEntity> suggested) {
            recyclerView.setAdapter(new SuggestionRecycler(suggested));
            toggleEmptyMessage(suggested.size());
        }
    }

    private class UpdateTask extends AsyncTask<Void, Void, List<SelectedEntity>> {

        @Override
        protected List<SelectedEntity> doInBackground(Void... voids) {

            // Differs from RefreshTask only in passing true to getSuggestions.
            return SuggestionManager.getInstance(activity).getSuggestions(true);
        }

        @Override
        public void onPostExecute(List<SelectedEntity> suggested) {
            recyclerView.setAdapter(new SuggestionRecycler(suggested));
            toggleEmptyMessage(suggested.size());
        }
    }

    /**
     * Finds the row subviews once per holder. The first button becomes a visible white star, and
     * the second image view is left for exhibitor and product images.
     */
    public class SuggestionViewHolder extends RecycleViewHolder {
        public SelectedEntity entity;
        public SuggestionViewHolder(View v) {
            super(v);
            listTitle = (TextView) v.findViewById(R.id.list_complex_title);
            listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
            listLocation = (TextView) v.findViewById(R.id.list_complex_location);
            listImage = (ImageView) v.findViewById(R.id.button);
            listImage.setVisibility(View.VISIBLE);
            listImage.setImageResource(R.drawable.img_star_white_2x);

            listImage2 = (ImageView) v.findViewById(R.id.button2);
            arrow = (ImageView) v.findViewById(R.id.arrow);
            // buttonSize is already converted from dp to px.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listImage.getLayoutParams();
            // The star is forced to a square buttonSize pixels wide and high, whatever the row
            // layout declares.
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            listImage.setLayoutParams(layoutParams);
        }
    }

    private void enableSwipe() {
        // Swipe is accepted only to the LEFT, which is the direction onSwiped acts on.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            Paint paint = new Paint();

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false keeps any move from being accepted, which is consistent with the
                // disabled drag.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                if (i == ItemTouchHelper.LEFT) {
                    SuggestionViewHolder sug = (SuggestionViewHolder)viewHolder;
                    SelectedEntity entity = sug.entity;
                    // Rejecting the entity and reloading is what removes the swiped row, since the
                    // adapter is rebuilt from fresh suggestions.
                    SuggestionManager.getInstance(activity).reject(entity.id, entity.type);
                    new RefreshTask().execute();


                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Red fills the row only while the finger is down, and after release a transparent
                // paint leaves the background untouched.
                if (isCurrentlyActive) {
                    paint.setColor(Color.parseColor("#FF0000"));
                } else {
                    paint.setColor(Color.TRANSPARENT);
                }
                View itemView = viewHolder.itemView;
                RectF r = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // Drawn before super.onChildDraw translates the item by dX, so the red rectangle
                // shows behind the row as it slides left.
                c.drawRect(r, paint);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }


        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }

    /**
     * Holders are recycled, and an entity whose type is none of these three leaves the row showing
     * whatever was bound to it last.
     */
    protected void configureView(SuggestionViewHolder viewHolder, SelectedEntity entity) {
        if ("event".equals(entity.type)) {
            configureEvent(viewHolder, (SelectedEvent)entity);
        } else if ("exhibitor".equals(entity.type)) {
            configureExhibitor(viewHolder, entity);
        } else if ("product".equals(entity.type)) {
            configureProduct(viewHolder, entity);
        }
    }

    protected void configureEvent(SuggestionViewHolder viewHolder, SelectedEvent event) {
        if (event.title != null) {
            // The line limit comes from the map entry for the event type, so the theme's events
            // setting applies.
            ListUtils.setMaxLinesParams(viewHolder.layout, viewHolder.listTitle, listItemMaxTitleLines.get(event.type));
            viewHolder.listTitle.setText(event.title);
            viewHolder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            viewHolder.listTitle.setText("");
        }

        // The caption copies the title's current colour, so the date line matches the title
        // styling.
        viewHolder.listCaption.setTextColor(viewHolder.listTitle.getCurrentTextColor());

        Date d = event.date;
        // End time is the start plus duration in minutes times 60000 ms. A 10:00 start with
        // duration 45 gives "<date> 10:00 - 10:45".
        viewHolder.listCaption.setText(dateFormatter.format(event.date)+" "+timeFormatter.format(d)+" - "+timeFormatter.format(new Date(event.date.getTime()+(event.duration.longValue()*1000*60))));
        viewHolder.listCaption.setVisibility(View.VISIBLE);

        if (event.location != null && event.location.length() > 0) {
            // Force the row height back to WRAP_CONTENT.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.layout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.layout.setLayoutParams(params);

            viewHolder.listLocation.setVisibility(View.VISIBLE);
            viewHolder.listLocation.setText(event.location);
        } else {
            viewHolder.listLocation.setVisibility(View.GONE);
        }
    }

    protected void configureExhibitor(SuggestionViewHolder viewHolder, SelectedEntity entity) {
        ListUtils.setMaxLinesParams(viewHolder.layout, viewHolder.listTitle, listItemMaxTitleLines.get(entity.type));
        viewHolder.listTitle.setText(entity.title);
        viewHolder.listTitle.setEllipsize(TextUtils.TruncateAt.END);

        if(entity.location != null && entity.location.length() > 0) {
            String caption;
            // A comma means several booths. "A1, A2" gives "Booths: A1, A2", while "A1" gives
            // "Booth: A1".
            if (entity.location.contains(",")) {
                caption = boothsLabel+": "+entity.location;
            } else {
                caption = boothLabel+": "+entity.location;
            }
            viewHolder.listCaption.setText(caption);

            viewHolder.listCaption.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listCaption.setVisibility(View.GONE);
        }

        // Every branch sets visibility, so a recycled holder never shows the image left from an
        // earlier row.
        if(entity.image != null) {
            imageLoader.displayImage(entity.image, viewHolder.listImage2, imageDisplayOptions);
            viewHolder.listImage2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listImage2.setVisibility(View.GONE);
        }
    }

    protected void configureProduct(SuggestionViewHolder viewHolder, SelectedEntity entity) {
        // Unlike exhibitors, an empty but non-null product location still shows the caption.
        if (entity.location != null) {
            viewHolder.listCaption.setText(entity.location);
            viewHolder.listCaption.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listCaption.setVisibility(View.GONE);
        }

        if(entity.image != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.listImage2.getLayoutParams();
            // Only the height is set to buttonSize, and the width keeps the value from the row
            // layout.
            layoutParams.height = buttonSize;
            viewHolder.listImage2.setLayoutParams(layoutParams);
            imageLoader.displayImage(entity.image, viewHolder.listImage2, imageDisplayOptions);

            viewHolder.listImage2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listImage2.setVisibility(View.GONE);
        }

        ListUtils.setMaxLinesParams(viewHolder.layout, viewHolder.listTitle, listItemMaxTitleLines.get(entity.type));
        viewHolder.listTitle.setText(entity.title);
        viewHolder.listTitle.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Each type defaults to one title line unless its theme variable exists. Integer.parseInt
     * throws NumberFormatException if the value is not a whole number.
     */
    private void initializeLineMaxTitleLines() {
        listItemMaxTitleLines.clear();
        int ilinesExhibitor = 1;
        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors") != null) {
            String valueExhibitor = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-exhibitors").value;
            ilinesExhibitor = Integer.parseInt(valueExhibitor);
        }
        listItemMaxTitleLines.put("exhibitor", ilinesExhibitor);

        int ilinesEvents = 1;
        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events") != null) {
            String valueEvents = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-events").value;
            ilinesEvents = Integer.parseInt(valueEvents);
        }
        listItemMaxTitleLines.put("event", ilinesEvents);

        int ilinesProducts = 1;
        if (SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products") != null) {
            String valueProducts = SyncEngine.getThemeVariable(activity, "list-item-max-title-lines-products").value;
            ilinesProducts = Integer.parseInt(valueProducts);
        }
        listItemMaxTitleLines.put("product", ilinesProducts);
    }

    private void toggleEmptyMessage(int size) {
        // A list with no items shows the explanatory message, and any other size hides it.
        if (size < 1) {
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            emptyMessage.setVisibility(View.GONE);
        }
    }
}
