/*
 * Turns a series of create* calls into form markup through one shared Template, and later drives
 * the loaded form from Java through page script calls. Template values persist between parses, so
 * each field method reassigns every FIELD* value through assignField before parsing. The two
 * button methods assign only BUTTON* values and leave the previous field's FIELD* values in place.
 * Option lists are built by parsing the option sub-block once per entry before the select block,
 * which absorbs and empties them. The page's script bridge can be supplied before or after the
 * WebView; it is attached once both exist.
 */
package com.talnora.android.followme.Template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a form in a template: each create* call renders one field through the template's
 * main.field.<kind> block and then main.field, so fields appear in call order. Values are set
 * again in a loaded page with the set*ByName calls. The submitted form arrives as a link whose
 * query getQueryParams reads.
 */
public class TemplateForm extends TemplateInterface {
	private final Template template;
	/**
	 * Kept so it can be attached whenever a WebView arrives later; null means no bridge is
	 * attached.
	 */
	private Object javascriptInterface;

	public TemplateForm(Context context, Template template) {
		super(context, null);
		this.template = template;
	}

	@Override
	public void setWebview(WebView webView) {
		super.setWebview(webView);
		// Covers the order where the bridge came first; passing a null view attaches nothing.
		if (javascriptInterface != null && webView != null) {
			addJavascriptInterface();
		}
	}

	/** Makes obj the page's "Android" object. */
	public void setJavascriptInterface(Object obj) {
		javascriptInterface = obj;
		if (webView != null) {
			addJavascriptInterface();
		}
	}

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	private void addJavascriptInterface() {
		// Scripts must be enabled for the page to reach the bridge object at all.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(javascriptInterface, "Android");
	}

	public void createToggle(String name, String caption, String attr, String keyAttr, boolean value, boolean required) {
		assignField(name, null, caption, null, attr, keyAttr, required);
		// Toggles pass a null value, so FIELDVALUE renders empty and only FIELDCHECKED carries the
		// state. No other field kind reassigns FIELDCHECKED, so it keeps its last value in later
		// fields.
		template.assign("FIELDCHECKED", value ? "checked" : "");
		parseField("toggle");
	}

	public void createSingleline(String name, String keyboardType, String caption, String value, boolean required) {
		// Short form with no extra attributes; assignField writes both as empty text.
		createSingleline(name, keyboardType, caption, value, null, null, required);
	}

	public void createSingleline(String name, String keyboardType, String caption, String value, String attr, String keyAttr, boolean required) {
		assignField(name, keyboardType, caption, value, attr, keyAttr, required);
		parseField("singleline");
	}

	public void createMultiline(String name, String caption, String value, String attr, String keyAttr, boolean required) {
		assignField(name, null, caption, value, attr, keyAttr, required);
		parseField("multiline");
	}

	public void createSingleSelect(JSONArray options, String name, String caption, String value, String attr, String keyAttr, boolean required) {
		assignField(name, null, caption, value, attr, keyAttr, required);
		// Each pass appends one option to the option block's gathered output, and parseField then
		// folds them all into the select. Matching uses exact string equality: with value "B" and
		// options ["A","B"], only the second option gets "selected".
		for (int i = 0; i < options.length(); i++) {
			String option = options.optString(i);
			template.assign("OPTIONVALUE", TextUtils.htmlEncode(option));
			template.assign("OPTIONSELECTED", option.equals(value) ? "selected" : "");
			template.parse("main.field.singleselect.option");
		}
		parseField("singleselect");
	}

	public void createMultiSelect(JSONArray options, String name, String caption, String attr, String keyAttr, String[] values, boolean required) {
		assignField(name, null, caption, null, attr, keyAttr, required);
		// A null values array selects nothing; contains compares with equals, the same way as the
		// single select.
		List<String> selected = Arrays.asList(values == null ? new String[0] : values);
		for (int i = 0; i < options.length(); i++) {
			String option = options.optString(i);
			template.assign("OPTIONVALUE", TextUtils.htmlEncode(option));
			template.assign("OPTIONSELECTED", selected.contains(option) ? "selected" : "");
			template.parse("main.field.multiselect.option");
		}
		parseField("multiselect");
	}

