package com.talnora.android.followme;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SELECT from its parts, in any order: the select clause given to the constructor, then
 * FROM (tables joined by commas), the joins, WHERE (conditions joined by AND), GROUP BY and
 * ORDER BY. A part with nothing added is left out, so a select clause that carries its own FROM
 * needs no addFrom.
 */
public class QueryBuilder {
	private final String select;
	private final List<String> froms = new ArrayList<String>();
	private final List<String> joins = new ArrayList<String>();
	private final List<String> wheres = new ArrayList<String>();
	private final List<String> groups = new ArrayList<String>();
	private final List<String> orders = new ArrayList<String>();

	public QueryBuilder(String select) {
		this.select = select;
	}

	public void addFrom(String table) {
		// Parts are trimmed; a null part throws a NullPointerException.
		froms.add(table.trim());
	}

	public void addJoin(String join) {
		joins.add(join.trim());
	}

	/** Adds a WHERE condition; every condition must hold. */
	public void appendAnd(String condition) {
		wheres.add(condition.trim());
	}

	/** Same as appendAnd. */
	public void append(String condition) {
		appendAnd(condition);
	}

	public void addGroup(String group) {
		groups.add(group.trim());
	}

	public void addOrder(String order) {
		orders.add(order.trim());
	}

	public String getQuery() {
		// Example: new QueryBuilder("SELECT *"), then addFrom("t") and appendAnd("x = ?"), gives
		// "SELECT * FROM t WHERE (x = ?)".
		StringBuilder sb = new StringBuilder(select.trim());
		if (!froms.isEmpty()) {
			sb.append(" FROM ").append(join(froms, ", "));
		}
		if (!joins.isEmpty()) {
			// Joins follow the FROM list and are separated only by spaces, so each one carries its
			// own JOIN keyword and ON clause.
			sb.append(' ').append(join(joins, " "));
		}
		if (!wheres.isEmpty()) {
			sb.append(" WHERE ");
			for (int i = 0; i < wheres.size(); i++) {
				if (i > 0) {
					sb.append(" AND ");
				}
				// Each condition is parenthesized so that an OR inside it cannot bind across the
				// AND: "a OR b" and "c" give "(a OR b) AND (c)".
				sb.append('(').append(wheres.get(i)).append(')');
			}
		}
		if (!groups.isEmpty()) {
			sb.append(" GROUP BY ").append(join(groups, ", "));
		}
		if (!orders.isEmpty()) {
			sb.append(" ORDER BY ").append(join(orders, ", "));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getQuery();
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** "?, ?, ?" for 3; "" for 0. */
	public static String createQueryPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/** Adds value to params count times, for as many placeholders. */
	public static void addParam(List<String> params, String value, int count) {
		// A count of 0 or less adds nothing, matching createQueryPlaceholders.
		for (int i = 0; i < count; i++) {
			params.add(value);
		}
	}

	public static void addParams(List<String> params, String[] values) {
		for (String value : values) {
			params.add(value);
		}
	}
}
