/*
 * Maps show-database rows onto plain objects through one shared instance. query and load derive
 * the table from the class with tableName, have FMDatabase run the query and pass the cursor to
 * toObjects; rawQuery skips that step and maps whatever columns its SQL returns. toObjects looks
 * up the field for each column once, then builds one object per row and copies values with
 * setField, which picks the cursor getter by the field's declared type.
 */
package com.talnora.android.followme.DataClasses;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads rows of the show database into objects. A class maps to the table named after it, first
 * letter lowered plus "s" (Event: events, BoothAssignment: boothAssignments; a final consonant
 * and "y" takes "ies": ProductCategory: productCategories), and each column fills
 * the public field of the same name; columns without a field, and fields without a column, are
 * left alone. Date fields take epoch seconds.
 */
public class CoreAppsDatabase {
	/**
	 * Created by the first getInstance call and then kept, so a context passed on any later call
	 * is ignored.
	 */
	private static CoreAppsDatabase instance;

	private final Context ctx;

	private CoreAppsDatabase(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized CoreAppsDatabase getInstance(Context ctx) {
		if (instance == null) {
			// The application context is kept so the shared instance does not hold on to a
			// caller's activity; the caller's own context is used only when that is null.
			instance = new CoreAppsDatabase(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
		}
		return instance;
	}

	public static String tableName(Class<?> cls) {
		String name = cls.getSimpleName();
		name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		// ProductCategory becomes productCategory, where the 'r' before the final 'y' is a
		// consonant, giving productCategories; Survey would give surveys. The length check keeps
		// charAt(length - 2) in range for a one-letter name.
		if (name.length() > 1 && name.endsWith("y") && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0) {
			return name.substring(0, name.length() - 1) + "ies";
		}
		return name + "s";
	}

	/** The first row matching selection, or null. */
	public <T> T load(Class<T> cls, String selection, String[] selectionArgs) throws Exception {
		// The limit "1" means only the first matching row is fetched and mapped.
		List<T> list = query(cls, selection, selectionArgs, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> query(Class<T> cls, String selection, String[] selectionArgs, String groupBy, String orderBy) throws Exception {
		return query(cls, selection, selectionArgs, groupBy, orderBy, null);
	}

	public <T> List<T> query(Class<T> cls, String selection, String[] selectionArgs, String groupBy, String orderBy,
			String limit) throws Exception {
		QueryResults qr = FMDatabase.getDatabase(ctx).query(tableName(cls), null, selection, selectionArgs, groupBy, null,
				orderBy, limit);
		return toObjects(cls, qr);
	}

	public <T> List<T> rawQuery(Class<T> cls, String sql, String[] selectionArgs) throws Exception {
		return toObjects(cls, FMDatabase.getDatabase(ctx).rawQuery(sql, selectionArgs));
	}

	private static <T> List<T> toObjects(Class<T> cls, Cursor c) throws Exception {
		List<T> list = new ArrayList<T>();
		if (c == null) {
			return list;
		}
		String[] columns = c.getColumnNames();
		Field[] fields = new Field[columns.length];
		for (int i = 0; i < columns.length; i++) {
			try {
				// getField sees only public fields, inherited ones included; static and final
				// fields are skipped, so their columns are ignored.
				Field f = cls.getField(columns[i]);
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					fields[i] = f;
				}
			} catch (NoSuchFieldException e) {
				fields[i] = null;
			}
		}
		while (c.moveToNext()) {
			// Needs a public no-argument constructor; any reflection failure propagates to the
			// caller.
			T object = cls.newInstance();
			for (int i = 0; i < columns.length; i++) {
				if (fields[i] != null) {
					setField(object, fields[i], c, i);
				}
			}
			list.add(object);
		}
		c.close();
		return list;
	}

	private static void setField(Object object, Field f, Cursor c, int i) throws IllegalAccessException {
		Class<?> type = f.getType();
		// A NULL reaches a primitive field as the cursor's conversion, 0 or false; only boxed and
		// Date fields can become null. Fields of any other type are not set.
		boolean isNull = c.isNull(i);
		if (type == String.class) {
			f.set(object, c.getString(i));
		} else if (type == int.class) {
			f.setInt(object, c.getInt(i));
		} else if (type == long.class) {
			f.setLong(object, c.getLong(i));
		} else if (type == float.class) {
			f.setFloat(object, c.getFloat(i));
		} else if (type == double.class) {
			f.setDouble(object, c.getDouble(i));
		} else if (type == boolean.class) {
			f.setBoolean(object, c.getInt(i) != 0);
		} else if (type == Integer.class) {
			f.set(object, isNull ? null : Integer.valueOf(c.getInt(i)));
		} else if (type == Long.class) {
			f.set(object, isNull ? null : Long.valueOf(c.getLong(i)));
		} else if (type == Float.class) {
			f.set(object, isNull ? null : Float.valueOf(c.getFloat(i)));
		} else if (type == Double.class) {
			f.set(object, isNull ? null : Double.valueOf(c.getDouble(i)));
		} else if (type == Boolean.class) {
			f.set(object, isNull ? null : Boolean.valueOf(c.getInt(i) != 0));
		} else if (type == Date.class) {
			// Stored seconds become milliseconds: 1800000000 gives new Date(1800000000000).
			f.set(object, isNull ? null : new Date(c.getLong(i) * 1000));
		}
	}
}
