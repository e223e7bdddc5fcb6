/*
 * Shows one custom schedule item, either new or an existing user or friend item loaded by row id,
 * and lets the user edit it, save it, delete it or copy it to the device calendar. Setup runs
 * through InitializeEditEventTask. Its pre-execute step builds the header and may prompt for
 * calendar permission, its background step prepares dates and the error text, and its post-execute
 * step wires the views, loads the row and picks read-only or editable mode. The start date, end
 * date and duration fields are shared: the picker sets the start, the end is recomputed from the
 * length field, and onDone checks both before saveScheduleItem writes userScheduleItems. Header
 * buttons go to MessageCenterNav when inSidebar is set, or to the default action bar otherwise.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Conveniences.Scheduling;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.aas_meetings.R;
import com.mapsaurus.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as the click listener for the calendar, delete and exhibitor views, as the text watcher
 * for the title field, and as the picker callback that receives a new start date.
 */
public class EditEventFragment extends TimedFragment implements View.OnClickListener, TextWatcher, DateTimePickerController.DateTimeCallback {
	public final static String TAG = "EditEventFragment";

	/**
	 * Both dates stay null until the init task's onPostExecute sets them, so updateEndDate, onDone
	 * and saveScheduleItem must not run before that.
	 */
	private Date eventStartDate;
	private Date eventEndDate;
	/**
	 * Event length in milliseconds; updateEndDate keeps eventEndDate equal to eventStartDate plus
	 * this value.
	 */
	private long eventDuration;
	
    /**
     * Created in the background step in the show time zone; it holds the start time chosen in the
     * picker.
     */
    Calendar startDateCalendar;
    /**
     * Created once in setupDateSelect and reused after that; onConfigurationChanged checks it for
     * null before use.
     */
    DateTimePickerController dateTimeController;
	
	/**
	 * Row id of the item shown, from the "id" argument; 0 means a new item, and saveScheduleItem
	 * replaces it with the id of the inserted row.
	 */
	private long editingId;
    /**
     * Filled by the background step; the end is moved one calendar day past the show end date.
     */
    private Date scheduleStartDate;
    private Date scheduleEndDate;
    
    TextView done;
    TextView edit;
	TextView cancelButton;
    RelativeLayout rlExhibitor;
    TextView tvExhibitorLabel;
    View exhibitorSeparator;

    MessageCenterNav messageCenterNav;

    /**
     * Exhibitor server id, taken from the "exhibitor" argument or from the stored row; it is saved
     * with new items and opened by the exhibitor row.
     */
    private String exhibitorId;
	/**
	 * Kept in a field so setEditable can restore the touch handler that setReadOnly removes from
	 * the date field.
	 */
	View.OnTouchListener startDateListener;
    private SimpleDateFormat timeFormatter;
    private SimpleDateFormat dayFormatter;
    private SimpleDateFormat dateTimeFormatter;
    private boolean format24;
    
    /**
     * The fragment arguments, copied in init and read by most later steps.
     */
    Bundle extras;
    boolean hasEditButton;
    boolean hasCancelButton;

    /**
     * Set from Scheduling.isCalendarInstalled only once both calendar permissions are held;
     * setReadOnly shows the copy button only when this is true.
     */
    boolean deviceHasCalendar;
    
    /**
     * When set, an exhibitor passed in fills the location but gets no link row, and Cancel in the
     * sidebar also hides the panes menu.
     */
    private boolean fromExhibitorDetail;
    
    boolean isDateSelectOpen = false;
    LinearLayout dateSelect;
    
    /**
     * Decides whether the date field opens the picker and whether the header builders add Edit or
     * Done.
     */
    boolean isReadOnly = false;
    
    /**
     * False until onPostExecute ends; before that, an "id" argument alone makes the header
     * builders add Edit.
     */
    boolean initialized = false;

    /**
     * The localized "Required" text coloured white, set as the error on the title field; it is
     * built in the background step.
     */
    SpannableStringBuilder ssbuilder;

    /**
     * Registers the tag with the base class and turns off its custom background; onCreateView
     * paints the view white instead.
     */
    public EditEventFragment() {
    	super();
    	fragmentTag = TAG;
    	disableCustomBackground();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates new_schedule_item through the base class helper, then sets an opaque white
		// background (ARGB 0xFFFFFFFF).
		View result = onCreateView(inflater, container, savedInstanceState, R.layout.new_schedule_item);
		result.setBackgroundColor(0xFFFFFFFF);
        return result;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // A "menuFragment" argument turns off the action bar before init builds any header items.
        if (args != null && args.containsKey("menuFragment")) {
			useActionBar = false;
        }
        init();
    }

    /**
     * While the picker is open, back closes the picker; otherwise it leaves the fragment.
     */
    public void onBackPressed() {
    	if (dateTimeController.isOpen()) {
    		dateTimeController.close();
    	} else {
    		popLastFragment();
    	}
    }
    
