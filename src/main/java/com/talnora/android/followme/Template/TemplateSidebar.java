/*
 * Collects per-button settings from a screen into maps keyed by button id and turns them into
 * sidebar markup in a single parse call, so settings only take effect if they are made before
 * parse. Buttons render in the order of the supported list. Ids without an entry in the built-in
 * table still render: unless overridden, they are titled by their own id, used as a localization
 * key, and linked to "#". Titles from the table are localization keys resolved through SyncEngine,
 * with the key itself as the fallback. After the page loads, toggleButton updates a button in
 * place through page script rather than rendering again.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The action buttons beside a detail page. Each button has a title (and a second title for its
 * toggled state), a link and CSS classes; a screen picks the buttons it supports, hides some,
 * overrides titles, links and classes, then parse() writes them into the template's
 * main.sidebar.button / main.sidebar blocks. Links may hold {NAME} variables, filled from
 * setUrlVariable (URLSCHEME is the show's scheme, TYPE the detail type, unless set); variables
 * never set are left out.
 */
public class TemplateSidebar extends TemplateInterface {

	/** id -> { title, toggled title, link } */
	private static final Map<String, String[]> BUTTONS = new HashMap<String, String[]>();
	static {
		BUTTONS.put("add_schedule_session", new String[] { "Add to schedule", "Remove from schedule", "{URLSCHEME}://toggleBookmark" });
		BUTTONS.put("add_favorite", new String[] { "Add to Favorites", "Remove from Favorites", "{URLSCHEME}://toggleBookmark" });
		BUTTONS.put("mark_visited", new String[] { "Mark as Visited", "Visited", "{URLSCHEME}://toggleVisit" });
		// The TYPE value becomes the query key. With TYPE "session" and SERVERID "42" this yields
		// "<scheme>://notes?session=42"; without SERVERID it yields "notes?session=".
		BUTTONS.put("edit_notes", new String[] { "Notes", "Notes", "{URLSCHEME}://notes?{TYPE}={SERVERID}" });
		BUTTONS.put("add_schedule", new String[] { "Add to Schedule", "Add to Schedule", "{URLSCHEME}://addToSchedule" });
		BUTTONS.put("rate_session", new String[] { "Rate", "Rate", "{URLSCHEME}://rateSession?session={SERVERID}" });
		BUTTONS.put("rate_exhibitor", new String[] { "Rate Exhibitor", "Rate Exhibitor", "{URLSCHEME}://rateExhibitor" });
		BUTTONS.put("request_meeting", new String[] { "Request Meeting", "Request Meeting", "{URLSCHEME}://requestMeeting" });
		BUTTONS.put("request_arbitrary_meeting", new String[] { "Request Meeting", "Request Meeting", "{URLSCHEME}://arMeetingEdit?attendeeId={SERVERID}" });
		BUTTONS.put("see_booth", new String[] { "Locate on Map", "Locate on Map", "{URLSCHEME}://map" });
		BUTTONS.put("session_add_calendar", new String[] { "Add to Calendar", "Add to Calendar", "{URLSCHEME}://sessionAddCalendar" });
		BUTTONS.put("session_checkin", new String[] { "Check in", "Check in", "{URLSCHEME}://sessionCheckin" });
		BUTTONS.put("session_ars", new String[] { "Audience Response System", "Audience Response System", "{URLSCHEME}://ars?session={SERVERID}" });
		BUTTONS.put("cn_presentation", new String[] { "Presentation", "Presentation", "{URLSCHEME}://presentation" });
		BUTTONS.put("session_get_directions", new String[] { "Get Directions", "Get Directions", "{URLSCHEME}://exhibitorSearch" });
		BUTTONS.put("get_directions", new String[] { "Get Directions", "Get Directions", "{URLSCHEME}://exhibitorSearch" });
		BUTTONS.put("person_address", new String[] { "Add to Contacts", "Add to Contacts", "{URLSCHEME}://addPersonToContacts" });
		BUTTONS.put("share", new String[] { "Share", "Share", "{URLSCHEME}://share?type={TYPE}&id={SERVERID}" });
		BUTTONS.put("toggle_help", new String[] { "Help", "Help", "{URLSCHEME}://toggleHelp" });
		BUTTONS.put("friend_message", new String[] { "Send Message", "Send Message", "{URLSCHEME}://friendMessage" });
		BUTTONS.put("friend_notes", new String[] { "Notes", "Notes", "{URLSCHEME}://friendNotes" });
		BUTTONS.put("friend_schedule", new String[] { "Schedule", "Schedule", "{URLSCHEME}://friendSchedule" });
		BUTTONS.put("friend_address", new String[] { "Add to Address Book", "Add to Address Book", "{URLSCHEME}://friendAddress" });
		BUTTONS.put("friend_remove", new String[] { "Remove %%Friend%%", "Remove %%Friend%%", "{URLSCHEME}://friendRemove" });
	}

