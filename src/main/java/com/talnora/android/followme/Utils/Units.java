package com.talnora.android.followme.Utils;

import java.util.Collection;

/**
 * Small helpers for values.
 */
public class Units {

	/** The items' texts separated by the separator ("1,2,3"). */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		// A null item appears as "null".
		for (Object item : items) {
			// An empty first text adds no separator before the next item.
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
