package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Arrays;
import java.util.Comparator;

/**
 * HTML helpers for template pages.
 */
public class Html {
	/**
	 * "<a ", "<b>", "<i>" and "<em>" end in a space or ">" so that longer tags starting with the
	 * same letters don't count.
	 */
	private static final String[] HTML_TAGS = { "<p", "<div", "<a ", "<br", "<span", "<ul", "<ol", "<table", "<b>", "<i>", "<strong", "<em>" };

	public static String formatHyperlink(String url, String text) {
		return "<a href=\"" + url + "\">" + text + "</a>";
	}

	/**
	 * Plain text as HTML: escaped, line breaks kept, and links made for the kinds in linkifyMask
	 * (Linkify's WEB_URLS, EMAIL_ADDRESSES, PHONE_NUMBERS bits). Text that already holds HTML is
	 * returned as it is.
	 */
	public static String convertPlainTextToHtml(Context ctx, String text, int linkifyMask) {
		if (text == null) {
			return null;
		}
		// Compared in lower case, so "<P>" counts as HTML too.
		String lower = text.toLowerCase();
		for (String tag : HTML_TAGS) {
			if (lower.contains(tag)) {
				return text;
			}
		}

		SpannableString spannable = new SpannableString(text);
		// Only the three link kinds are kept from the mask; other bits are dropped.
		Linkify.addLinks(spannable, linkifyMask & (Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS));
		final SpannableString spans = spannable;
		URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
		// Sorted by start so the text between links is copied from left to right.
		Arrays.sort(links, new Comparator<URLSpan>() {
			@Override
			public int compare(URLSpan a, URLSpan b) {
				return spans.getSpanStart(a) - spans.getSpanStart(b);
			}
		});

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (URLSpan link : links) {
			int start = spannable.getSpanStart(link);
			int end = spannable.getSpanEnd(link);
			// A link that starts inside the previous one is left out.
			if (start < pos) {
				continue;
			}
			sb.append(TextUtils.htmlEncode(text.substring(pos, start)));
			sb.append("<a href=\"").append(TextUtils.htmlEncode(link.getURL())).append("\">")
					.append(TextUtils.htmlEncode(text.substring(start, end))).append("</a>");
			pos = end;
		}
		sb.append(TextUtils.htmlEncode(text.substring(pos)));
		// "\r\n" goes first so that one line break gives one "<br>", e.g. "a\r\nb" becomes
		// "a<br>b".
		return sb.toString().replace("\r\n", "\n").replace("\n", "<br>");
	}

	/** The text of an HTML fragment, without its tags. */
	public static String stripHtml(String html) {
		if (html == null) {
			return null;
		}
		return android.text.Html.fromHtml(html).toString().trim();
	}
}
