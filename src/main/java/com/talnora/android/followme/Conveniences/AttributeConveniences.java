package com.talnora.android.followme.Conveniences;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.ObjectAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra name/value attributes the show attaches to its records (objectAttributes).
 */
public class AttributeConveniences {

	/**
	 * The visible attributes of a record that have both a name and a value, in the order the
	 * show sent them.
	 */
	public static List<ObjectAttribute> getAttributes(Context ctx, String objectType, String objectId) {
		try {
			return CoreAppsDatabase.getInstance(ctx).rawQuery(ObjectAttribute.class,
					"SELECT * FROM objectAttributes WHERE objectType = ? AND objectId = ? AND visible = 1 "
							+ "AND name IS NOT NULL AND value IS NOT NULL AND (deleted IS NULL OR deleted <> 1) ORDER BY rowid",
					new String[] { objectType, objectId });
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<ObjectAttribute>();
		}
	}
}
