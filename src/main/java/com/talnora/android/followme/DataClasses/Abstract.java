package com.talnora.android.followme.DataClasses;

import java.util.Date;

/**
 * A row of the show's abstracts table. Until embargoDate the abstract is held back as embargoType
 * says ("all" hides it entirely).
 */
public class Abstract {
	public String serverId;
	public String name;
	public String alpha;
	public String sortText;
	/**
	 * Null when the column is NULL; otherwise built from epoch seconds.
	 */
	public Date embargoDate;
	public String embargoType;
}