    private void updateDateSelectOpen(boolean status) {
    	isDateSelectOpen = status;
    }
    
    /**
     * Expects the arguments to be set, since extras is read directly; inSidebar and
     * fromExhibitorDetail default to false.
     */
    private void init() {
		extras = getArguments();
		inSidebar = extras.getBoolean("inSidebar", false);
		fromExhibitorDetail = extras.getBoolean("fromExhibitorDetail", false);
				
		new InitializeEditEventTask().execute();
    }
        
    /**
     * Sets localized label texts and the Required hint; onPostExecute calls this first, so the
     * label texts it reads back later are these localized ones.
     */
    private void Localize() {
    	TextView what = (TextView)findViewById(R.id.what);
    	what.setText(SyncEngine.localizeString(activity, "Title"));

    	EditText name = (EditText)findViewById(R.id.name);
		name.setHint(SyncEngine.localizeString(activity, "Required"));

    	TextView where = (TextView)findViewById(R.id.where);
    	where.setText(SyncEngine.localizeString(activity, "Location"));

    	TextView notes = (TextView)findViewById(R.id.Notes);
    	notes.setText(SyncEngine.localizeString(activity, "Notes"));

    	TextView from = (TextView)findViewById(R.id.from);
    	from.setText(SyncEngine.localizeString(activity, "Date"));
    }

	/**
	 * Asks for calendar read and write access through PermissionHandler with an explanation. When
	 * access is granted, the installed calendar is checked again, and setReadOnly runs again in
	 * read-only mode so the copy button can appear. A denial leaves deviceHasCalendar false.
	 */
	private void requestCalendarPermissions() {
		String[] permissions = new String[]{ Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };

		requestPermissions(
				SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality."),
				permissions,
				new PermissionHandler.PermissionCallback() {
					@Override
					public void onPermissionGranted() {
						deviceHasCalendar = Scheduling.isCalendarInstalled(activity);
						if (isReadOnly) setReadOnly();
					}

					@Override
					public void onPermissionDenied() {
						//Do nothing
					}
				},
				true
		);
	}

    /**
     * Shows the picked time in the date field, using the show-time-zone formatter, and copies it
     * to eventStartDate; dateTimeFormatter must already be set, which onPostExecute does before
     * the first call.
     */
    private void updateStartDate() {
    	EditText date = (EditText)findViewById(R.id.fromDate);
        date.setText(dateTimeFormatter.format(startDateCalendar.getTime()));
		eventStartDate = startDateCalendar.getTime();

		//After the start date changes, we must adjust the end date with the same duration as the length of the event
		updateEndDate();
    }

	private void updateEndDate() {
		//Recompute the end date from the start date and the entered length in minutes (60 when empty)
		EditText eventLengthEditText = (EditText)findViewById(R.id.eventLength);
		String eventLengthText = eventLengthEditText.length() > 0 ? eventLengthEditText.getText().toString() : "60";
		// The length field holds minutes and may be fractional, so it is parsed as a float and
		// scaled to milliseconds; for example, "90" gives 90 * 60 * 1000 = 5,400,000 ms. Text that
		// is not a number keeps the previous duration.
		try {
			eventDuration = (long)(Float.valueOf(eventLengthText) * 60 * 1000);
		} catch (NumberFormatException e) {
			// keep the previous eventDuration
		}
		// A new Date is made on each call. Example: a 12:00 start with "90" in the length field
		// gives an end of 13:30.
		eventEndDate = new Date();
		eventEndDate.setTime(eventStartDate.getTime() + eventDuration);
	}

