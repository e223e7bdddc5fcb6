package com.talnora.android.followme;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnora.android.followme.aas_meetings.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Runs the date and time picker panel (date_select: a header with a Done button, a DatePicker and
 * a TimePicker) that opens over a form's content. Days and times are those of the show's time
 * zone; every change is handed to the DateTimeCallback. The day can be kept within a range.
 */
public class DateTimePickerController {

	public interface DateTimeCallback {
		void onDateTimeUpdate(Date newDate);
	}

	private Activity activity;
	private View content;
	private LinearLayout dateSelect;
	private DateTimeCallback callback;
	private Calendar calendar;
	private boolean restricted = false;
	private Date minDate;
	private Date maxDate;
	private boolean open = false;
	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	/** With restrict, only the days from minDate to maxDate can be picked. */
	public void restrictToDates(boolean restrict, Date minDate, Date maxDate) {
		// Call this before setup or open: bindViews applies the limits only when restricted is
		// already set.
		this.restricted = restrict;
		this.minDate = minDate;
		this.maxDate = maxDate;
	}

	/**
	 * Attaches the controller to the panel dateSelect, shown over content, and sets the pickers to
	 * date. Once restricted, minDate and maxDate become the new limits.
	 */
	public void setup(Activity activity, View content, LinearLayout dateSelect, DateTimeCallback callback, Date date, Date minDate, Date maxDate) {
		this.activity = activity;
		this.content = content;
		this.dateSelect = dateSelect;
		this.callback = callback;
		// When unrestricted, the limits passed here are ignored.
		if (restricted) {
			this.minDate = minDate;
			this.maxDate = maxDate;
		}
		// The calendar is in the show's time zone, so the pickers read and set the show's day and
		// time.
		calendar = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		calendar.setTime(date != null ? date : new Date());
		orientation = activity.getResources().getConfiguration().orientation;
		bindViews();
		showOpenState();
	}

	private void bindViews() {
		DatePicker datePicker = (DatePicker) dateSelect.findViewById(R.id.date_picker);
		TimePicker timePicker = (TimePicker) dateSelect.findViewById(R.id.time_picker);
		TextView done = (TextView) dateSelect.findViewById(R.id.close_date_time_button);
		View rightMenu = dateSelect.findViewById(R.id.right_menu);

		done.setText(SyncEngine.localizeString(activity, "Done"));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		if (rightMenu != null) {
			rightMenu.setVisibility(View.GONE);
		}

		datePicker.setSpinnersShown(true);
		datePicker.setCalendarViewShown(false);
		// Limits are applied only when both are set and minDate is not after maxDate; otherwise
		// the picker keeps its own range.
		if (restricted && minDate != null && maxDate != null && !minDate.after(maxDate)) {
			// The limits are whole days in the show's time zone; the picker works in the device's,
			// so each limit is given as that day's midnight there.
			datePicker.setMinDate(deviceMidnight(minDate, false));
			datePicker.setMaxDate(deviceMidnight(maxDate, true));
		}
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						// Setting only year, month and day leaves the picked hour and minute as
						// they were.
						calendar.set(year, month, day);
						notifyCallback();
					}
				});

		// The old listener is removed first, so setting the hour and minute from calendar does not
		// fire a change back into it.
		timePicker.setOnTimeChangedListener(null);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are zeroed, so a picked time is always a whole minute.
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				notifyCallback();
			}
		});
	}

	/** The device-time-zone millis of the show-time-zone day holding date (its end if endOfDay). */
	private long deviceMidnight(Date date, boolean endOfDay) {
		Calendar show = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		show.setTime(date);
		Calendar device = Calendar.getInstance();
		device.clear();
		// Only the show's year, month and day carry over, with the time cleared. E.g. 23:30 on the
		// 4th in the show's zone gives the start of the 4th on the device.
		device.set(show.get(Calendar.YEAR), show.get(Calendar.MONTH), show.get(Calendar.DAY_OF_MONTH));
		if (endOfDay) {
			// One day on and one millisecond back gives the last instant of the day, so the last
			// day itself can still be picked.
			device.add(Calendar.DAY_OF_MONTH, 1);
			device.add(Calendar.MILLISECOND, -1);
		}
		return device.getTimeInMillis();
	}

	private void notifyCallback() {
		// Without a callback, changes still update calendar but nobody hears of them.
		if (callback != null) {
			callback.onDateTimeUpdate(calendar.getTime());
		}
	}

	/** Opens the panel; a date, if given, is shown in place of the current one. */
	public void open(Activity activity, Date date) {
		// The pickers are rebuilt only for a new date; otherwise they keep what was last picked.
		if (date != null) {
			calendar.setTime(date);
			bindViews();
		}
		open = true;
		showOpenState();
	}

	public void close() {
		open = false;
		showOpenState();
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Attaches the controller to the views made for the new configuration, keeping its date and
	 * whether it is open.
	 */
	public void onConfigurationChanged(Activity activity, View content, LinearLayout dateSelect, Configuration newConfig) {
		this.activity = activity;
		this.content = content;
		this.dateSelect = dateSelect;
		// Taken from newConfig, because showOpenState decides by this orientation.
		orientation = newConfig.orientation;
		bindViews();
		showOpenState();
	}

	/**
	 * In landscape the open panel takes the whole screen, so the content under it is hidden; in
	 * portrait the panel covers only the bottom of the content.
	 */
	private void showOpenState() {
		// Does nothing until setup has attached the views.
		if (dateSelect == null) {
			return;
		}
		dateSelect.setVisibility(open ? View.VISIBLE : View.GONE);
		if (open) {
			dateSelect.bringToFront();
		}
		if (content != null) {
			content.setVisibility(open && orientation == Configuration.ORIENTATION_LANDSCAPE ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