	private final Template template;
	private List<String> supportedButtons = new ArrayList<String>();
	private final Map<String, String> urlVariables = new HashMap<String, String>();
	private final Map<String, String> titleOverrides = new HashMap<String, String>();
	private final Map<String, String> classOverrides = new HashMap<String, String>();
	private final Map<String, String> urlOverrides = new HashMap<String, String>();
	private final Map<String, Boolean> visible = new HashMap<String, Boolean>();

	public TemplateSidebar(Context context, Template template, String type, WebView webView) {
		super(context, webView);
		this.template = template;
		// Set at construction; setUrlVariable can later replace either one.
		urlVariables.put("URLSCHEME", SyncEngine.urlscheme(context));
		urlVariables.put("TYPE", type);
	}

	public void setSupportedButtons(String[] buttons) {
		// Replaces the whole list, whose order sets the order of the rendered buttons.
		supportedButtons = new ArrayList<String>(Arrays.asList(buttons));
	}

	public void setUrlVariable(String name, String value) {
		urlVariables.put(name, value);
	}

	public void addTitleOverride(String button, String title) {
		titleOverrides.put(button, title);
	}

	public void addClassOverride(String button, String cssClass) {
		classOverrides.put(button, cssClass);
	}

	public void setUrlOverride(String button, String url) {
		urlOverrides.put(button, url);
	}

	public void setVisible(String button, boolean isVisible) {
		// Buttons with no entry here are shown; only an explicit false hides one.
		visible.put(button, isVisible);
	}

	/** The button's localized title for its plain or toggled state. */
	public String getButtonTitle(String button, boolean toggled, String captionContext) {
		String[] def = BUTTONS.get(button);
		// A known id picks index 1 when toggled and index 0 otherwise; an unknown id is itself the
		// localization key.
		String key = def == null ? button : def[toggled ? 1 : 0];
		return SyncEngine.localizeString(context, key, key, captionContext);
	}

	public void parse(String captionContext) {
		boolean any = false;
		for (String button : supportedButtons) {
			Boolean isVisible = visible.get(button);
			// Null means visibility was never set, so the button is shown.
			if (isVisible != null && !isVisible) {
				continue;
			}
			String[] def = BUTTONS.get(button);
			String title = titleOverrides.containsKey(button) ? titleOverrides.get(button)
					: getButtonTitle(button, false, captionContext);
			String url = urlOverrides.containsKey(button) ? urlOverrides.get(button)
					: (def == null ? "#" : def[2]);
			// The class always starts with the id, and an override is appended: "share" with
			// override "wide" gives "share wide".
			String cssClass = classOverrides.containsKey(button) ? button + " " + classOverrides.get(button) : button;

			// The id and class are written without HTML encoding.
			template.assign("SIDEBARID", button);
			template.assign("SIDEBARTITLE", TextUtils.htmlEncode(title == null ? "" : title));
			// Variables are filled before encoding, so the "&" in the share link reaches the page
			// as "&amp;".
			template.assign("SIDEBARURL", TextUtils.htmlEncode(fillVariables(url)));
			template.assign("SIDEBARCLASS", cssClass);
			template.parse("main.sidebar.button");
			any = true;
		}
		// The wrapper block is parsed only when at least one button rendered, so a sidebar with no
		// visible buttons produces no markup.
		if (any) {
			template.parse("main.sidebar");
		}
	}

	/** Switches the button's toggled look and title in the loaded page. */
	public void toggleButton(String button, boolean toggled, String captionContext) {
		// The title comes from getButtonTitle for the new state; titleOverrides is not consulted
		// here.
		executeUiJavascript(context, "Template.toggleSidebarItem(" + escapeParameter(button) + ", " + toggled + ", "
				+ escapeParameter(getButtonTitle(button, toggled, captionContext)) + ")");
	}

	private String fillVariables(String url) {
		for (Map.Entry<String, String> e : urlVariables.entrySet()) {
			// A variable whose value is null, such as a null TYPE, is replaced with empty text.
			url = url.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
		}
		// Strips any placeholders left unset. For example "{URLSCHEME}://ars?session={SERVERID}"
		// without SERVERID becomes "<scheme>://ars?session=". Braces around lowercase text are
		// left as they are.
		return url.replaceAll("\\{[A-Z][A-Z0-9_]*\\}", "");
	}
}
