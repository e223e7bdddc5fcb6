/*
 * Shows the user's schedule one event day at a time, either as a timed ScheduleView or as an
 * agenda list, with a ScheduleViewManager doing the drawing for the chosen date. onActivityCreated
 * registers a local broadcast receiver and starts an AsyncTask. The task's background step reads
 * theme values, the day count, the earliest date, the time zone, an optional sponsor logo and the
 * date of an item named by the "id" argument. Its UI-thread step builds the per-day dates and
 * captions, picks the starting day and sets up the day navigation. Every day change goes through
 * selectDate, which clamps the index, stores it in currentDay, updates the caption and the
 * navigation controls, and hands the date to the view manager. The navigation is either left/right
 * arrows with a date picker or a row of weighted day buttons, chosen by day count and screen
 * width.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ScheduleItem;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the arrow buttons, as the scroll listener of the ScheduleView
 * and as the item click listener of the agenda list.
 */
public class MyScheduleFragment extends TimedFragment implements View.OnClickListener, ScheduleView.ScrollPositionListener, AdapterView.OnItemClickListener {
	public static final String TAG = "MyScheduleFragment";
    /**
     * One Date per event day, starting at the earliest date and one calendar day apart; a position
     * in this list is the day index used by currentDay and selectDate. It stays null until the
     * init task's onPostExecute fills it.
     */
    private ArrayList<Date> allDates;
    ScheduleViewManager viewManager;
    SimpleDateFormat dayButtonFormatter;
    /**
     * Maps each day's Date to its caption in the full date format; it holds one entry per day, so
     * onClick uses its size as the upper bound for the right arrow.
     */
    private Map<Date, String> captions;
    /**
     * Starts as the effective date, or the target item's day when one is found; used when the view
     * manager has no current date yet and as the date picker's starting value.
     */
    Date scheduleViewInitialDate;
    /**
     * Time of the item named by the "id" argument; scrollDown reads it once and then clears it, so
     * later runs scroll to the current hour instead.
     */
    Date itemDate;
    private ImageButton leftButton;
    private ImageButton rightButton;
    Map<String, ThemeVariable> themeVariables;
    /**
     * Pixel sizes derived from the dp constants below in the background step; useScrollSelect
     * compares their total per day with the screen width.
     */
    int minButtonWidth;
    int minButtonSpace;

    /**
     * Action bar views created lazily by populateActionBarMenuItems; each one stays null while its
     * feature flag is off.
     */
    ImageView openAgenda;
    ImageView openSchedule;
    ImageView currentEvents;
    /**
     * False when the "agenda" argument is true, which makes the view manager open in agenda mode
     * and sets the initial action bar buttons and help topic.
     */
    boolean openToSchedule = true;

    /**
     * Day buttons need this much width in dp, plus DAY_BUTTON_SPACE on each side, or the arrow
     * picker is used instead.
     */
    private static final int DAY_BUTTON_MIN_WIDTH = 50;
    private static final int DAY_BUTTON_SPACE = 5;
    private static final int DAY_BUTTON_FONT_SIZE = 12;
    /**
     * More days than this always switch to the arrow picker, whatever the screen width.
     */
    private static final int MAX_DAY_BUTTON_COUNT = 12;
    /**
     * Largest width of any day button label as measured in onPostExecute; it only ever grows.
     */
    int dateButtonTextWidth = 0;

    /**
     * Static, so every instance of this fragment shares one selected day index; when no day
     * matches the target or effective date, a new instance keeps the index left by the previous
     * one.
     */
    private static int currentDay;
    /**
     * Filled by scrollUpdated; once scrollPositionSet is true, scrollDown restores this offset
     * instead of scrolling to an hour.
     */
    int scrollPosition;
    boolean scrollPositionSet;

    /**
     * Broadcast action carrying a "currentDate" extra in milliseconds; send it with
     * setMyScheduleDate.
     */
    public final static String SET_MYSCHEDULE_DATE = "setMyScheduleDate";

    /**
     * Broadcast action with no extras; send it with onScheduleItemDeleted.
     */
    public final static String SCHEDULE_ITEM_DELETED = "scheduleItemDeleted";

    public MyScheduleFragment() {
        fragmentTag = TAG;
    }

