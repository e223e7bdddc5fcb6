package com.talnora.android.followme.DataTypes;

/**
 * A named value of the show's theme (a colour such as "#336699", a number of lines ...).
 */
public class ThemeVariable {
	public String value;
}
