package com.talnora.android.followme.DataClasses;

/**
 * A row of the show's objectAttributes table: an extra name and value of the object objectId of type objectType.
 */
public class ObjectAttribute {
	/**
	 * Only name and value are filled. objectId and objectType have no field and are skipped.
	 */
	public String name;
	public String value;
}
