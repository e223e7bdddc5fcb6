package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * Something of the user's, dated; ordered by compareTo.
 */
public abstract class FMUserData implements Comparable<FMUserData> {
	public Date date;
}
