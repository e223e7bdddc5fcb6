package com.talnora.android.followme.DataClasses;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query, copied out of the database cursor so they stay readable after that cursor
 * is closed. Values keep the type SQLite gave them and are converted on reading the way a
 * database cursor converts them (text that is not a number reads as 0, NULL as 0 or null).
 * Holding no database resource, it needs no closing; close only marks it closed.
 */
public class QueryResults implements Cursor {
	private final String[] columnNames;
	private final List<Object[]> rows;
	/**
	 * -1 is before the first row and rows.size() is after the last; moveToPosition never leaves it
	 * anywhere else.
	 */
	private int position = -1;
	private boolean closed = false;
	/**
	 * setExtras maps null back to Bundle.EMPTY, so getExtras never returns null.
	 */
	private Bundle extras = Bundle.EMPTY;
	private Uri notificationUri;
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	private final ContentObservable contentObservable = new ContentObservable();

	public QueryResults(Cursor c) {
		columnNames = c.getColumnNames();
		// The source count is only a capacity hint; the max keeps a negative count from making the
		// ArrayList constructor throw.
		rows = new ArrayList<Object[]>(Math.max(c.getCount(), 0));
		// Rewinding first makes the copy include rows before the source cursor's current position.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			Object[] row = new Object[columnNames.length];
			for (int i = 0; i < columnNames.length; i++) {
				// The default branch takes FIELD_TYPE_STRING, so text is stored as String.
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					row[i] = null;
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					row[i] = c.getLong(i);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row[i] = c.getDouble(i);
					break;
				case Cursor.FIELD_TYPE_BLOB:
					row[i] = c.getBlob(i);
					break;
				default:
					row[i] = c.getString(i);
					break;
				}
			}
			rows.add(row);
		}
	}

	/**
	 * Reading before moveToFirst, or after moving past the last row, throws
	 * IndexOutOfBoundsException, as does a bad column.
	 */
	private Object value(int column) {
		if (column < 0 || column >= columnNames.length) {
			throw new IndexOutOfBoundsException("column " + column + " of " + columnNames.length);
		}
		if (position < 0 || position >= rows.size()) {
			throw new IndexOutOfBoundsException("row " + position + " of " + rows.size());
		}
		return rows.get(position)[column];
	}

	/** The leading number of a text value, as SQLite reads it: "12abc" is 12, "abc" is 0. */
	private static double leadingNumber(String s) {
		String t = s.trim();
		int end = 0;
		int n = t.length();
		if (end < n && (t.charAt(end) == '-' || t.charAt(end) == '+')) end++;
		while (end < n && Character.isDigit(t.charAt(end))) end++;
		if (end < n && t.charAt(end) == '.') {
			end++;
			while (end < n && Character.isDigit(t.charAt(end))) end++;
		}
		// An exponent counts only when digits follow its optional sign: in "2e+" end stays before
		// the 'e' and "2" parses to 2, while "-3.5e2x" parses "-3.5e2" to -350.
		if (end < n && (t.charAt(end) == 'e' || t.charAt(end) == 'E')) {
			int exp = end + 1;
			if (exp < n && (t.charAt(exp) == '-' || t.charAt(exp) == '+')) exp++;
			if (exp < n && Character.isDigit(t.charAt(exp))) {
				end = exp;
				while (end < n && Character.isDigit(t.charAt(end))) end++;
			}
		}
		try {
			// A prefix with no digits, such as "-", "." or an empty string, makes parseDouble
			// throw and reads as 0.
			return Double.parseDouble(t.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long toLong(Object v) {
		if (v == null) return 0;
		if (v instanceof Long) return (Long) v;
		if (v instanceof Double) return ((Double) v).longValue();
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				// Integer text parses exactly; otherwise the leading number is truncated toward
				// zero, so "12.9kg" gives 12 and a stored -2.7 gives -2. A blob reads as 0.
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
				return (long) leadingNumber(s);
			}
		}
		return 0;
	}

	private static double toDouble(Object v) {
		if (v == null) return 0;
		if (v instanceof Number) return ((Number) v).doubleValue();
		if (v instanceof String) return leadingNumber((String) v);
		return 0;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(position + offset);
	}

	/** Positions outside the rows leave the cursor before the first or after the last row. */
	@Override
	public boolean moveToPosition(int newPosition) {
		// From the last row moveToNext lands on count and returns false; move(-5) from row 2 lands
		// on -1.
		int count = rows.size();
		if (newPosition >= count) {
			position = count;
			return false;
		}
		if (newPosition < 0) {
			position = -1;
			return false;
		}
		position = newPosition;
		return true;
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(rows.size() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean isFirst() {
		return position == 0 && !rows.isEmpty();
	}

	@Override
	public boolean isLast() {
		return !rows.isEmpty() && position == rows.size() - 1;
	}

	@Override
	public boolean isBeforeFirst() {
		// An empty result counts as both before the first and after the last row, whatever the
		// position.
		return rows.isEmpty() || position == -1;
	}

	@Override
	public boolean isAfterLast() {
		return rows.isEmpty() || position == rows.size();
	}

	/** Matches case-insensitively; "table.column" is looked up as "column". */
	@Override
	public int getColumnIndex(String columnName) {
		// "events.title" is looked up as "title"; with duplicate names the first match wins.
		int dot = columnName.lastIndexOf('.');
		if (dot != -1) {
			columnName = columnName.substring(dot + 1);
		}
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equalsIgnoreCase(columnName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		int index = getColumnIndex(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("column '" + columnName + "' does not exist");
		}
		return index;
	}

	@Override
	public String getColumnName(int columnIndex) {
		// No bounds check here: an index outside the columns throws
		// ArrayIndexOutOfBoundsException.
		return columnNames[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		String s = getString(columnIndex);
		if (s == null) {
			buffer.sizeCopied = 0;
			return;
		}
		// The buffer's array is reused when it is long enough; otherwise it is replaced by the new
		// chars.
		char[] chars = s.toCharArray();
		if (buffer.data == null || buffer.data.length < chars.length) {
			buffer.data = chars;
		} else {
			System.arraycopy(chars, 0, buffer.data, 0, chars.length);
		}
		buffer.sizeCopied = chars.length;
	}

	@Override
	public void deactivate() {
		// Only notifies observers; the rows stay readable.
		dataSetObservable.notifyInvalidated();
	}

	/** The rows are a copy and cannot be read again from the database. */
	@Override
	public boolean requery() {
		return false;
	}

	@Override
	public void close() {
		// Sets a flag only: getters keep working on the copied rows after close.
		closed = true;
		contentObservable.unregisterAll();
		dataSetObservable.notifyInvalidated();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		contentObservable.registerObserver(observer);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		contentObservable.unregisterObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		// The resolver is not used; the uri is only kept for getNotificationUri.
		notificationUri = uri;
	}

	@Override
	public Uri getNotificationUri() {
		return notificationUri;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public void setExtras(Bundle extras) {
		this.extras = (extras == null) ? Bundle.EMPTY : extras;
	}

	@Override
	public Bundle getExtras() {
		return extras;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return Bundle.EMPTY;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getString(int column) {
		Object v = value(column);
		if (v == null) return null;
		// Blob bytes are decoded with the platform default charset.
		if (v instanceof byte[]) return new String((byte[]) v);
		if (v instanceof Double) {
			double d = (Double) v;
			// Double.toString prints 3.0 for a stored 3 and switches to exponent form for large
			// values, such as 1.0E10.
			return Double.toString(d);
		}
		return v.toString();
	}

	@Override
	public short getShort(int column) {
		// The narrowing cast wraps: a stored 70000 reads as the short 4464, and getInt likewise
		// wraps values beyond the int range.
		return (short) toLong(value(column));
	}

	@Override
	public int getInt(int column) {
		return (int) toLong(value(column));
	}

	@Override
	public long getLong(int column) {
		return toLong(value(column));
	}

	@Override
	public float getFloat(int column) {
		return (float) toDouble(value(column));
	}

	@Override
	public double getDouble(int column) {
		return toDouble(value(column));
	}

	@Override
	public byte[] getBlob(int column) {
		Object v = value(column);
		if (v == null) return null;
		if (v instanceof byte[]) return (byte[]) v;
		// A value that is not a blob is returned as the bytes of its text, so a Long 42 gives the
		// bytes of "42".
		return v.toString().getBytes();
	}

	@Override
	public int getType(int column) {
		// Reports the type each value was stored as, following the same mapping as the
		// constructor's switch.
		Object v = value(column);
		if (v == null) return Cursor.FIELD_TYPE_NULL;
		if (v instanceof Long) return Cursor.FIELD_TYPE_INTEGER;
		if (v instanceof Double) return Cursor.FIELD_TYPE_FLOAT;
		if (v instanceof byte[]) return Cursor.FIELD_TYPE_BLOB;
		return Cursor.FIELD_TYPE_STRING;
	}

	@Override
	public boolean isNull(int column) {
		return value(column) == null;
	}
}
