package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the HTML templates shipped in assets/templates and fills in the show's theme.
 *
 * In a template, [[var:NAME|DEFAULT]] stands for the theme variable NAME (DEFAULT when the show
 * has none) and [[resource:NAME]] for the address of the theme image NAME, the cached copy when
 * there is one. An object's own "theme_settings" attribute (a JSON object of variable names to
 * values) overrides the show's variables on that object's page.
 */
public class FMTemplateTheme {
	public static final String DEFAULT_TEMPLATE = "detail";

	/**
	 * NAME is letters, digits, "_" and "-". DEFAULT runs to the first "]", so it cannot contain
	 * one. Example: [[var:link-color|#0066CC]] gives the variable's value, or #0066CC.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\[\\[var:([\\w\\-]+)(?:\\|([^\\]]*))?\\]\\]");
	private static final Pattern RESOURCE = Pattern.compile("\\[\\[resource:([\\w\\-]+)\\]\\]");

	public static Template getTemplate(Context ctx, String captionContext) {
		return getTemplate(ctx, captionContext, null, null);
	}

	/**
	 * The template assets/templates/NAME.html (the detail template when name is null), localized
	 * for captionContext and themed for the object objectId (may be null); null when there is no
	 * such template.
	 */
	public static Template getTemplate(Context ctx, String captionContext, String name, String objectId) {
		String text = readAsset(ctx, "templates/" + (name == null ? DEFAULT_TEMPLATE : name) + ".html");
		if (text == null) {
			return null;
		}
		// Localized before variables are filled in, so values coming from variables are not
		// localized.
		text = SyncEngine.localizeTemplate(ctx, text, captionContext);
		text = replaceResourceAndVariables(ctx, text, objectId);

		Template template = new Template(text);
		// The CSS gets the same variables and overrides; the script is inserted as it is.
		template.assign("TEMPLATECSS", replaceResourceAndVariables(ctx, readAsset(ctx, "templates/template.css"), objectId));
		template.assign("TEMPLATEJS", readAsset(ctx, "templates/template.js"));
		template.assign("URLSCHEME", SyncEngine.urlscheme(ctx));
		return template;
	}

	public static String replaceResourceAndVariables(Context ctx, String html, String objectId) {
		if (html == null) {
			return null;
		}
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(ctx);
		JSONObject overrides = objectId == null ? null : getObjectThemeSettings(ctx, objectId);

		Matcher m = VARIABLE.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value = null;
			// An override wins even when its value is empty.
			if (overrides != null && overrides.has(name)) {
				value = overrides.optString(name);
			} else if (variables != null && variables.get(name) != null) {
				value = variables.get(name).value;
			}
			if (value == null) {
				// No value and no default: the marker becomes empty.
				value = m.group(2) == null ? "" : m.group(2);
			}
			// quoteReplacement is needed because a "$" or "\" in a value would otherwise be read
			// as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);

		// Resources are resolved after variables, so a variable's value may itself hold a
		// [[resource:]] marker.
		m = RESOURCE.matcher(sb.toString());
		sb = new StringBuffer();
		while (m.find()) {
			String url = SyncEngine.getThemeResourceUrl(ctx, m.group(1));
			if (url == null) {
				url = "";
			} else {
				// Uses the cached copy when there is one. Otherwise the remote address is used
				// this time and ImageCaching is asked to cache it.
				Uri local = ImageCaching.localURLForURL(ctx, url, false);
				if (local != null) {
					url = local.toString();
				} else {
					ImageCaching.cacheURL(ctx, url, null);
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(url));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static JSONObject getObjectThemeSettings(Context ctx, String objectId) {
		try {
			QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery(
					"SELECT value FROM objectAttributes WHERE objectId = ? AND name = 'theme_settings' AND value IS NOT NULL",
					new String[] { objectId });
			// Only the first matching row is read.
			if (qr.moveToFirst()) {
				return new JSONObject(qr.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static String readAsset(Context ctx, String path) {
		try {
			return new String(SyncEngine.readAll(ctx.getAssets().open(path)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
