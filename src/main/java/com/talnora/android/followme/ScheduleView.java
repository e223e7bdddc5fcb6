/*
 * Draws one day of the schedule and maps taps back to its entries. onMeasure makes the view 24
 * hour rows tall plus top and bottom padding. onDraw draws the hour grid and labels, then places
 * each entry with yForTime relative to dayStart. Each entry is clamped to the day and widened to
 * its column. onDraw stores each drawn block's rectangle in entry.bounds, which entryAt later
 * searches when the GestureDetector reports a tap. setEntries must supply dayStart before any
 * entry or the current-time line is drawn. Scroll changes in the view tree are passed to the
 * listener only when the parent's scroll position actually changed.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.talnora.android.followme.DataTypes.ScheduleItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The day view of My Schedule: 24 hour rows, one hour getHourRenderHeight dp high, with the day's
 * entries drawn as blocks from their start to their end; entries that overlap share the width in
 * columns. A tap on a block opens its item through the fragment. It sits in a ScrollView and tells
 * its ScrollPositionListener when that scrolls.
 */
public class ScheduleView extends View {

	public interface ScrollPositionListener {
		void scrollUpdated();
	}

	private static final int HOUR_HEIGHT_DP = 60;
	private static final int TIME_COLUMN_DP = 64;
	private static final int TOP_PADDING_DP = 8;
	private static final int MIN_ENTRY_HEIGHT_DP = 20;
	/**
	 * 3,600,000 ms; time offsets are divided by it to turn them into hours.
	 */
	private static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;

	Activity activity;
	MyScheduleFragment fragment;
	ScrollPositionListener scrollPositionListener;

	private List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
	private Date dayStart;
	private SimpleDateFormat hourFormatter;

	private float density;
	private float hourHeight;
	private float timeColumnWidth;
	private float topPadding;

	private Paint linePaint;
	private Paint nowPaint;
	private Paint entryPaint;
	private TextPaint hourTextPaint;
	private TextPaint titlePaint;
	private TextPaint detailPaint;

	private GestureDetector gestureDetector;
	/**
	 * Starts at -1 so the first scroll event is reported even when the parent is at position 0.
	 */
	private int lastScrollY = -1;

