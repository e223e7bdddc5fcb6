package com.talnora.android.followme.DataTypes;

import android.content.Context;

/**
 * An item of an alphabetic list: ordered by sortText (then name), ignoring case, and filed under
 * the section getSection gives.
 */
public class SortableListData implements Comparable<SortableListData> {
	public String name;
	public String sortText;

	public SortableListData(Context ctx) {
	}

	/**
	 * A blank sortText falls back to the trimmed name, and a null name to "", so compareTo and
	 * getSection never see null.
	 */
	private String key() {
		if (sortText != null && sortText.trim().length() > 0) {
			return sortText.trim();
		}
		return name != null ? name.trim() : "";
	}

	@Override
	public int compareTo(SortableListData another) {
		int result = key().compareToIgnoreCase(another.key());
		// Ties on the key are broken by the untrimmed name, so items sharing a sortText still
		// order by name.
		if (result == 0) {
			String a = name != null ? name : "";
			String b = another.name != null ? another.name : "";
			result = a.compareToIgnoreCase(b);
		}
		return result;
	}

	/** The upper-case first letter of the sort key, or "#" when that is not a letter (or empty). */
	public String getSection() {
		String key = key();
		if (key.length() == 0 || !Character.isLetter(key.charAt(0))) {
			return "#";
		}
		// E.g. key "apple" gives "A"; key "3D Labs" gives "#".
		return key.substring(0, 1).toUpperCase();
	}
}
