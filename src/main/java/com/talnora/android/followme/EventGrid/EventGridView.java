/*
 * Lays out one day of events once and then paints it and maps taps back to events. The constructor
 * turns the time span into pixels per minute and calls layoutItems, which stores a rectangle per
 * item in placedItems. onDraw paints the group bands, the interval lines and the items from those
 * rectangles, and a single tap looks up the same rectangles to open the event. layoutItems and
 * drawGroupBands step through the same half separator, rows, half separator and padding sequence,
 * so a change to one must be made in the other.
 */
package com.talnora.android.followme.EventGrid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.EventCalendarFragment;
import com.talnora.android.followme.Utils.Graphics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Draws one day of events as a grid: time runs along one axis (down when verticalTimeAxis,
 * across otherwise) and the groups along the other, each group as thick as its rows of
 * non-overlapping events. The group bands line up with the header strip that
 * EventCalendarFragment builds: half separator, the rows, half separator, then the padding
 * between groups. Tapping an event opens it through the fragment.
 */
public class EventGridView extends View {

	/**
	 * These sizes are in dp, except TEXT_SIZE_SP, which is scaled by scaledDensity. All of them
	 * are converted to pixels once in the constructor.
	 */
	private static final int ITEM_INSET_DP = 2;
	private static final int TEXT_PADDING_DP = 4;
	private static final int TEXT_SIZE_SP = 12;
	private static final int BOOKMARK_SIZE_DP = 14;

	private final EventCalendarFragment fragment;
	private final int virtualWidth;
	private final int virtualHeight;
	private final boolean verticalTimeAxis;
	private final Calendar startDate;
	private final int minutesPerInterval;
	private final List<EventGroup> groups;

	private final int intervals;
	private final float pxPerMinute;
	private final int halfSeparatorPx;
	private final int intervalSeparatorPx;
	private final int paddingPx;
	private final int insetPx;
	private final int textPaddingPx;
	private final int bookmarkSizePx;

	/**
	 * layoutItems fills this in group and row order, and both drawing and hit-testing read it, so
	 * it is the single source of item geometry.
	 */
	private final List<PlacedItem> placedItems = new ArrayList<PlacedItem>();
	private final Paint fillPaint = new Paint();
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final SimpleDateFormat timeFormat;

	/**
	 * Pairs an event with its rectangle in view pixels so that a tap can be traced back to the
	 * event.
	 */
	private static class PlacedItem {
		EventItem item;
		RectF rect;
	}

