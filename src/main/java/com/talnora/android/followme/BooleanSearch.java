package com.talnora.android.followme;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses what the user typed into search terms and turns them into an SQL condition. Terms are
 * separated by spaces; "quoted words" form one term; a term after OR may match instead of the one
 * before it; a term with a leading "-" (or after NOT) must not match; AND is implied.
 *
 * getQuery takes a condition template in which [[@]] stands for a term (as in
 * "IfNull(lower(name), '') LIKE '%[[@]]%'") and repeats it once per term, with the term, lower
 * case and its quotes doubled, in place of every [[@]].
 */
public class BooleanSearch {
	private final List<String> terms = new ArrayList<String>();
	private final List<Boolean> negated = new ArrayList<Boolean>();
	private final List<Boolean> orWithPrevious = new ArrayList<Boolean>();

	public BooleanSearch(Context ctx) {
	}

	public void setSearchString(String search) {
		terms.clear();
		negated.clear();
		orWithPrevious.clear();
		if (search == null) {
			return;
		}
		List<String> tokens = new ArrayList<String>();
		List<Boolean> quoted = new ArrayList<Boolean>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean wasQuoted = false;
		for (int i = 0; i < search.length(); i++) {
			char ch = search.charAt(i);
			// Quote marks are dropped and only switch quoting on and off. A token that had a
			// quoted part, or ends in an unclosed quote, is never read as OR, AND or NOT, nor as
			// negated by a leading "-".
			if (ch == '"') {
				if (inQuotes) {
					inQuotes = false;
					wasQuoted = true;
				} else {
					inQuotes = true;
				}
			} else if (Character.isWhitespace(ch) && !inQuotes) {
				if (current.length() > 0) {
					tokens.add(current.toString());
					quoted.add(wasQuoted);
				}
				current.setLength(0);
				wasQuoted = false;
			} else {
				current.append(ch);
			}
		}
		if (current.length() > 0) {
			tokens.add(current.toString());
			quoted.add(wasQuoted || inQuotes);
		}

		boolean nextOr = false;
		boolean nextNot = false;
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			if (!quoted.get(i)) {
				if (token.equals("OR")) {
					// An OR before the first term is ignored.
					nextOr = !terms.isEmpty();
					continue;
				}
				if (token.equals("AND")) {
					continue;
				}
				if (token.equals("NOT")) {
					nextNot = true;
					continue;
				}
			}
			boolean not = nextNot;
			// A lone "-" is not a negation. It becomes the term "-", which is then dropped.
			if (!quoted.get(i) && token.startsWith("-") && token.length() > 1) {
				not = true;
				token = token.substring(1);
			}
			// Terms are lowercased in the default locale, as score does with the text it checks.
			String term = token.trim().toLowerCase(Locale.getDefault());
			if (term.length() == 0 || term.equals("-")) {
				continue;
			}
			// The three lists stay the same length, so each index describes one term.
			terms.add(term);
			negated.add(not);
			orWithPrevious.add(nextOr);
			nextOr = false;
			nextNot = false;
		}
	}

	public List<String> getSearchTerms() {
		return new ArrayList<String>(terms);
	}

	/**
	 * For example, cat OR dog -fish gives "(((cat) OR (dog)) AND (NOT (fish)))", each bracket
	 * holding the filled-in template.
	 */
	public String getQuery(String template) {
		// Terms joined by OR form a group; the groups are joined by AND.
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < terms.size(); i++) {
			boolean or = orWithPrevious.get(i);
			boolean groupEnds = i + 1 >= terms.size() || !orWithPrevious.get(i + 1);
			if (i > 0) {
				sb.append(or ? " OR " : " AND ");
			}
			if (!or) {
				sb.append('(');
			}
			// Single quotes are doubled so the term stays inside an SQL string literal.
			String condition = template.replace("[[@]]", terms.get(i).replace("'", "''"));
			if (negated.get(i)) {
				sb.append("NOT ");
			}
			sb.append('(').append(condition).append(')');
			if (groupEnds) {
				sb.append(')');
			}
		}
		// With no terms the condition is "(1)", which matches every row.
		if (terms.isEmpty()) {
			sb.append("1");
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * How well text matches: weight for each term found in it (case-insensitive), doubled when the
	 * text starts with the term; a found negated term scores nothing for the whole text.
	 */
	public double score(String text, int weight) {
		// OR groups play no part here: every non-negated term found adds to the score. For
		// example, "heart" with weight 10 scores 20 on "Heart failure" and 10 on "Failing heart".
		if (text == null) {
			return 0;
		}
		String lower = text.toLowerCase(Locale.getDefault());
		double score = 0;
		for (int i = 0; i < terms.size(); i++) {
			String term = terms.get(i);
			boolean found = lower.contains(term);
			if (negated.get(i)) {
				if (found) {
					return 0;
				}
				continue;
			}
			if (found) {
				score += lower.startsWith(term) ? weight * 2 : weight;
			}
		}
		return score;
	}
}