	/**
	 * Recomputes the end on every change to the length field. Clearing it on focus sets 60 minutes
	 * until digits are typed.
	 */
	private TextWatcher eventLengthListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			updateEndDate();
		}
	};

    /**
     * Acts only when the arguments hold "id" and the user confirms. The row is not removed: it is
     * marked isDeleted = 1 and synced = 0, and the database work runs off the UI thread.
     */
    public void deleteEvent() {
		Bundle args = getArguments();
		if (args != null && args.containsKey("id")) {
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(SyncEngine.localizeString(activity, "scheduleDelete", "Are you sure you want to delete this item?"));
			adb.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						public Void doInBackground(Void... nothing) {			
							// The row id as text serves as both the SQL bind argument and the
							// notification key.
							String editingId = Long.toString(extras.getLong("id"));
							UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] {editingId});
							// The pending reminder is removed only when event notifications are
							// enabled.
							if (ScheduledNotificationReceiver.eventsEnabled(activity))
								ScheduledNotificationReceiver.removeNotification(activity, "custom_event", editingId);
							return null;
						}

						@Override
						public void onPostExecute(Void nothing) {
							// Runs on the UI thread after the update: logs the action, refreshes
							// the dashboard, sync and My Schedule, then goes back the same way
							// Cancel does.
							UserDatabase.logAction(activity, "Removed Custom Schedule Item");
							ScreenRendererActivity.reloadDashboard(activity);
							SyncEngine.userInfoUpdated(activity);
			    			MyScheduleFragment.onScheduleItemDeleted(activity);
							if (inSidebar)
								messageCenterNav.back();
							else
								popLastFragment();
						}
					}.execute();
				}
			});
			// No just closes the dialog and leaves the row untouched.
			adb.setNegativeButton(SyncEngine.localizeString(activity, "No", "No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			adb.show();
		}
    }

    /**
     * Shows the three exhibitor views that onPostExecute hid, routes taps on the row to onClick,
     * and underlines the whole name.
     */
    private void setupExhibitorLink(final String exhibitorServerId, final String name) {
    	rlExhibitor.setVisibility(View.VISIBLE);
        rlExhibitor.setOnClickListener(this);
    	tvExhibitorLabel.setVisibility(View.VISIBLE);
    	exhibitorSeparator.setVisibility(View.VISIBLE);

    	TextView title = ((TextView) findViewById(R.id.tvExhibitorTitle));

		SpannableString content = new SpannableString(name);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		title.setText(content);
    }

    /**
     * Makes the fields non-focusable and removes the date touch handler so the picker cannot open,
     * removes Cancel, and turns back navigation on.
     */
    private void setReadOnly() {
    	isReadOnly = true;
    	((EditText)findViewById(R.id.name)).setFocusable(false);
        ((EditText)findViewById(R.id.location)).setFocusable(false);
        ((EditText)findViewById(R.id.notes)).setFocusable(false);
        ((EditText)findViewById(R.id.fromDate)).setFocusable(false);
		((EditText)findViewById(R.id.fromDate)).setOnTouchListener(null);
        ((EditText)findViewById(R.id.eventLength)).setFocusable(false);

		// A null friendServerId marks the user's own item; friend items never get the delete
		// button from here.
		if (extras.getString("friendServerId") == null) {
			((Button)findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
		}

		// The copy button is offered only for saved items, with an installed calendar and the
		// copyToPhoneCalendar feature on.
		if (deviceHasCalendar && extras != null && extras.containsKey("id") && SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) {
			Button addToDeviceCalendarButton = (Button)findViewById(R.id.add_device_cal_btn);
			addToDeviceCalendarButton.setVisibility(View.VISIBLE);
			addToDeviceCalendarButton.setText(SyncEngine.localizeString(activity, "Copy to Device Calendar"));
		}
		if (this.cancelButton != null) {
			this.removeCancelButton();
		}
		enableBackButton = true;
		// Outside the sidebar, the action bar is rebuilt so Edit takes the place of Done.
		if (!inSidebar)
			updateActionBarMenuItems();
    }

    /**
     * Each field needs both focusable and focusableInTouchMode set again so a tap gives it focus,
     * and the date field gets its picker handler back.
     */
    private void setEditable() {
    	isReadOnly = false;
		((EditText)findViewById(R.id.name)).setFocusable(true);
		((EditText)findViewById(R.id.name)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.location)).setFocusable(true);
        ((EditText)findViewById(R.id.location)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.notes)).setFocusable(true);
        ((EditText)findViewById(R.id.notes)).setFocusableInTouchMode(true);
        ((EditText)findViewById(R.id.fromDate)).setFocusable(true);
		((EditText)findViewById(R.id.fromDate)).setFocusableInTouchMode(true);
		((EditText)findViewById(R.id.fromDate)).setOnTouchListener(startDateListener);
        ((EditText)findViewById(R.id.eventLength)).setFocusable(true);
		((EditText)findViewById(R.id.eventLength)).setFocusableInTouchMode(true);
		if (extras.getString("friendServerId") == null) ((Button)findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
    	// Back is off while editing; Cancel or Done is the way out.
    	enableBackButton = false;

    	// With isReadOnly now false and initialized true, both header builders add Done for the
    	// user's own items.
    	if (inSidebar) addNavbarItems();
    	else updateActionBarMenuItems();

		addCancelButton();
    }

    /**
     * The button is built once and reused after removeCancelButton. Tapping it removes it and
     * leaves without saving; in the sidebar, coming from exhibitor detail, it also hides the panes
     * menu.
     */
    private void addCancelButton() {
		if (cancelButton == null) {
			cancelButton = new TextView(activity);
			cancelButton.setText(SyncEngine.localizeString(activity, "Cancel"));
			cancelButton.setTextColor(0xFFFFFFFF);
			hasCancelButton = true;
			cancelButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	    			removeCancelButton();
					if (inSidebar) {
						messageCenterNav.back();
						if (fromExhibitorDetail) {
							PanesActivity a = (PanesActivity)activity;
							a.hideMenu();
						}
					} else {
						popLastFragment();
					}
	            }
	    	});
		}
		// The bar icon is turned off while Cancel is shown; removeCancelButton turns it back on.
		if (inSidebar) {
			messageCenterNav.setIconEnabled(false);
			messageCenterNav.addRightMenuItem(cancelButton);
		} else {
			defaultBar.setIconEnabled(false);
			defaultBar.addViewToRight(cancelButton);
		}
    }

    /**
     * Does nothing if Cancel was never built; the field keeps the view, so a later addCancelButton
     * reuses it.
     */
    private void removeCancelButton() {
		if (cancelButton == null) return;
		if (inSidebar) {
			messageCenterNav.setIconEnabled(true);
			messageCenterNav.removeRightMenuItem(cancelButton);
		} else {
			defaultBar.setIconEnabled(true);
			defaultBar.removeViewFromRight(cancelButton);
		}
    }
    
    /**
     * Checks, in this order, a non-empty title, a length of at least 15 minutes (900,000 ms) and
     * then schedule conflicts. Example: a length of "10" gives 600,000 ms, so a toast appears and
     * nothing is saved.
     */
    private void onDone() {
		EditText name = (EditText)findViewById(R.id.name);
        EditText location = (EditText)findViewById(R.id.location);
        EditText notes = (EditText)findViewById(R.id.notes);
    	System.out.println(name.getText().toString());
    	if (name.getText().toString().length() > 0) {
            if (eventEndDate.getTime() - eventStartDate.getTime() < 15 * 60 * 1000) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, "Events must be at least 15 minutes long"), Toast.LENGTH_SHORT).show();
            	return;
            }

			// The item's own id, "0" for a new item, is passed to Scheduling. On a conflict the
			// dialog gets saveScheduleItem as its Runnable, and the return skips the direct save.
			if (Scheduling.hasScheduleConflict(activity, eventStartDate, eventEndDate, String.valueOf(editingId), null)) {
				Scheduling.displayScheduleConflictDialog(activity, eventStartDate, eventEndDate, String.valueOf(editingId), null, new Runnable() {
					@Override
					public void run() {
						saveScheduleItem();
					}
				}, null);
				return;
			}

			saveScheduleItem();
        } else {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Your event must have a title"), Toast.LENGTH_SHORT).show();
			// The white Required text becomes the field error; onTextChanged clears it once a
			// non-blank title is typed.
			name.setError(ssbuilder);
        }
    }

    @Override
    public void onClick(View view) {
    	// Only the calendar button, the delete button and the exhibitor row are given this
    	// listener.
    	switch (view.getId()) {
    	
	        case R.id.add_device_cal_btn:
	        	addToDeviceCalendar();
	        	break;

			case R.id.delete_btn:
				deleteEvent();
				break;

	        case R.id.rlExhibitor:
	        	// Opens ExhibitorDetailFragment with the exhibitor server id passed as its "id".
	        	if (exhibitorId != null) {
        			ExhibitorDetailFragment detail = new ExhibitorDetailFragment();
        			Bundle extras = new Bundle();
        			extras.putString("id", exhibitorId);
        			detail.setArguments(extras);
        			addFragment(detail);        			
	        	} else {
	        		System.out.println("Error linking to exhibitor");
	        	}
	        	break;
    	}
    }
    
    /**
     * Builds a calendar ACTION_INSERT intent from the current field text and dates, with times in
     * milliseconds and the show time zone id, so the device calendar app receives a prefilled
     * event.
     */
    private void addToDeviceCalendar() {
        TimeZone timezone = FMDatabase.getTimeZone(activity);
        EditText name = (EditText)findViewById(R.id.name);
        EditText location = (EditText)findViewById(R.id.location);
        EditText notes = (EditText)findViewById(R.id.notes);        	
    	
		Intent calIntent = new Intent(Intent.ACTION_INSERT);
		calIntent.setType("vnd.android.cursor.item/event");	
		calIntent.putExtra("beginTime", eventStartDate.getTime());
		calIntent.putExtra("endTime", eventEndDate.getTime());
		calIntent.putExtra("eventTimezone", timezone.getID());
		calIntent.putExtra("allDay", false);
		calIntent.putExtra("title", name.getText().toString());
		calIntent.putExtra("eventLocation", location.getText().toString());
        calIntent.putExtra("description", notes.getText().toString());

        startActivity(calIntent);
    }

    /**
     * Sidebar header: adds Edit for read-only or not-yet-initialized existing items, otherwise
     * Done for the user's own items, with 10 dp side padding.
     */
    protected void addNavbarItems() {
		int padding = Graphics.dpToPx(activity, 10);
		Bundle args = getArguments();
		// onPreExecute calls this before setReadOnly can run, so at that point an "id" argument
		// alone selects Edit.
		if (isReadOnly || (!initialized && args != null && args.containsKey("id"))) {
			edit = new TextView(activity);
			edit.setText(SyncEngine.localizeString(activity, "Edit"));
			edit.setTextColor(0xFFFFFFFF);
			edit.setPadding(padding, 0, padding, 0);
			edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Edit removes itself from the nav before setEditable adds Done and Cancel.
                	messageCenterNav.removeMenuItem(view);
                	setEditable();
                }
        	});
			hasEditButton = true;
        	messageCenterNav.addMenuItem(edit);
		} else {
			if (args.getString("friendServerId") == null) {
				done = new TextView(activity);
				done.setText(SyncEngine.localizeString(activity, "Done"));
				done.setTextColor(0xFFFFFFFF);
				done.setPadding(padding, 0, padding, 0);
				done.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	onDone();
	                }
	        	});
				messageCenterNav.addMenuItem(done);
			}
		}
   	}
    
    /**
     * Removes the current views, refills the list and adds them again, so Edit and Done can swap.
     */
    private void updateActionBarMenuItems() {
    	defaultBar.removeViews(actionbarMenuItems);
    	actionbarMenuItems.clear();
    	populateActionBarMenuItems(actionbarMenuItems);
    	defaultBar.addViews(actionbarMenuItems);
    }
    
    /**
     * Action-bar version of addNavbarItems, using the same choice; here Done is also added when
     * there are no arguments.
     */
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
		Bundle args = getArguments();
		if (isReadOnly || (!initialized && args != null && args.containsKey("id"))) {
			edit = new TextView(activity);
			edit.setText(SyncEngine.localizeString(activity, "Edit"));
			edit.setTextColor(0xFFFFFFFF);
			edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	setEditable();
                }
        	});
			menuItems.add(edit);
			hasEditButton = true;
		} else if (args == null || args.getString("friendServerId") == null) {
			done = new TextView(activity);
			done.setText(SyncEngine.localizeString(activity, "Done"));
			done.setTextColor(0xFFFFFFFF);
			done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	onDone();
                }
        	});
			menuItems.add(done);
		}
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Only the title field uses this watcher; trimming means a title of spaces alone still shows
	 * the error.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        EditText name = (EditText)findViewById(R.id.name);
		if (name.getText().toString().trim().length() < 1) {
			name.setError(ssbuilder);
		} else {
			name.setError(null);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The picker is set up only in onPostExecute; after a configuration change, the
        // date_select view is looked up again and passed on.
        if (dateTimeController != null) {
            dateSelect = (LinearLayout) findViewById(R.id.date_select);
            View content = parentView.findViewById(R.id.content);
            dateTimeController.onConfigurationChanged(activity, content, dateSelect, newConfig);
        }
    }

	/**
	 * Picker callback: stores the date and lets updateStartDate refresh the field and move the end
	 * by the current duration.
	 */
	@Override
	public void onDateTimeUpdate(Date newDate) {
		startDateCalendar.setTime(newDate);
        updateStartDate();
	}
	
    /**
     * The picker is held to the range from the show start date to the show end date. That range is
     * set only when the controller is first created, while setup runs on each call with the
     * current start.
     */
    public void setupDateSelect() {
        Calendar earliestScheduleDate = Calendar.getInstance(FMDatabase.getTimeZone(activity));        
        earliestScheduleDate.setTime(FMDatabase.getShowStartDate(activity));
        Date endDate = FMDatabase.getShowEndDate(activity);
    	
        if (dateTimeController == null) {
	        dateTimeController = new DateTimePickerController();
			dateTimeController.restrictToDates(true, earliestScheduleDate.getTime(), endDate);
        }

        dateSelect = (LinearLayout) findViewById(R.id.date_select);
        View content = parentView.findViewById(R.id.content);
        dateTimeController.setup(activity, content, dateSelect, this, eventStartDate, earliestScheduleDate.getTime(), endDate);

        final EditText fromDate = (EditText) parentView.findViewById(R.id.fromDate);
        // When editable, the touch is consumed (true) after hiding the keyboard, and the picker
        // opens instead; in read-only mode it returns false and does nothing.
        startDateListener = new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if (!isReadOnly) {
					hideKeyboard();
	         		fromDate.requestFocus();
	         		dateTimeController.open(activity, null);
					return true;
				} else {
					return false;
				}
        	}
        };
        fromDate.setOnTouchListener(startDateListener);
        // The picker closes whenever the date field loses focus.
        fromDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					dateTimeController.close();
				}
			}
		});
    }

    /**
     * Updates the row when editingId is set, or inserts one otherwise. The start is stored in
     * seconds and the length in minutes as float text. Example: 12:00 to 13:30 gives 5,400,000 /
     * 60 / 1000 = "90.0".
     */
    protected void saveScheduleItem() {
        EditText name = (EditText)findViewById(R.id.name);
        EditText location = (EditText)findViewById(R.id.location);
        EditText notes = (EditText)findViewById(R.id.notes);        	
        if (editingId != 0) {
    		// An update resets synced to 0 along with the edited columns.
    		UserDatabase.getDatabase(activity).execSQL("UPDATE userScheduleItems SET synced = 0, name = ?, date = ?, duration = ?, notes = ?, location = ? where rowid = ?", new String[] {name.getText().toString(), 
	    			Long.toString(eventStartDate.getTime()/1000), Float.toString((eventEndDate.getTime()-eventStartDate.getTime())/60.0f/1000), notes.getText().toString(), location.getText().toString(),
	    			Long.toString(editingId)});
    		
			if (ScheduledNotificationReceiver.eventsEnabled(activity))
				ScheduledNotificationReceiver.updateNotification(activity, "custom_event", Long.toString(editingId), eventStartDate.getTime());
    	} else {
    		ContentValues values = new ContentValues();
    		
    		values.put("name", name.getText().toString());
    		values.put("date", eventStartDate.getTime()/1000);
    		values.put("duration", Float.toString((eventEndDate.getTime()-eventStartDate.getTime())/60.0f/1000));
    		// New items get a fixed colour value, and exhibitorServerId may be null when no
    		// exhibitor is linked.
    		values.put("color", 0x000020C1);
    		values.put("notes", notes.getText().toString());
    		values.put("location", location.getText().toString());
    		values.put("exhibitorServerId", exhibitorId);
    		
    		// The new row id replaces editingId and keys the notification added below.
    		editingId = UserDatabase.getDatabase(activity).insert("userScheduleItems", null, values);
    		UserDatabase.logAction(activity, "Added Custom Schedule Item");
    		
			if (ScheduledNotificationReceiver.eventsEnabled(activity))
				ScheduledNotificationReceiver.addNotification(activity, "custom_event", Long.toString(editingId), eventStartDate.getTime());
    	}
        // After either path, sync, My Schedule (moved to the event's start) and the dashboard are
        // refreshed, then the fragment leaves.
        SyncEngine.userInfoUpdated(activity);
		MyScheduleFragment.setMyScheduleDate(activity, eventStartDate.getTime());
        ScreenRendererActivity.reloadDashboard(activity);
        if (inSidebar)
        	messageCenterNav.back();
        else
        	popLastFragment();
    }

    /**
     * Its onPreExecute and onPostExecute run on the UI thread; doInBackground only prepares the
     * calendar, the dates and the error text.
     */
    private class InitializeEditEventTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
    	protected void onPreExecute() {
    		// The sidebar uses its own nav bar with Schedule Item as the title; otherwise the nav
    		// bar is hidden and the action bar gets the title.
    		if (inSidebar) {
        		messageCenterNav = new MessageCenterNav(EditEventFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
        		addNavbarItems();
        	} else {
        		findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
        		setActionBarTitle(SyncEngine.localizeString(activity, "Schedule Item"));
        	}

			// Stays false unless the feature is on, both permissions are held and a calendar is
			// installed.
			deviceHasCalendar = false;

			SharedPreferences settings = activity.getSharedPreferences("Prefs", 0);
			// The prompt is offered once: the flag is committed before the dialog is shown, so
			// later opens skip it even after Cancel.
			boolean permissionRequested = settings.getBoolean("eventCalendarPermissionRequested", false);

			if (SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)) {
				if (PermissionHandler.hasAllPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})) {
					deviceHasCalendar = Scheduling.isCalendarInstalled(activity);
				} else if (!permissionRequested) {
					activity.getSharedPreferences("Prefs", 0).edit().putBoolean("eventCalendarPermissionRequested", true).commit();

					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
					adb.setTitle(SyncEngine.localizeString(activity, "Permission Requested"));
					adb.setMessage(
						SyncEngine.localizeString(activity, "calendarPermissionRequested", "Read and write access to the device calendar is required for interacting with external calendars. These permissions are optional and are not required for other event functionality.")
					);
					adb.setPositiveButton(SyncEngine.localizeString(activity, "Allow"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestCalendarPermissions();
						}
					});
					adb.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					// The dialog cannot be dismissed without choosing Allow or Cancel.
					adb.setCancelable(false);

					adb.create().show();
				}
			}
    	}
    	
        @Override
        protected Void doInBackground(Void... nothing) {
            startDateCalendar = Calendar.getInstance(FMDatabase.getTimeZone(activity));
            
            scheduleStartDate = FMDatabase.getEarliestScheduleDate(activity);
        	scheduleEndDate = FMDatabase.getShowEndDate(activity);
        	

    		String toColor = SyncEngine.localizeString(activity, "Required");
    		ForegroundColorSpan fcsWhite = new ForegroundColorSpan(Color.WHITE);
    		ssbuilder = new SpannableStringBuilder(toColor);
    		ssbuilder.setSpan(fcsWhite, 0, toColor.length(), 0);
        	
        	// Adds one calendar day to the show end date, in the show time zone.
        	Calendar calMaxDate = Calendar.getInstance(FMDatabase.getTimeZone(activity));        	        	
        	calMaxDate.setTime(scheduleEndDate); 
			calMaxDate.add(Calendar.DAY_OF_MONTH, 1);
			scheduleEndDate = calMaxDate.getTime();
            
            return null;
        }
        
        @Override
        public void onPostExecute(Void nothing) {
        	Localize();

        	// color1 tints the labels and color2 fills the separators.
        	final int color1 = Color.parseColor("#33B5E5");
        	final int color2 = Color.parseColor("#EEEEEE");
        	
			final FlexibleActionBarActivity fabActivity = activity;
			EditText nameEditText = (EditText)findViewById(R.id.name);
			// Text sizes are given as 18 pt and converted to sp.
			nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
			EditText notesEditText = (EditText)findViewById(R.id.notes);
			notesEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
			EditText locationEditText = (EditText)findViewById(R.id.location);
			locationEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
			((EditText)findViewById(R.id.fromDate)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
			final EditText eventLengthEditText = (EditText)findViewById(R.id.eventLength);
			eventLengthEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));

			// Focusing the length field clears it, which through the watcher gives 60 minutes, and
			// shows the keyboard.
			eventLengthEditText.addTextChangedListener(eventLengthListener);
			eventLengthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						eventLengthEditText.setText("");
						KeyboardHelper.showKeyboard(activity, v);
					}
				}
			});

    		findViewById(R.id.separator_what).setBackgroundColor(color2);
        	TextView whatTextView = ((TextView)findViewById(R.id.what));
        	String toLocalize = whatTextView.getText().toString();
        	whatTextView.setText(SyncEngine.localizeString(fabActivity, toLocalize));
			whatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
        	whatTextView.setTextColor(color1);
        	
        	findViewById(R.id.separator_where).setBackgroundColor(color2);
        	TextView whereTextView = ((TextView)findViewById(R.id.where));
        	toLocalize = whereTextView.getText().toString();
        	whereTextView.setText(SyncEngine.localizeString(fabActivity, toLocalize));
			whereTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
        	whereTextView.setTextColor(color1);
        	
        	findViewById(R.id.separator_notes).setBackgroundColor(color2);
        	TextView notesTextView = ((TextView)findViewById(R.id.Notes));
        	toLocalize = notesTextView.getText().toString();
        	notesTextView.setText(SyncEngine.localizeString(fabActivity, toLocalize));
			notesTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
        	notesTextView.setTextColor(color1);

        	TextView fromTextView = ((TextView)findViewById(R.id.from));
        	toLocalize = fromTextView.getText().toString();
        	fromTextView.setText(SyncEngine.localizeString(fabActivity, toLocalize));
			fromTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
        	fromTextView.setTextColor(color1);
        	
        	findViewById(R.id.separator_length).setBackgroundColor(color2);
        	TextView lengthTextView = ((TextView)findViewById(R.id.length));
        	toLocalize = lengthTextView.getText().toString();
        	lengthTextView.setText(SyncEngine.localizeString(fabActivity, toLocalize));
			lengthTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));
        	lengthTextView.setTextColor(color1);

			TextView lengthUnitsTextView = ((TextView)findViewById(R.id.lengthUnits));
			lengthUnitsTextView.setText(SyncEngine.localizeString(fabActivity, "minutes"));
			lengthUnitsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Graphics.ptToSp(fabActivity, 18));

        	findViewById(R.id.separator_delete).setBackgroundColor(color2);
        	        	
        	Button addcal_btn = (Button)findViewById(R.id.add_device_cal_btn);        	
        	addcal_btn.setOnClickListener(EditEventFragment.this);
        	
			Button delete_btn = (Button)findViewById(R.id.delete_btn);
			delete_btn.setOnClickListener(EditEventFragment.this);
        	delete_btn.setAllCaps(false);
        	delete_btn.setBackgroundColor(Color.rgb(178, 0 ,0));
        	delete_btn.setTextColor(0xFFFFFFFF);
		
			nameEditText.addTextChangedListener(EditEventFragment.this);

        	rlExhibitor = (RelativeLayout)findViewById(R.id.rlExhibitor);
        	tvExhibitorLabel = (TextView)findViewById(R.id.tvExhibitorLabel);
        	exhibitorSeparator = (View)findViewById(R.id.exhibitorSeparator);
        	exhibitorSeparator.setBackgroundColor(color2);
    		
    		// The exhibitor views stay hidden unless setupExhibitorLink runs below.
    		rlExhibitor.setVisibility(View.GONE);
    		tvExhibitorLabel.setVisibility(View.GONE);
    		exhibitorSeparator.setVisibility(View.GONE);
    		
    		// An "exhibitor" argument fills the location with the exhibitor name, and adds a link
    		// unless the user came from exhibitor detail.
    		if (extras != null && extras.containsKey("exhibitor")) {
    			exhibitorId = extras.getString("exhibitor");
    			
	    		QueryResults exhibCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{exhibitorId});
				if (exhibCursor.moveToFirst()) {
		    		if (!fromExhibitorDetail) {
		    			setupExhibitorLink(exhibitorId, exhibCursor.getString(0));    		
			    		locationEditText.setText(exhibCursor.getString(0));
		    		} else {
		    			locationEditText.setText(exhibCursor.getString(0));
		    		}
	    		}
    		}
        	
    		// New items and friend items get no delete button.
    		if (extras == null || !extras.containsKey("id") || extras.getString("friendServerId") != null) {
    			delete_btn.setVisibility(View.GONE);
    		} else {
	        	delete_btn.setText(SyncEngine.localizeString(fabActivity, "Delete Schedule Item", "Delete Schedule Item"));    		
    		}

			Cursor c = null;
            // Friend items are read from friendScheduleItems when friendServerId is given,
            // otherwise from userScheduleItems. Columns 0 to 5 are name, duration, date, notes,
            // location and the exhibitor id.
            if (extras != null && extras.containsKey("id")) {
            	editingId = extras.getLong("id");
				if (extras.getString("friendServerId") != null) {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorId FROM friendScheduleItems WHERE rowid = ?",
							new String[]{Long.toString(editingId)});
				} else {
					c = UserDatabase.getDatabase(activity).rawQuery("SELECT name, duration, date, notes, location, exhibitorServerId FROM userScheduleItems WHERE rowid = ?",
							new String[]{Long.toString(editingId)});
				}
				c.moveToFirst();
	            // date is stored in seconds and turned into milliseconds here.
	            eventStartDate = new Date(c.getLong(2)*1000);
	            // duration is in minutes. Example: 90 gives 90 * 60 * 1000 = 5,400,000 ms after
	            // the start.
	            eventEndDate = new Date(eventStartDate.getTime()+((long)c.getFloat(1)*60*1000));
	            nameEditText.setText(c.getString(0));
	            notesEditText.setText(c.getString(3));
	            locationEditText.setText(c.getString(4));

	    		// A non-empty stored exhibitor id takes over exhibitorId and shows the link when
	    		// the exhibitor exists.
	    		if (!c.isNull(5) && c.getString(5).length() > 0) {
			    	QueryResults exhibCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM exhibitors WHERE serverId = ?", new String[]{c.getString(5)});
					if (exhibCursor.moveToFirst()) {
						exhibitorId = exhibCursor.getString(0);
						setupExhibitorLink(exhibitorId, exhibCursor.getString(1));
					}
				}

				c.close();
            } else {
            	// New item: on the day from the "date" argument or the effective date, the start
            	// is set to 12:00 and the end to 13:00 in the show time zone.
            	GregorianCalendar startCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
            	if (extras != null && extras.containsKey("date")) {
            		eventStartDate = new Date(extras.getLong("date"));
            	} else {
            		eventStartDate = FMDatabase.getEffectiveDate(activity);
            	}
                startCal.setTime(eventStartDate);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);
                startCal.set(Calendar.HOUR_OF_DAY, 12);
                eventStartDate = startCal.getTime();
                startCal.set(Calendar.HOUR_OF_DAY, 13);
                eventEndDate = startCal.getTime();
            }

			// The length field shows whole minutes. Example: 3,600,000 ms gives "60". Setting it
			// fires eventLengthListener, which needs eventStartDate, already set above.
			eventDuration = eventEndDate.getTime() - eventStartDate.getTime();
			eventLengthEditText.setText(Long.toString((long)(eventDuration / 60f / 1000f)));

            // All formatters use the show time zone; updateStartDate below needs
            // dateTimeFormatter.
            dateTimeFormatter = Temporal.getDateTimeFormat(activity);
            dateTimeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            dayFormatter = Temporal.getDateFormat(activity);
            dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            format24 = DateFormat.is24HourFormat(activity);
            timeFormatter = Temporal.getTimeFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            
            // setupDateSelect needs eventStartDate. updateStartDate then fills the date field and
            // recomputes the end from the length field.
            setupDateSelect();
            startDateCalendar.setTime(eventStartDate);
            updateStartDate();
            
            // Existing items open read-only; new items open editable with a Cancel button.
            if (extras != null && (extras.containsKey("id") || extras.getString("friendserverid") != null)) {
            	setReadOnly();
            } else {
            	addCancelButton();
            }
            
            // Set before the header rebuild so Edit or Done follows the final mode, not the "id"
            // argument.
            initialized = true;

			if (!inSidebar)
				updateActionBarMenuItems();

			helpManager.trigger("ch_tmpl_my_schedule_add");
        }
    }

}
