package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's objectAttributes table: an extra name and value of the object objectId of type objectType.
 */
public class ObjectAttribute {
	public String serverId;
	public String objectId;
	public String objectType;
	public String name;
	public String value;
	public String locale;
	public int visible;
}