    /**
     * Inflates the my_schedule layout through the base class helper.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.my_schedule);
    }

    /**
     * The "agenda" argument is read before init so that onPreExecute builds the view manager in
     * the right mode.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b=getArguments();
        if (b != null && b.getBoolean("agenda", false)) {
            openToSchedule = false;
            setTimedAction("Agenda View");
        } else {
            setTimedAction("My Schedule");
        }

        // Register to receive date, deletion and update messages.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(SET_MYSCHEDULE_DATE));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(SCHEDULE_ITEM_DELETED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new
                IntentFilter
                ("eventUpdated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new
                IntentFilter
                ("abstractUpdated"));
        // Starts the asynchronous load; the day list and navigation exist only after its
        // onPostExecute has run.
        init();
    }

    /**
     * One unregister call removes the receiver from all four actions it was registered for.
     */
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                mMessageReceiver);
    }

    // Handler for the broadcasts registered in onActivityCreated.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the target time into a day offset from the current day. Forward moves
            // truncate: with currentDate at a day's start and a target 2.5 days later, diff = 2,
            // so selectDate(currentDay + 2) runs; a target less than a day later gives diff 0 and
            // the same day is only redrawn.
            if (intent.getAction().equals(SET_MYSCHEDULE_DATE)) {
                Date selectedDate = new Date(intent.getExtras().getLong("currentDate"));
                Date currentDate = viewManager.getCurrentDate() == null ?
                        scheduleViewInitialDate : viewManager.getCurrentDate();
                if (selectedDate.getTime() > currentDate.getTime()) {
                    long diff = (selectedDate.getTime() - currentDate.getTime()) / DateUtils
                            .DAY_IN_MILLIS;
                    if (diff > 0) {
                        selectDate(currentDay + (int) diff);
                    } else {
                        viewManager.update();
                    }

                } else {
                    // The division rounds up, so any target before the current day's start moves
                    // back at least one day. selectDate clamps any result below zero to the first
                    // day.
                    long diff = (currentDate.getTime() - selectedDate.getTime()
                            + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
                    // For example, a target one hour before currentDate gives (3,600,000 +
                    // 86,399,999) / 86,400,000 = 1, so selectDate receives currentDay - 1; diff is
                    // 0 only when both times are equal.
                    if (diff > 0) {
                        selectDate(currentDay - (int) diff);
                    } else {
                        viewManager.update();
                    }
                }

            }
            // Edits to events or abstracts and deleted items change what is drawn, so the current day is just
            // redrawn without changing the selection.
            if (intent.getAction().equals("abstractUpdated") || intent.getAction()
                    .equals("eventUpdated") || intent.getAction().equals(SCHEDULE_ITEM_DELETED)) {
                viewManager.update();
            }
        }
    };

    /**
     * Runs the load on a worker thread so the database and sync reads stay off the UI thread.
     */
    private void init(){
    	new InitializeMyScheduleTask().execute();
    }
    
    
    /**
     * Read only by the day loop in onPostExecute and set to true at its end, so the loop may
     * assign currentDay only during the first load of this instance.
     */
    private boolean initialized = false;

    /**
     * onPreExecute runs on the UI thread and creates the view manager. doInBackground reads data
     * and fills this task's fields (the target day, logo, effective date, day count, calendars and
     * formatter). onPostExecute uses those fields on the UI thread to build the days and views.
     */
    private class InitializeMyScheduleTask extends AsyncTask<Void, Void, Void>{

    	/**
    	 * These three fields are set only when the "id" lookup finds a row.
    	 */
    	boolean hasTargetDay = false;
    	int targetDayOfYear;
    	int targetYear;
    	Bitmap logo;
    	Date effectiveDate;
    	
        @Override
        protected void onPreExecute() {
            RelativeLayout dateLayout = (RelativeLayout)
                    findViewById(R.id.dateLayout); dateLayout.setVisibility(View.INVISIBLE);
        	// Created here on the UI thread, so viewManager exists before the receiver's first
        	// redraw calls after init starts.
        	viewManager = new ScheduleViewManager(activity, parentView, openToSchedule);
        }
        
        @Override
        protected Void doInBackground(Void... params) {

            // A fragment that is no longer attached skips all loading; onPostExecute repeats the
            // check and returns before touching views.
            if(!isAdded()){
                return null;
            }

            minButtonWidth = Graphics.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
            minButtonSpace = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
            themeVariables = SyncEngine.getThemeVariables(activity);

            if (openToSchedule) {
                setActionBarTitle(SyncEngine.localizeString(activity, "My Schedule"));
            } else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Agenda"));
            }

            Bundle b=getArguments();
            effectiveDate = FMDatabase.getEffectiveDate(activity);

            if (b != null) {
                // The "id" argument is a rowId in userScheduleItems whose date column is in
                // seconds, so it is multiplied by 1000: a stored 1,000 becomes 1,000,000 ms.
                if(b.containsKey("id")){

                    Cursor c = null;
                    try{
                        c = UserDatabase.getDatabase(activity).rawQuery(
                                "SELECT date FROM userScheduleItems WHERE rowId = ?" ,
                                new String[]{Long.toString(b.getLong("id"))});
                        if(c.moveToFirst()){
                            itemDate = new Date(c.getLong(0) * 1000);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(itemDate);
                            // Only day of year and year are kept, because the day loop matches
                            // days by those two values and not by exact time.
                            targetDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                            targetYear = cal.get(Calendar.YEAR);
                            hasTargetDay = true;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }

            JSONObject siaJson = SyncEngine.getShowRecord(activity);
            // The logo is fetched only when the show record has a sponsor_logo_url key; the bitmap
            // is handed to onPostExecute through the logo field.
            if (siaJson.has("sponsor_logo_url")) {
                logo = ImageCaching.imageForURL(activity, siaJson.optString("sponsor_logo_url"), false);
            }

            // Only the setup happens here: cal starts at the earliest date in the event time zone
            // and testCal holds the effective date for comparison, while the per-day loop runs in
            // onPostExecute.
            numberOfDays = FMDatabase.getNumberOfDays(activity);
            allDates = new ArrayList<>(numberOfDays);
            captions = new HashMap<>();
            cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            cal.setTime(FMDatabase.getEarliestDate(activity));
            testCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            testCal.setTime(effectiveDate);
            dayFormatter = Temporal.getDateFormat(activity);
            dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            return null;
        }
        
		@Override
    	public void onPostExecute(Void result){

            if(!isAdded()){
                return;
            }

            // Default starting date; the loop below replaces it when the target item's day is
            // among the event days.
            scheduleViewInitialDate = effectiveDate;
            dayButtonFormatter = Temporal.getDayFormat(activity);
            dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            // Once the target day has been selected, the effective date no longer overrides it
            boolean targetDayFound = false;
            // Example with three days Mon, Tue and Wed and an effective date of Tue. Without a
            // target, i = 1 matches testCal and currentDay becomes 1. With a target of Wed, i = 1
            // first sets 1, then i = 2 takes the target branch and sets 2. With a target of Mon, i
            // = 0 sets targetDayFound, so Tue no longer overrides it.
            for (int i = 0; i < numberOfDays; i++) {
                allDates.add(i, cal.getTime());
                Rect r = Graphics.getTextDrawDimensions(dayButtonFormatter
                        .format(cal.getTime()), DAY_BUTTON_FONT_SIZE);
                if (r.width() > dateButtonTextWidth) {
                    dateButtonTextWidth = r.width();
                }
                captions.put(cal.getTime(), dayFormatter.format(cal.getTime()));
                int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                int year = cal.get(Calendar.YEAR);
                if (hasTargetDay && dayOfYear == targetDayOfYear && year == targetYear) {
                    TextView dateText = (TextView) findViewById(R.id.dateText);
                    dateText.setText(dayFormatter.format(cal.getTime()));
                    if (!initialized) {
                        currentDay = i;
                        scheduleViewInitialDate = cal.getTime();
                        targetDayFound = true;
                    }
                } else if (!targetDayFound && dayOfYear == testCal
                        .get(Calendar.DAY_OF_YEAR) && year == testCal.get(Calendar.YEAR)) {
                    TextView dateText = (TextView) findViewById(R.id.dateText);
                    dateText.setText(dayFormatter.format(cal.getTime()));
                    if (!initialized) {
                        currentDay = i;
                    }
                }
                // Adding one calendar day in the event time zone keeps the same wall-clock time,
                // so day starts stay aligned even across a daylight saving change.
                cal.add(Calendar.DATE, 1);
            }

            // Gives the ScheduleView its activity, fragment and scroll listener, and attaches the
            // long-press context menu to it.
            ScheduleView schedule = (ScheduleView) findViewById(R.id
                    .schedule);
            schedule.setActivity(activity);
            schedule.setFragment(MyScheduleFragment.this);
            schedule.setScrollPositionListener(MyScheduleFragment.this);
            ListView agendaView = (ListView) findViewById(R.id.agendaView);
            agendaView.setOnItemClickListener(MyScheduleFragment.this);
            registerForContextMenu(schedule);

            // The "default" list metrics style the agenda: the table padding becomes its top and
            // bottom margins, the table background its color, and the row separator its divider
            // color and thickness in dp.
            JSONObject listMetrics = SyncEngine.getListMetrics(activity,
                    "default");
            JSONObject table = listMetrics.optJSONObject("table");
            JSONObject row = listMetrics.optJSONObject("row");

            if(table != null){

                JSONObject tablePadding = table.optJSONObject("padding");
                RelativeLayout.LayoutParams tableParams = new RelativeLayout
                        .LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                                .WRAP_CONTENT);
                tableParams.setMargins(0, tablePadding.optInt("top"), 0,
                        tablePadding.optInt("bottom"));
                agendaView.setLayoutParams(tableParams);

                agendaView.setBackgroundColor(Color.parseColor(table.optString("background-color")));

            }

            // row comes from optJSONObject, so this check expects a "row" entry in the metrics.
            if(row.has("separator")){

                JSONObject rowSeparator = row.optJSONObject("separator");
                agendaView.setDivider(new
                        ColorDrawable(Color.parseColor(rowSeparator
                        .optString("color"))));
                agendaView.setDividerHeight(Graphics.dpToPx(activity, rowSeparator
                        .optInt("thickness")));

            }

            RelativeLayout dateLayout = (RelativeLayout)
                    findViewById(R.id.dateLayout);
            // Arrow mode only wires the two arrows, while button mode builds one button per day;
            // the result depends on allDates, so it has to come after the loop.
            if (useScrollSelect()) {
                viewManager.enableScrollPicker(true);

                // As above, the background is only set when the metrics have a table entry.
                if (table != null) {
                    dateLayout.setBackgroundColor(Color.parseColor(table.optString
                            ("background-color")));
                }
                leftButton = (ImageButton) findViewById(R.id.leftButton);
                leftButton.setOnClickListener(MyScheduleFragment.this);
                rightButton = (ImageButton) findViewById(R.id.rightButton);
                rightButton.setOnClickListener(MyScheduleFragment.this);
            } else {
            	viewManager.enableScrollPicker(false);
            	
                addDateButtons();
            }


            // The sponsor logo is shown at quarter opacity only when one was loaded.
            if (logo != null) {
                ImageView sponsor = (ImageView) findViewById(R.id.sponsor);
                sponsor.setImageBitmap(logo);
                sponsor.setContentDescription(SyncEngine.localizeString(
                        activity, "Sponsor Graphic"));

                sponsor.setAlpha(0.25f);
            }

            // Selecting the day first lets the view manager draw it; the scroll is posted so it
            // runs on a later pass of the message loop, after this method returns.
            selectDate(currentDay);
            final Handler handler = new Handler();
            handler.postDelayed(scrollDown, 10);

            initialized = true;


            // Rebuilding here makes populateActionBarMenuItems run with openToSchedule already
            // settled.
            rebuildActionBarMenuItems();

            if(openToSchedule) {
                helpManager.trigger("ch_tmpl_my_schedule_friends");
            } else {
                helpManager.trigger("ch_agenda_view");
            }
            // The date picker exists only in arrow mode, and setupDateSelect reads
            // scheduleViewInitialDate and allDates, so it runs last.
            if (useScrollSelect()) {
                setupDateSelect();
            }
        }

    	/**
    	 * Written in doInBackground and read in onPostExecute; AsyncTask runs those two steps in
    	 * that order.
    	 */
    	private int numberOfDays;
    	private Calendar cal;
    	private Calendar testCal;
    	private SimpleDateFormat dayFormatter;
    }
    
    
    /**
     * Until the user scrolls, it scrolls to the hour of the target item, or else to the current
     * hour in the event time zone. The per-hour height is scaled by densityDpi / 160: with a
     * height of 60 at 320 dpi, one hour is 120 px and 14:00 scrolls to 1,680. After a user scroll
     * it returns to the saved offset.
     */
    final Runnable scrollDown =
            new Runnable() {
                public void run() {

                    ScheduleView schedule = (ScheduleView) findViewById(R.id.schedule);
                    View scrollView = findViewById(R.id.scrollview);
                    if (!scrollPositionSet) {
                        int densityDpi = activity.getResources().getDisplayMetrics()
                                .densityDpi;
                        float hourHeight = ScheduleView.getHourRenderHeight(activity) *
                                (float) (densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT);
                        // Default is to scroll to current time on the schedule
                        // but if there is an id in the bundle, scroll to it
                        // instead
                        Calendar c = Calendar.getInstance();
                        c.setTimeZone(FMDatabase.getTimeZone(activity));
                        if (itemDate != null) {
                            c.setTime(itemDate);
                            itemDate = null;
                        }
                        scrollView.scrollTo(0, (int) hourHeight * c.get(Calendar.HOUR_OF_DAY));
                    } else {
                        scrollView.scrollTo(0, scrollPosition);
                    }
                }
            };


    /**
     * Steps currentDay by one within 0 and the last index; at either end the click changes
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == leftButton.getId()) {
            if (currentDay > 0) {
                currentDay--;
                selectDate(currentDay);
            }
        } else if (v.getId() == rightButton.getId()) {
            if (currentDay < captions.size() - 1) {
                currentDay++;
                selectDate(currentDay);
            }
        }
    }

    /**
     * Called by ScheduleView on scroll; the saved offset then takes priority in scrollDown.
     */
    @Override
    public void scrollUpdated() {
        View scrollView = findViewById(R.id.scrollview);
        scrollPosition = scrollView.getScrollY();
        scrollPositionSet = true;
    }

    /**
     * Example: each day needs 50 + 2 × 5 = 60 dp, which is 120 px at a density of 2. Seven days
     * need 840 px, so on a 1,080 px screen buttons are used. Ten days need 1,200 px, and over
     * twelve days always use arrows. A null or empty day list also gives arrow mode.
     */
    private boolean useScrollSelect() {
        if (allDates != null && allDates.size() >= 1) {
            int totalButtonWidth = allDates.size() * (minButtonWidth +
                    (minButtonSpace * 2));
            int screenWidth = Graphics.getScreenWidthInPixels(activity);
            if (allDates.size() > MAX_DAY_BUTTON_COUNT || totalButtonWidth >
                    screenWidth) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Clears the container and adds one TextView per day, each with weight 1 and width 0 out of a
     * weight sum equal to the day count, so all buttons share the width equally. The tag holds the
     * day index that the click passes to selectDate.
     */
    private void addDateButtons() {
        LinearLayout dateButtonContainer = (LinearLayout) findViewById(R.id
                .day_button_container);
        if (dateButtonContainer.getChildCount() > 0) {
            dateButtonContainer.removeAllViews();
        }
        int space = Graphics.dpToPx(activity, DAY_BUTTON_SPACE);
        float textSize = Graphics.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
        dateButtonContainer.setWeightSum(allDates.size());
        for (Date date : allDates) {
            TextView dateButton = new TextView(activity);
            GradientDrawable normalBackground = new GradientDrawable();
            // The background uses the theme's daypicker-normal-bg when present, otherwise a fixed
            // fallback color; the selection colors are applied later by updateButtonVisibility.
            normalBackground.setColor(themeVariables.containsKey
                    ("daypicker-normal-bg") ? Color.parseColor(themeVariables.get
                    ("daypicker-normal-bg").value) : Color.parseColor("#555555"));
            normalBackground.setCornerRadius(Graphics.dpToPx(activity, 5));
            dateButton.setBackgroundDrawable(normalBackground);
            // A newly created TextView has no layout params yet, so fresh LinearLayout params are
            // made here.
            LinearLayout.LayoutParams dateButtonParams = (LinearLayout.LayoutParams)
                    dateButton.getLayoutParams() != null ? (LinearLayout.LayoutParams)
                    dateButton.getLayoutParams() : new LinearLayout.LayoutParams(0, ViewGroup
                    .LayoutParams.MATCH_PARENT);
            dateButtonParams.weight = 1;
            dateButtonParams.width = 0;
            dateButtonParams.setMargins(space, space, space, space);
            dateButton.setLayoutParams(dateButtonParams);
            dateButton.setGravity(Gravity.CENTER);
            dateButton.setTextSize(textSize);
            dateButton.setText(dayButtonFormatter.format(date));
            dateButton.setTag(allDates.indexOf(date));
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    selectDate(tag);
                }
            });
            dateButtonContainer.addView(dateButton);
        }
    }

    /**
     * Clamps the index to the day list: with five days, 7 becomes 4 and -2 becomes 0. At least one
     * date must exist for the lookup to succeed. It then stores the index, updates the navigation,
     * shows the caption and makes the view manager redraw the chosen date.
     */
    private void selectDate(int date) {
        if (date < 0) {
            date = 0;
        }
        if (date > (allDates.size() - 1)) {
            date = allDates.size() - 1;
        }
        currentDay = date;
        updateButtonVisibility();
        Date selectedDate = allDates.get(date);
        TextView dateText = (TextView) findViewById(R.id.dateText);
        dateText.setText(captions.get(selectedDate));

        viewManager.setCurrentDate(selectedDate);
        viewManager.update();

        // Logs the selected day start in seconds to standard output.
        System.out.println("Setting schedule begin date as: " + (selectedDate
                .getTime() / 1000));
    }

    /**
     * In arrow mode it clamps currentDay again and hides each arrow at its end of the range. It
     * gives the visible arrows the caption of the neighbouring day as content description. In
     * button mode child i is recolored as selected when i equals currentDay, which works because
     * addDateButtons adds children in allDates order.
     */
    private void updateButtonVisibility() {
        if (useScrollSelect()) {
            if (currentDay < 0) {
                currentDay = 0;
            } else if (currentDay > (allDates.size() - 1)) {
                currentDay = allDates.size() - 1;
            }
            if (currentDay == 0) {
                leftButton.setVisibility(View.INVISIBLE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setContentDescription(captions.get(allDates.get(currentDay - 1)));
            }
            if (currentDay == allDates.size() - 1) {
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setContentDescription(captions.get(allDates.get(currentDay + 1)));
            }
        } else {
            LinearLayout dateButtonContainer = (LinearLayout) findViewById
                    (R.id.day_button_container);
            // One normal and one selected drawable are built per call and shared by all buttons;
            // each theme key falls back to a fixed color when missing.
            GradientDrawable normalBackground = new GradientDrawable();
            normalBackground.setColor(Color.parseColor(themeVariables
                    .containsKey("daypicker-normal-bg") ? themeVariables.get
                    ("daypicker-normal-bg").value : "#555555"));
            normalBackground.setCornerRadius(Graphics.dpToPx(activity, 5));
            int normalTextColor = themeVariables.containsKey
                    ("daypicker-normal-fg") ? Color.parseColor(themeVariables.get
                    ("daypicker-normal-fg").value) : Color.WHITE;
            GradientDrawable selectedBackground = new GradientDrawable();
            int selectedColor = Color.parseColor(themeVariables
                    .containsKey("daypicker-selected-bg") ? themeVariables.get
                    ("daypicker-selected-bg").value : "#aaaaaa");
            int selectedTextColor = themeVariables.containsKey
                    ("daypicker-selected-fg") ? Color.parseColor(themeVariables.get
                    ("daypicker-selected-fg").value) : Color.BLACK;
            selectedBackground.setColor(selectedColor);
            selectedBackground.setCornerRadius(Graphics.dpToPx(activity, 5));
            for (int i = 0; i < dateButtonContainer.getChildCount(); i++) {
                TextView dateButton = (TextView) dateButtonContainer
                        .getChildAt(i);
                if (currentDay == i) {
                    dateButton.setBackgroundDrawable(selectedBackground);
                    dateButton.setTextColor(selectedTextColor);
                } else {
                    dateButton.setBackgroundDrawable(normalBackground);
                    dateButton.setTextColor(normalTextColor);
                }
            }

        }
    }



	/**
	 * Each toggle view is created once and re-added on later rebuilds. The agenda button defaults
	 * to off, and the schedule and "whatsNow" buttons default to on, through isFeatureEnabled. The
	 * initial visibility follows openToSchedule, so only the toggle for the other mode shows.
	 */
	protected void populateActionBarMenuItems(List<View> items) {


		if (openAgenda != null) {
			items.add(openAgenda);
		} else {
			if (SyncEngine.isFeatureEnabled(activity, "ShowAgendaViewOnMySchedule", false)) {
				openAgenda = new ImageView(activity);
				openAgenda.setClickable(true);
				openAgenda.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.slist));
				openAgenda.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Timing of the current action stops before the mode switch, and
						// setTimedAction below starts timing under the new name.
						stopTiming();
						viewManager.openAgenda();
						openAgenda.setVisibility(View.GONE);
						// openSchedule exists only if its feature flag is on.
						if (openSchedule != null) {
							openSchedule.setVisibility(View.VISIBLE);
						}
                        setActionBarTitle(SyncEngine.localizeString(activity,
                                "Agenda"));
						if (currentEvents != null) {
							currentEvents.setVisibility(View.GONE);
						}
						setTimedAction("Agenda View");
                        helpManager.trigger("ch_agenda_view");
					}
				});
				items.add(openAgenda);

				if (!openToSchedule) {
					openAgenda.setVisibility(View.GONE);
				}
			}
		}

		if (openSchedule != null) {
			items.add(openSchedule);
		} else {
			if (SyncEngine.isFeatureEnabled(activity, "ShowMyScheduleOnAgendaView", true)) {
				openSchedule = new ImageView(activity);
				openSchedule.setClickable(true);
				openSchedule.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.scalendar));
				openSchedule.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						stopTiming();
						viewManager.openSchedule();
						if (openAgenda != null) {
							openAgenda.setVisibility(View.VISIBLE);
						}
						openSchedule.setVisibility(View.GONE);
                        setActionBarTitle(SyncEngine.localizeString(activity,
                                "My Schedule"));
						// The feature flag is checked again here, so current events reappears only
						// while "whatsNow" is enabled.
						if (SyncEngine.isFeatureEnabled(activity, "whatsNow", true)) {
							currentEvents.setVisibility(View.VISIBLE);
						}
						setTimedAction("My Schedule");
                        helpManager.trigger("ch_tmpl_my_schedule_friends");
					}
				});
				items.add(openSchedule);

				if (openToSchedule) {
					openSchedule.setVisibility(View.GONE);
				}
			}
		}

		if (currentEvents != null) {
			items.add(currentEvents);
		} else {
			if (SyncEngine.isFeatureEnabled(activity, "whatsNow", true)) {
				currentEvents = new ImageView(activity);
				currentEvents.setClickable(true);
				currentEvents.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.alarm_clock_white));
				currentEvents.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openCurrentEvents();
					}
				});
				items.add(currentEvents);

				if (!openToSchedule) {
					currentEvents.setVisibility(View.GONE);
				}
			}
		}

		// Unlike the toggles, the add button is created anew on every rebuild.
		ImageView newEntryButton = new ImageView(activity);
        newEntryButton.setClickable(true);
        newEntryButton.setImageDrawable(Theming.getActionBarDrawable(activity, R.drawable.add_ab));
        newEntryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                createNewEvent();
			}
		});
		items.add(newEntryButton);
	}

    /**
     * The new entry defaults to the day now shown; if reading it throws, for example while the
     * view manager has no current date, the initial date is used instead.
     */
    public void createNewEvent() {
        Fragment f = new EditEventFragment();

        Bundle b = new Bundle();

        try {
            b.putLong("date", viewManager.getCurrentDate().getTime());
        } catch (Exception e) {
            b.putLong("date", scheduleViewInitialDate.getTime());
        }

        b.putBoolean("editable", true);
        b.putBoolean("inSidebar", false);

        f.setArguments(b);

        // The fragment is pushed only when the hosting activity is a FragmentLauncher.
        if (activity != null && activity instanceof
                FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }
    }

    /**
     * Opens the whatsNow screen through the app's own URL scheme and records the action in the
     * user database.
     */
    public void openCurrentEvents() {
		PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://whatsNow"), this);
        UserDatabase.logAction(activity, "Opened What's On Now from My Schedule");
	}

	/**
	 * The current day is redrawn on every resume, so changes made in other screens show up.
	 */
	public void onResume() {
		viewManager.update();
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}

    /**
     * The day index is the millisecond difference from the earliest date divided by 86,400,000 and
     * truncated: a target 2 days and 5 hours after the earliest date's start gives 2. selectDate
     * then clamps the result to the day list.
     */
    public void navigateToDay(long date) {
        Date navigateTo = new Date(date);
        long diff = (navigateTo.getTime() - FMDatabase.getEarliestDate(
                activity).getTime()) / 24 / 60 / 60 / 1000;
        selectDate((int) diff);
    }

    /**
     * Invalidates the schedule for a redraw now and on the UI thread, then reselects the current
     * day so the manager reloads it.
     */
    public void refresh() {
        ScheduleView schedule = (ScheduleView) findViewById(R.id.schedule);
        schedule.invalidate();
        schedule.postInvalidate();
        selectDate(currentDay);
    }

    /**
     * Pane tablets keep their layout. Otherwise the date_select panel wraps its content in
     * portrait and fills the height in landscape, where hideHeader becomes true. The navigation
     * style is then chosen again for the new screen width, and the arrows or buttons are refreshed
     * for currentDay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isPanesTablet()) {
            return;
        }
        LinearLayout dateSelect = (LinearLayout) findViewById(R.id
                .date_select);
        RelativeLayout.LayoutParams dateLayoutParams = dateSelect
                .getLayoutParams() != null ? (RelativeLayout.LayoutParams)
                dateSelect.getLayoutParams() : new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                        .WRAP_CONTENT);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dateLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            hideHeader = false;
        } else {
            dateLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            hideHeader = true;
        }
        dateSelect.setLayoutParams(dateLayoutParams);
        RelativeLayout dateLayout = (RelativeLayout)
                findViewById(R.id.dateLayout);
        if (useScrollSelect()) {
            viewManager.enableScrollPicker(true);
            JSONObject listMetrics = SyncEngine.getListMetrics(activity,
                    "default");
            JSONObject table = listMetrics.optJSONObject("table");
            if (table != null) {
                dateLayout.setBackgroundColor(Color.parseColor(table.optString
                        ("background-color")));
            }
            leftButton = (ImageButton) findViewById(R.id.leftButton);
            leftButton.setOnClickListener(MyScheduleFragment.this);
            rightButton = (ImageButton) findViewById(R.id.rightButton);
            rightButton.setOnClickListener(MyScheduleFragment.this);
        } else {
            viewManager.enableScrollPicker(false);

            addDateButtons();
        }
        updateButtonVisibility();
    }

    boolean hideHeader = false;

    /**
     * Builds the spinner date picker panel used in arrow mode. Tapping the date caption shows the
     * panel, "Done" hides it, and each date change jumps to that day through navigateToDay.
     */
    public void setupDateSelect() {
        final LinearLayout dateSelect = (LinearLayout) findViewById(R.id
                .date_select);
        DatePicker datePicker = (DatePicker) dateSelect.findViewById(R.id
                .date_picker);
        Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        now.setTime(scheduleViewInitialDate);
        datePicker.setSpinnersShown(true);
        datePicker.setCalendarViewShown(false);
        // Calendar.MONTH is zero-based like the month DatePicker expects, so values pass through
        // unchanged.
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now
                .get(Calendar.DAY_OF_MONTH), new DatePicker
                .OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                // The new calendar keeps the current time of day, and only the date changes. With
                // an earliest date at midnight, picking the third day at 15:00 gives a 2-day,
                // 15-hour difference, which truncates to day index 2.
                Calendar selectedDate = new GregorianCalendar(FMDatabase.getTimeZone(
                        activity));
                selectedDate.set(year, month, day);
                navigateToDay(selectedDate.getTimeInMillis());
            }
        });
        // The picker range is limited to the first and last event day.
        if (allDates != null && allDates.size() > 0) {
            datePicker.setMinDate(allDates.get(0).getTime());
            datePicker.setMaxDate(allDates.get(allDates.size() - 1).getTime());
        }
        LinearLayout header = (LinearLayout) dateSelect.findViewById(R.id.header);
        Map<String, ThemeVariable> theme = SyncEngine
                .getThemeVariables(activity);
        // The header uses the theme's secondary-theme-color, or a fixed fallback when the theme
        // lacks it.
        if (theme != null && theme.containsKey("secondary-theme-color")) {
            header.setBackgroundColor(Color.parseColor(theme.get("secondary-theme-color").value));
        } else {
            header.setBackgroundColor(Color.parseColor("#006BBD"));
        }
        LinearLayout leftMenu = (LinearLayout) dateSelect.findViewById(R.id.left_menu);
        TextView cancel = (TextView) leftMenu.findViewById(R.id.close_date_time_button);
        cancel.setText(SyncEngine.localizeString(activity, "Done"));
        cancel.setTextColor(Color.WHITE);
        int pad = Graphics.dpToPx(activity, 2);
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        menuParams.setMargins(pad, pad, pad, pad);
        cancel.setLayoutParams(menuParams);
        cancel.setGravity(Gravity.CENTER);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSelect.setVisibility(View.GONE);
            }
        });
        TextView dateText = (TextView) findViewById(R.id.dateText);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSelect.setVisibility(View.VISIBLE);
                dateSelect.bringToFront();
            }
        });
        dateSelect.findViewById(R.id.right_menu).setVisibility(View.GONE);
    }

    /**
     * Static, so any code with a Context can make registered instances redraw their current day.
     */
    public static void  onScheduleItemDeleted(Context context) {
        Intent intent = new Intent(SCHEDULE_ITEM_DELETED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Registered instances turn the date into a relative day move, as traced in the receiver.
     */
    public static void  setMyScheduleDate(Context context, long date) {
        Intent intent = new Intent(SET_MYSCHEDULE_DATE);
        intent.putExtra("currentDate", date);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Entries without a schedule item, or whose item has neither a rowid nor a serverId, are
     * ignored. Type 3 items are looked up in friendScheduleItems, and every other type goes
     * through openEvent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View clickView, int
            position, long id) {
        ScheduleEntry entry = (ScheduleEntry) parent
                .getItemAtPosition(position);
        if (entry.scheduleItem == null || (entry.scheduleItem.rowid == null &&
        		entry.scheduleItem.serverId == null)) {
            return;
        }
        if(entry.scheduleItem.type == 3){
            openFriendEventWithRowId(entry.scheduleItem.rowid);
            return;
        }

        openEvent(entry.scheduleItem);
    }

    /**
     * Types 1 and 2 open EventDetailFragment by serverId through the panes activity. Type 5 opens
     * ArbitraryMeetingDetailFragment by rowid through openInMenu. Any other type opens
     * EditEventFragment by rowid through addFragment.
     */
    protected void  openEvent(ScheduleItem scheduleItem) {
        if(scheduleItem == null || (scheduleItem.rowid == null && scheduleItem.serverId == null)){
            return;
        }

        if(scheduleItem.type == 2
        || scheduleItem.type == 1){
            Fragment f = new EventDetailFragment();

            Bundle b = new Bundle();

            b.putString("id", scheduleItem.serverId);
            b.putBoolean("inSidebar", false);

            f.setArguments(b);

            if (activity != null && activity instanceof
                    FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, f);
            }
        }else if (scheduleItem.type == 5) {
            Fragment f = new ArbitraryMeetingDetailFragment();

            Bundle b = new Bundle();
            b.putLong("id", scheduleItem.rowid);
            b.putBoolean("inSidebar", false);
            f.setArguments(b);

            openInMenu(activity, f);
        } else {
            Fragment f = new EditEventFragment();
            Bundle b = new Bundle();

            b.putLong("id", scheduleItem.rowid);
            f.setArguments(b);

            addFragment(f);
        }
    }

    /**
     * Looks up the friend item's scheduleServerId. A non-blank value other than the text "null"
     * opens the event details; otherwise the item opens in EditEventFragment together with the
     * friend's server id from the view manager's data source. Nothing happens when no row matches.
     */
    protected void openFriendEventWithRowId(long rowid) {
        Cursor c = UserDatabase.getDatabase(getContext())
            .rawQuery("SELECT scheduleServerId FROM friendScheduleItems WHERE rowid = ?",
                new String[]{Long.toString(rowid)});
        if (c.moveToFirst()) {
            Fragment f;
            Bundle b = new Bundle();

            if (!c.isNull(0) && c.getString(0).trim().length() > 0 && !"null".equals(c.getString(0))) {
                f = new EventDetailFragment();

                b.putString("id", c.getString(0));
            } else {
                f = new EditEventFragment();
                b.putString("friendServerId", viewManager.dataSource.friendServerId);
                b.putLong("id", rowid);
            }
            f.setArguments(b);

            if (activity != null && activity instanceof
                    FragmentLauncher) {
                ((PanesActivity) activity).addFragment(this, f);
            }
        }
    }

}