	/**
	 * This fires for any scroll in the window's view tree; comparing the parent's scrollY with the
	 * last value filters out scrolls that did not move it.
	 */
	private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			ViewParent parent = getParent();
			if (scrollPositionListener == null || !(parent instanceof View)) {
				return;
			}
			int scrollY = ((View) parent).getScrollY();
			if (scrollY != lastScrollY) {
				lastScrollY = scrollY;
				scrollPositionListener.scrollUpdated();
			}
		}
	};

	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		// Pixel height of one hour, e.g. 60 dp at density 2 gives 120 px.
		hourHeight = getHourRenderHeight(context) * density;
		timeColumnWidth = TIME_COLUMN_DP * density;
		topPadding = TOP_PADDING_DP * density;

		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#D0D0D0"));
		// At least 1 px, so the grid lines stay visible on screens with density below 1.
		linePaint.setStrokeWidth(Math.max(1, density));

		nowPaint = new Paint();
		nowPaint.setColor(Color.parseColor("#E53935"));
		nowPaint.setStrokeWidth(2 * density);

		entryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		entryPaint.setStyle(Paint.Style.FILL);

		hourTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		hourTextPaint.setColor(Color.parseColor("#555555"));
		hourTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
		hourTextPaint.setTextAlign(Paint.Align.RIGHT);

		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));

		detailPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		detailPaint.setColor(Color.WHITE);
		detailPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the rest of the gesture coming to this view;
				// otherwise onSingleTapUp would not fire when super.onTouchEvent declines the
				// touch.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				ScheduleEntry entry = entryAt(e.getX(), e.getY());
				if (entry != null) {
					openEntry(entry);
					return true;
				}
				// A tap outside every block is left to the superclass.
				return false;
			}
		});
	}

	/** The height of one hour of the schedule, in dp. */
	public static int getHourRenderHeight(Context ctx) {
		// Always 60 dp, whatever the context.
		return HOUR_HEIGHT_DP;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(MyScheduleFragment fragment) {
		this.fragment = fragment;
	}

	public void setScrollPositionListener(ScrollPositionListener listener) {
		this.scrollPositionListener = listener;
	}

	/**
	 * Shows the entries of the day that starts at dayStart; hour labels are written with
	 * hourFormatter, which is set to the show's time zone.
	 */
	public void setEntries(Date dayStart, List<ScheduleEntry> entries, SimpleDateFormat hourFormatter) {
		this.dayStart = dayStart;
		// A null list becomes empty, so onDraw and entryAt need no null checks.
		this.entries = entries != null ? entries : new ArrayList<ScheduleEntry>();
		this.hourFormatter = hourFormatter;
		invalidate();
	}

	public List<ScheduleEntry> getEntries() {
		return entries;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The scroll listener is registered only while attached and removed on detach, so a
		// detached view is not notified.
		getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height is fixed by the hour rows, e.g. at density 2: 120 × 24 + 16 × 2 = 2912 px; the
		// width is taken from the spec as given.
		int height = (int) Math.ceil(hourHeight * 24 + topPadding * 2);
		setMeasuredDimension(width, height);
	}

	private float yForTime(long time) {
		// E.g. 9.5 hours after dayStart at 120 px per hour and 16 px padding gives 16 + 1140 =
		// 1156 px; times outside the day fall above or below the grid, and onDraw clamps them.
		return topPadding + (time - dayStart.getTime()) / (float) HOUR_IN_MILLIS * hourHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();

		// Draws 25 lines so the last hour row is closed, but only 24 labels; each label baseline
		// is moved down a third of the text size so it sits about level with its line.
		for (int hour = 0; hour <= 24; hour++) {
			float y = topPadding + hour * hourHeight;
			canvas.drawLine(timeColumnWidth, y, width, y, linePaint);
			if (hour < 24) {
				canvas.drawText(hourLabel(hour), timeColumnWidth - 6 * density, y + hourTextPaint.getTextSize() / 3, hourTextPaint);
			}
		}

		// Without a day, only the empty grid is drawn.
		if (dayStart == null) {
			return;
		}

		float dayTop = topPadding;
		float dayBottom = topPadding + 24 * hourHeight;
		// The entry area runs from the time column to 4 dp short of the right edge.
		float columnsWidth = width - timeColumnWidth - 4 * density;
		float inset = Math.max(1, density);
		float textPadding = 4 * density;

		for (ScheduleEntry entry : entries) {
			if (entry.start == null || entry.end == null) {
				continue;
			}
			// Entries that start before or end after this day are cut at the day's top and bottom
			// edges.
			float top = Math.max(dayTop, yForTime(entry.start.getTime()));
			float bottom = Math.min(dayBottom, yForTime(entry.end.getTime()));
			// Short entries are stretched to 20 dp so they can be tapped, but never past the day's
			// end, so a very late entry can still be shorter.
			if (bottom - top < MIN_ENTRY_HEIGHT_DP * density) {
				bottom = Math.min(dayBottom, top + MIN_ENTRY_HEIGHT_DP * density);
			}
			// A count of at least 1 avoids dividing by zero; e.g. 944 px split into 2 columns
			// gives 472 px each, and column 1 starts 472 px right of the time column.
			int columnCount = Math.max(1, entry.columnCount);
			float columnWidth = columnsWidth / columnCount;
			float left = timeColumnWidth + columnWidth * entry.column;
			RectF rect = new RectF(left + inset, top + inset, left + columnWidth - inset, bottom - inset);
			// Saved for entryAt; entries skipped above get no bounds from this pass.
			entry.bounds = rect;

			entryPaint.setColor(entry.color);
			canvas.drawRoundRect(rect, 3 * density, 3 * density, entryPaint);

			canvas.save();
			// The clip keeps the text inside the block, and restore removes it before the next
			// entry.
			canvas.clipRect(rect);
			float textWidth = rect.width() - textPadding * 2;
			// ascent() is negative, so subtracting it puts the first baseline one text height
			// below the padding.
			float y = rect.top + textPadding - titlePaint.ascent();
			if (entry.title != null) {
				drawLine(canvas, entry.title, titlePaint, rect.left + textPadding, y, textWidth);
				y += titlePaint.getFontSpacing();
			}
			// The time and location lines are drawn only while the next baseline still falls
			// inside the block.
			if (entry.timeText != null && y < rect.bottom) {
				drawLine(canvas, entry.timeText, detailPaint, rect.left + textPadding, y, textWidth);
				y += detailPaint.getFontSpacing();
			}
			if (entry.location != null && entry.location.length() > 0 && y < rect.bottom) {
				drawLine(canvas, entry.location, detailPaint, rect.left + textPadding, y, textWidth);
			}
			canvas.restore();
		}

		long now = System.currentTimeMillis();
		// The red current-time line appears only when now falls within this day.
		if (now >= dayStart.getTime() && now < dayStart.getTime() + 24 * HOUR_IN_MILLIS) {
			float y = yForTime(now);
			canvas.drawLine(timeColumnWidth, y, width, y, nowPaint);
		}
	}

	private void drawLine(Canvas canvas, String text, TextPaint paint, float x, float y, float width) {
		// A column too narrow for its padding has no room for text; otherwise text too long for
		// the width is cut and ends in an ellipsis.
		if (width <= 0) {
			return;
		}
		CharSequence shown = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END);
		canvas.drawText(shown, 0, shown.length(), x, y, paint);
	}

	private String hourLabel(int hour) {
		if (dayStart != null && hourFormatter != null) {
			// Formats the actual instant of each hour, so the formatter's time zone and pattern
			// decide the label.
			return hourFormatter.format(new Date(dayStart.getTime() + hour * HOUR_IN_MILLIS));
		}
		// Fallback label, e.g. "9:00", when no day or formatter is set.
		return hour + ":00";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		return handled || super.onTouchEvent(event);
	}

	/** The topmost entry drawn at x, y, or null. */
	public ScheduleEntry entryAt(float x, float y) {
		// Searched from the end because later entries are drawn over earlier ones, so the last
		// block containing the point is the one on top.
		for (int i = entries.size() - 1; i >= 0; i--) {
			ScheduleEntry entry = entries.get(i);
			if (entry.bounds != null && entry.bounds.contains(x, y)) {
				return entry;
			}
		}
		return null;
	}

	private void openEntry(ScheduleEntry entry) {
		if (fragment == null || entry.scheduleItem == null) {
			return;
		}
		playSoundEffect(android.view.SoundEffectConstants.CLICK);
		// Friend items with a rowid are opened by rowid; every other item is opened by passing the
		// item itself.
		if (entry.scheduleItem.type == ScheduleItem.TYPE_FRIEND && entry.scheduleItem.rowid != null) {
			fragment.openFriendEventWithRowId(entry.scheduleItem.rowid);
		} else {
			fragment.openEvent(entry.scheduleItem);
		}
	}
}