	public void createSeparator(String caption, String attr) {
		// Separators have no name, so FIELDNAME renders as empty text.
		assignField("", null, caption, null, attr, null, false);
		parseField("separator");
	}

	public void createButton(String text, String url) {
		template.assign("BUTTONTEXT", TextUtils.htmlEncode(text == null ? "" : text));
		template.assign("BUTTONURL", TextUtils.htmlEncode(url == null ? "" : url));
		parseField("button");
	}

	public void createSubmitButton(String text) {
		template.assign("BUTTONTEXT", TextUtils.htmlEncode(text == null ? "" : text));
		parseField("submit");
	}

	public void setTextFieldByName(String name, String value) {
		executeUiJavascript(context, "Template.setFieldValue(" + escapeParameter(name) + ", " + escapeParameter(value) + ")");
	}

	/**
	 * Sends the same script call as setTextFieldByName; telling the field kinds apart is left to
	 * the page script.
	 */
	public void setSingleselectByName(String name, String value) {
		executeUiJavascript(context, "Template.setFieldValue(" + escapeParameter(name) + ", " + escapeParameter(value) + ")");
	}

	public void setMultiselectByName(String name, String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String v : values) {
				array.put(v);
			}
		}
		// JSONArray.toString yields JSON that is also a JavaScript array literal, for example
		// ["a","b"]; null values send [].
		executeUiJavascript(context, "Template.setMultiselect(" + escapeParameter(name) + ", " + array.toString() + ")");
	}

	public void setToggleByName(String name, boolean value) {
		executeUiJavascript(context, "Template.setToggle(" + escapeParameter(name) + ", " + value + ")");
	}

	/**
	 * The query of a submitted form's link as JSON: each name maps to its decoded value, or to an
	 * array of values when the name comes more than once (a multiple select).
	 */
	public static JSONObject getQueryParams(String url) throws JSONException {
		JSONObject params = new JSONObject();
		int start = url.indexOf('?');
		// A link without '?' has no query, so the result is an empty object.
		if (start < 0) {
			return params;
		}
		String query = url.substring(start + 1);
		int hash = query.indexOf('#');
		// The fragment is dropped so it is not read as part of the last value.
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			// A name without '=' maps to the empty string.
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			// The first repeat turns the stored string into an array holding both values, and
			// later repeats append to it. A multiple select with only one chosen entry therefore
			// arrives as a plain string, not an array.
			if (params.has(key)) {
				Object existing = params.get(key);
				JSONArray array;
				if (existing instanceof JSONArray) {
					array = (JSONArray) existing;
				} else {
					array = new JSONArray();
					array.put(existing);
				}
				array.put(value);
				params.put(key, array);
			} else {
				params.put(key, value);
			}
		}
		return params;
	}

	private static String decode(String s) {
		try {
			// Plus signs become spaces. A malformed % escape makes the decoder throw, and the raw
			// text is kept instead.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private void assignField(String name, String keyboardType, String caption, String value, String attr, String keyAttr, boolean required) {
		String label = caption == null ? "" : caption;
		if (required) {
			// The marker is added before encoding, so caption "Email" with required set renders as
			// "Email (" plus the localized "Required" plus ")".
			label = label + " (" + SyncEngine.localizeString(context, "Required") + ")";
		}
		template.assign("FIELDNAME", TextUtils.htmlEncode(name == null ? "" : name));
		// A null or "default" keyboard type becomes "text"; any other value is written as given,
		// without encoding.
		template.assign("FIELDTYPE", keyboardType == null || "default".equals(keyboardType) ? "text" : keyboardType);
		template.assign("FIELDCAPTION", TextUtils.htmlEncode(label));
		template.assign("FIELDVALUE", TextUtils.htmlEncode(value == null ? "" : value));
		// Both attribute strings go into the page unescaped, exactly as the caller passed them.
		template.assign("FIELDATTR", attr == null ? "" : attr);
		template.assign("FIELDKEYATTR", keyAttr == null ? "" : keyAttr);
		// Renders as the text "true" or "false".
		template.assign("FIELDREQUIRED", Boolean.toString(required));
	}

	private void parseField(String kind) {
		// The kind block must be parsed first so that main.field picks up its output. Parsing
		// main.field then empties every kind block, ready for the next field.
		template.parse("main.field." + kind);
		template.parse("main.field");
	}
}