	public EventGridView(Context context, EventCalendarFragment fragment, int virtualWidth, int virtualHeight,
			boolean verticalTimeAxis, Calendar startDate, Calendar endDate, int minutesPerInterval,
			List<EventGroup> groups, EventGridScrollView scrollView) {
		super(context);
		this.fragment = fragment;
		this.virtualWidth = virtualWidth;
		this.virtualHeight = virtualHeight;
		this.verticalTimeAxis = verticalTimeAxis;
		this.startDate = startDate;
		this.minutesPerInterval = minutesPerInterval;
		this.groups = groups;

		// At least one interval, so the division below never divides by zero. pxPerMinute spreads
		// the whole span over the time axis: 1440 px over 12 intervals of 60 minutes gives 2 px
		// per minute.
		intervals = Math.max(1, EventCalendarFragment.getIntervalLength(startDate, endDate, minutesPerInterval));
		int timeLength = verticalTimeAxis ? virtualHeight : virtualWidth;
		pxPerMinute = (float) timeLength / (intervals * minutesPerInterval);
		// Both separator sizes come from intervalSeparatorWidth. halfSeparatorPx sizes the group
		// borders and the half-interval lines, and intervalSeparatorPx sizes the full-interval
		// lines.
		halfSeparatorPx = Graphics.dpToPx(context, EventCalendarFragment.intervalSeparatorWidth);
		intervalSeparatorPx = Graphics.dpToPx(context, EventCalendarFragment.intervalSeparatorWidth);
		paddingPx = Graphics.dpToPx(context, EventCalendarFragment.paddingBetweenGroups);
		insetPx = Graphics.dpToPx(context, ITEM_INSET_DP);
		textPaddingPx = Graphics.dpToPx(context, TEXT_PADDING_DP);
		bookmarkSizePx = Graphics.dpToPx(context, BOOKMARK_SIZE_DP);

		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		textPaint.setTextSize(TEXT_SIZE_SP * scaledDensity);
		textPaint.setFakeBoldText(true);
		captionPaint.setTextSize((TEXT_SIZE_SP - 2) * scaledDensity);

		// Follows the device's 12 or 24 hour setting and formats in startDate's time zone, so the
		// captions show the same clock the grid is laid out in.
		timeFormat = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a");
		timeFormat.setTimeZone(startDate.getTimeZone());

		// Must run after every size above is set, because placement reads pxPerMinute,
		// halfSeparatorPx, paddingPx and insetPx.
		layoutItems();

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Uses the inset rectangles, so a tap on an item's margin or on an empty band
				// opens nothing and falls through.
				EventItem item = itemAt(e.getX(), e.getY());
				if (item != null) {
					playSoundEffect(android.view.SoundEffectConstants.CLICK);
					EventGridView.this.fragment.showEvent(item.serverId);
					return true;
				}
				return false;
			}
		});
		// Being clickable lets super.onTouchEvent consume the events the detector leaves
		// unhandled.
		setClickable(true);
	}

	/**
	 * Works out where every item goes, in the same order of bands as the header strip.
	 */
	private void layoutItems() {
		placedItems.clear();
		int groupThickness = EventCalendarFragment.pxPerGroup;
		int position = 0;
		for (EventGroup group : groups) {
			// Each group starts with a half separator, and each of its rows is pxPerGroup thick.
			// With a 2 px separator, 60 px rows and 10 px padding, a two-row group puts its rows
			// at 2 and 62, and the next group's first row starts at 136.
			position += halfSeparatorPx;
			int rowIndex = 0;
			for (List<EventItem> row : group.itemRows) {
				int rowStart = position + rowIndex * groupThickness;
				for (EventItem item : row) {
					// Each offset is the minutes after startDate times pxPerMinute. At 2 px per
					// minute on a grid starting at 9:00, an event from 9:30 to 10:15 spans 60 to
					// 150 px; an event before startDate gets negative positions.
					float timeStart = minutesFromStart(item.startDate) * pxPerMinute;
					float timeEnd = minutesFromStart(item.endDate) * pxPerMinute;
					RectF rect;
					if (verticalTimeAxis) {
						// The inset shrinks every side, which leaves gaps between neighbouring
						// items and rows. An item shorter than twice the inset gets zero or
						// negative length, and drawItem skips it.
						rect = new RectF(rowStart + insetPx, timeStart + insetPx, rowStart + groupThickness - insetPx, timeEnd - insetPx);
					} else {
						rect = new RectF(timeStart + insetPx, rowStart + insetPx, timeEnd - insetPx, rowStart + groupThickness - insetPx);
					}
					PlacedItem placed = new PlacedItem();
					placed.item = item;
					placed.rect = rect;
					placedItems.add(placed);
				}
				rowIndex++;
			}
			position += group.itemRows.size() * groupThickness + halfSeparatorPx + paddingPx;
		}
	}

	private float minutesFromStart(Calendar date) {
		// Fractional minutes, so seconds in a time still shift the item.
		return (date.getTimeInMillis() - startDate.getTimeInMillis()) / 60000f;
	}

	private EventItem itemAt(float x, float y) {
		// Returns the first rectangle in layout order that contains the point, or null.
		for (PlacedItem placed : placedItems) {
			if (placed.rect.contains(x, y)) {
				return placed.item;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always takes the full virtual size, so the
		// surrounding scroll views can scroll across all of it.
		setMeasuredDimension(virtualWidth, virtualHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector handles taps, and anything it does not consume falls back to the default
		// View handling.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The order matters: bands first, then the interval lines over them, then the items on top
		// so that lines never cross an event.
		drawGroupBands(canvas);
		drawIntervalLines(canvas);
		for (PlacedItem placed : placedItems) {
			drawItem(canvas, placed);
		}
	}

	private void drawGroupBands(Canvas canvas) {
		int groupThickness = EventCalendarFragment.pxPerGroup;
		int position = 0;
		for (EventGroup group : groups) {
			// The same sequence as layoutItems: a border-coloured half separator, the rows in the
			// background colour, another border half separator, then unpainted padding.
			int thickness = group.itemRows.size() * groupThickness;
			fillPaint.setColor(EventCalendarFragment.groupBorderColor);
			fillBand(canvas, position, position + halfSeparatorPx);
			position += halfSeparatorPx;
			fillPaint.setColor(EventCalendarFragment.groupBackgroundColor);
			fillBand(canvas, position, position + thickness);
			position += thickness;
			fillPaint.setColor(EventCalendarFragment.groupBorderColor);
			fillBand(canvas, position, position + halfSeparatorPx);
			position += halfSeparatorPx + paddingPx;
		}
	}

	/** Fills a stripe across the whole time axis between two positions on the group axis. */
	private void fillBand(Canvas canvas, int from, int to) {
		if (verticalTimeAxis) {
			canvas.drawRect(from, 0, to, virtualHeight, fillPaint);
		} else {
			canvas.drawRect(0, from, virtualWidth, to, fillPaint);
		}
	}

	private void drawIntervalLines(Canvas canvas) {
		// Full lines end at each boundary, and half lines start at each midpoint. With 120 px
		// intervals and 2 px lines over two intervals, full lines cover -2..0, 118..120 and
		// 238..240, and half lines cover 60..62 and 180..182. The loop bound draws the closing
		// boundary.
		float pxPerInterval = pxPerMinute * minutesPerInterval;
		for (int i = 0; i <= intervals; i++) {
			float full = i * pxPerInterval;
			fillPaint.setColor(EventCalendarFragment.intervalSeparatorColor);
			fillTimeLine(canvas, full - intervalSeparatorPx, full);
			if (i < intervals) {
				float half = full + pxPerInterval / 2f;
				fillPaint.setColor(EventCalendarFragment.halfIntervalSeparatorColor);
				fillTimeLine(canvas, half, half + halfSeparatorPx);
			}
		}
	}

	/** Fills a line across the whole group axis between two positions on the time axis. */
	private void fillTimeLine(Canvas canvas, float from, float to) {
		if (verticalTimeAxis) {
			canvas.drawRect(0, from, virtualWidth, to, fillPaint);
		} else {
			canvas.drawRect(from, 0, to, virtualHeight, fillPaint);
		}
	}

	private void drawItem(Canvas canvas, PlacedItem placed) {
		EventItem item = placed.item;
		RectF rect = placed.rect;
		// Skips items whose inset rectangle has no area, such as very short events.
		if (rect.width() <= 0 || rect.height() <= 0) {
			return;
		}
		fillPaint.setColor(item.itemColor);
		canvas.drawRect(rect, fillPaint);

		int textLeft = (int) rect.left + textPaddingPx;
		int textTop = (int) rect.top + textPaddingPx;
		// The text area is the rectangle less padding on both sides, minus the bookmark's width
		// when the bookmark is drawn, so that text does not run under the icon.
		int textWidth = (int) rect.width() - textPaddingPx * 2;
		Drawable bookmark = EventCalendarFragment.bookmarkDrawable;
		boolean showBookmark = item.bookmarked && bookmark != null;
		if (showBookmark) {
			textWidth -= bookmarkSizePx;
		}

		// save and restore limit both the clip and the translations to the text, so the bookmark
		// is drawn in untranslated view coordinates.
		canvas.save();
		canvas.clipRect(rect);
		// Text is laid out only when some width remains after padding and the bookmark.
		if (textWidth > 0) {
			textPaint.setColor(item.itemTextColor);
			captionPaint.setColor(item.itemTextColor);
			// The caption reads like "9:30 - 10:15", with the location on the next line when there
			// is one.
			String caption = timeFormat.format(item.startDate.getTime()) + " - " + timeFormat.format(item.endDate.getTime());
			if (item.location != null && item.location.length() > 0) {
				caption = caption + "\n" + item.location;
			}
			StaticLayout title = new StaticLayout(item.name != null ? item.name : "", textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			canvas.translate(textLeft, textTop);
			title.draw(canvas);
			// Moves down by the title layout's height so the caption starts right below the title.
			// Anything past the rectangle is clipped.
			canvas.translate(0, title.getHeight());
			StaticLayout captionLayout = new StaticLayout(caption, captionPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			captionLayout.draw(canvas);
		}
		canvas.restore();

		if (showBookmark) {
			// The bookmark sits in the top-right corner, inset like the item, as a square
			// bookmarkSizePx wide.
			int right = (int) rect.right - insetPx;
			int top = (int) rect.top + insetPx;
			bookmark.setBounds(new Rect(right - bookmarkSizePx, top, right, top + bookmarkSizePx));
			bookmark.draw(canvas);
		}
	}
}
