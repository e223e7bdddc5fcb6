/*
 * Robolectric tests for the notes list, universal search and suggestions screens, each run against
 * a show that ShowFixture syncs from a ShowServer. A test starts the server into the shared field,
 * opens a screen by deep link and drives it through the private helpers. Those helpers type into
 * the search field, pick from the filter popup, or find and tap rows by their text. Assertions
 * then read the newline-joined texts of every list row, and assertOrder checks where parts sit in
 * that text. The @After method lets background work end and drops old receivers before the server
 * stops.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Suggest.SuggestionManager;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Notes, universal search and suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class SearchTest {
	/**
	 * Each test starts its own server here, and stopServer stops it afterwards; a test that stops
	 * the server itself sets this to null.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		// Runs while the server is still up, so queued AsyncTasks and app threads finish before
		// the test's databases are closed.
		ShowFixture.finishBackgroundWork();
		// Clears the shared LocalBroadcastManager and download listeners so the next test's
		// broadcasts cannot reach this test's screens.
		ShowFixture.forgetEarlierTestsReceivers();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void notesWrittenOnAnEventAndAnExhibitorAreListedAndOpenTheirItems() throws Exception {
		server = ShowFixture.syncedShow();
		// writeNote goes through the real record page and notes screen, so the app itself stores
		// which record each note belongs to; the list below shows that record's name above the
		// note.
		writeNote("aas://event?event=E2", "aas://notes?session=E2", "Ask about haze models");
		writeNote("aas://exhibitor?exhibitor=EX1", "aas://notes?exhibitor=EX1", "Quote for two cameras");

		ScreenRendererActivity activity = ShowFixture.launch("aas://notes");
		assertTrue(ShowFixture.activeFragment(activity) instanceof GlobalNotesFragment);
		String texts = listTexts(activity);
		// listTexts puts each TextView on its own line, so "name\nnote" passes only when the
		// record name is followed directly by the note text.
		assertTrue(texts, texts.contains("Recent Notes") && texts.contains("Event Notes") && texts.contains("Exhibitor Notes"));
		assertTrue(texts, texts.contains("Exoplanet Atmospheres\nAsk about haze models"));
		assertTrue(texts, texts.contains("Deep Sky Instruments\nQuote for two cameras"));

		// Tapping a note's row reopens NotesFragment with the stored text, which shows the note
		// was saved.
		tapText(activity, "Ask about haze models");
		assertTrue(ShowFixture.activeFragment(activity) instanceof NotesFragment);
		assertEquals("Ask about haze models", ((EditText) ShowFixture.activeFragment(activity).getView().findViewById(R.id.notes_text)).getText().toString());
		// Going back and settling returns to the notes list before the next row lookup, which
		// searches only the active fragment.
		activity.onBackPressed();
		ShowFixture.settle(activity);

		// The row's associated-object button opens the linked record rather than the note, here
		// the exhibitor EX1.
		rowWithText(activity, "Quote for two cameras").findViewById(R.id.associated_object_button).performClick();
		ShowFixture.settle(activity);
		assertTrue(ShowFixture.activeFragment(activity) instanceof ExhibitorDetailFragment);
		assertTrue(ShowFixture.screenTexts(activity).contains("Deep Sky Instruments"));
	}

	@Test
	public void theNotesListFiltersByKindAndSearches() throws Exception {
		server = ShowFixture.syncedShow();
		// addNote inserts straight into userNotes, so the linked name given here is the one the
		// list shows.
		addNote("event", "E2", "Exoplanet Atmospheres", "Ask about haze models");
		addNote("exhibitor", "EX1", "Deep Sky Instruments", "Quote for two cameras");
		addNote("general", "", "", "Dinner at eight");
		ScreenRendererActivity activity = ShowFixture.launch("aas://notes");

		// With only event notes shown, the headers of other kinds disappear, and so does Recent
		// Notes.
		chooseFilter(activity, "event");
		String texts = listTexts(activity);
		assertTrue(texts, texts.contains("Event Notes") && texts.contains("Ask about haze models"));
		assertFalse(texts, texts.contains("Recent Notes") || texts.contains("Quote for two cameras") || texts.contains("Dinner"));

		// Choosing "general" after "event" keeps the event note and adds the general one: each
		// choice toggles its own kind on or off.
		chooseFilter(activity, "general");
		texts = listTexts(activity);
		assertTrue(texts, texts.contains("Ask about haze models") && texts.contains("General Note\nDinner at eight"));
		assertFalse(texts, texts.contains("Quote for two cameras"));

		// Choosing "event" a second time toggles event notes off and leaves only the general note.
		chooseFilter(activity, "event");
		texts = listTexts(activity);
		assertTrue(texts, texts.contains("Dinner at eight") && !texts.contains("Ask about haze models"));

		// "all" shows every kind again, with the Recent Notes section.
		chooseFilter(activity, "all");
		texts = listTexts(activity);
		assertTrue(texts, texts.contains("Recent Notes") && texts.contains("Quote for two cameras") && texts.contains("Ask about haze models"));

		type(activity, "cameras");
		texts = listTexts(activity);
		assertTrue(texts, texts.contains("Quote for two cameras"));
		assertFalse(texts, texts.contains("haze") || texts.contains("Dinner"));
		// "deep" matches the exhibitor note through its linked name, but "-quote" drops any row
		// that holds that word. Because the note holds "Quote", the check passes only if the
		// exclusion ignores case.
		type(activity, "deep -quote");
		assertFalse(listTexts(activity).contains("Quote for two cameras"));
	}

	@Test
	public void searchingAWordFindsEventsExhibitorsSpeakersAndProducts() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://search");
		assertTrue(ShowFixture.activeFragment(activity) instanceof UniversalSearchFragment);
		// The search screen shows no rows until something is typed.
		assertEquals(0, results(activity).getChildCount());

		type(activity, "detector");
		String texts = listTexts(activity);
		// Each result row starts with its kind label and then the name; exhibitor rows also list
		// their booths.
		assertTrue(texts, texts.contains("EVENT\nDetector Calibration Hands-On"));
		assertTrue(texts, texts.contains("EXHIBITOR\nDeep Sky Instruments\nBooths: 101"));
		assertTrue(texts, texts.contains("SPEAKER\nPriya Raman"));
		assertTrue(texts, texts.contains("PRODUCT\nDS-4000 Camera"));
		TextView count = (TextView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.resultCount);
		// The count label must agree with the adapter's count, so this check holds however many
		// rows the show yields.
		assertEquals("Your search returned " + results(activity).getAdapter().getCount() + " results.", count.getText().toString());

		type(activity, "");
		// Clearing the query may leave no adapter or an empty one; both count as no results.
		assertTrue(results(activity).getAdapter() == null || results(activity).getAdapter().getCount() == 0);

		// Typed again because clearing emptied the list, and tapText needs the row to be on
		// screen.
		type(activity, "detector");
		tapText(activity, "Priya Raman");
		assertTrue(ShowFixture.activeFragment(activity) instanceof SpeakerDetailFragment);
		assertTrue(ShowFixture.screenTexts(activity).contains("CCD and CMOS detectors."));
	}

	@Test
	public void titleMatchesRankFirstAndMetadataMatchesByTheirAverage() throws Exception {
		server = ShowFixture.syncedShow();
		// A query passed in the deep link runs at launch without any typing.
		ScreenRendererActivity activity = ShowFixture.launch("aas://search?query=detector");
		String texts = listTexts(activity);
		// The event's title starts with the word; the speaker's bio and the exhibitor's description
		// hold it (equal scores, then by name, descending); the product only in one of two handouts.
		assertOrder(texts, "Detector Calibration Hands-On", "Priya Raman", "Deep Sky Instruments", "DS-4000 Camera");

		// %20 decodes to a space, so the query is "detector -calibration" and the event with that
		// word in its title is dropped.
		activity = ShowFixture.launch("aas://search?query=detector%20-calibration");
		texts = listTexts(activity);
		assertFalse(texts, texts.contains("Detector Calibration"));
		assertTrue(texts, texts.contains("Priya Raman"));

		// A two-word query ranks a result by how many of its words appear in the name.
		activity = ShowFixture.launch("aas://search?query=deep%20sky");
		texts = listTexts(activity);
		// Both words in the exhibitor's and the atlas's names; in the speaker's company only.
		assertOrder(texts, "Deep Sky Instruments", "Deep Sky Atlas", "Priya Raman");
	}

	@Test
	public void suggestionsListEventsRelatedToBookmarkedOnesAndOpenThem() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://suggestions");
		// With no bookmarks the screen shows its placeholder text in place of suggestions.
		assertTrue(ShowFixture.screenTexts(activity).contains("once you bookmark a few items"));

		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E2");
		// Relaunching builds the suggestions again from the new bookmark.
		activity = ShowFixture.launch("aas://suggestions");
		String texts = ShowFixture.screenTexts(activity);
		assertTrue(texts, texts.contains("Poster Session\nWednesday, March 17 1:00 PM - 3:00 PM\nExhibit Hall"));
		// The bookmarked event E2 itself is never suggested.
		assertFalse(texts, texts.contains("Exoplanet Atmospheres"));

		// The row's button bookmarks E5, Poster Session. The list then drops it and shows events
		// linked to the new bookmark.
		rowWithText(activity, "Poster Session").findViewById(R.id.button).performClick();
		ShowFixture.settle(activity);
		assertTrue(UserDatabase.isEventBookmarked(ShowFixture.app(), "E5"));
		texts = ShowFixture.screenTexts(activity);
		assertTrue(texts, texts.contains("Opening Keynote") && texts.contains("Variable Stars") && !texts.contains("Poster Session"));

		// Tapping the row itself, not its button, opens the event's detail screen.
		rowWithText(activity, "Variable Stars").performClick();
		ShowFixture.settle(activity);
		assertTrue(ShowFixture.activeFragment(activity) instanceof EventDetailFragment);
		assertTrue(ShowFixture.screenTexts(activity).contains("Variable Stars in the Time-Domain Era"));
	}

	@Test
	public void suggestionsRankByLinksThenTimeAndLeaveOutPastAndRejectedOnes() throws Exception {
		// The server is started without a sync so the extra rows are in the show before the app
		// first syncs.
		server = ShowFixture.startServer();
		server.addRows("events", new JSONArray()
				.put(event("E7", "Hot Jupiters", 1805112000))
				.put(event("E8", "Archival Transits", 1500000000)));
		// Both new events share track T1, so each is linked to any bookmarked event in that track.
		server.addRows("eventTracks", new JSONArray()
				.put(new JSONObject().put("eventId", "E7").put("trackId", "T1"))
				.put(new JSONObject().put("eventId", "E8").put("trackId", "T1")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E1");
		UserDatabase.toggleEventBookmark(ShowFixture.app(), "E2");
		UserDatabase.toggleExhibitorBookmark(ShowFixture.app(), "EX2");

		ScreenRendererActivity activity = ShowFixture.launch("aas://suggestions");
		String texts = ShowFixture.screenTexts(activity);
		// Poster Session shares a track with E2 and a speaker with E1; Hot Jupiters, though
		// earlier, only the track. EX2's category brings The Comet Company, its products follow.
		assertOrder(texts, "Poster Session", "Hot Jupiters", "The Comet Company", "Dielectric Mirror Coating", "Ritchey-Chretien Mirror Set");
		// E8 must not appear even though it shares track T1. Matching "\nBooth" checks for an
		// exhibitor row only, not other text that names Orbital Optics.
		assertFalse(texts, texts.contains("Archival Transits") || texts.contains("Orbital Optics\nBooth"));

		// The rejection is stored, and the relaunched list leaves out E5, so Hot Jupiters is shown
		// without it.
		SuggestionManager.getInstance(activity).reject("E5", "event");
		activity = ShowFixture.launch("aas://suggestions");
		texts = ShowFixture.screenTexts(activity);
		assertTrue(texts, texts.contains("Hot Jupiters") && !texts.contains("Poster Session"));
	}

	/**
	 * Builds an events row for ShowServer.addRows. The date is passed as given, sortText copies
	 * the title, and every such event lasts 60 and sits in Room 105.
	 */
	private static JSONObject event(String id, String title, long date) throws Exception {
		return new JSONObject().put("serverId", id).put("title", title).put("date", date).put("duration", 60)
				.put("sortText", title).put("locationDescription", "Room 105");
	}

	/** Opens the record's page, its notes from the page's link, writes the text and goes back. */
	private static void writeNote(String page, String notesLink, String text) {
		ScreenRendererActivity activity = ShowFixture.launch(page);
		WebView web = (WebView) ShowFixture.activeFragment(activity).getView().findViewById(R.id.webview);
		// Robolectric's WebView follows no links, so the notes link goes straight to the page's
		// WebViewClient, as a tap on it would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, notesLink);
		ShowFixture.settle(activity);
		Fragment notes = ShowFixture.activeFragment(activity);
		assertTrue(notes instanceof NotesFragment);
		((EditText) notes.getView().findViewById(R.id.notes_text)).setText(text);
		// Backing out of the notes screen ends the edit. The test that calls this expects the note
		// in the list afterwards, so leaving the screen is what stores it.
		activity.onBackPressed();
		ShowFixture.settle(activity);
	}

	/**
	 * Used where the notes screens are not under test; type is "event", "exhibitor" or "general",
	 * and the general note has empty link fields.
	 */
	private static void addNote(String type, String linkedId, String linkedName, String text) {
		ContentValues values = new ContentValues();
		values.put("noteType", type);
		values.put("linkedId", linkedId);
		values.put("linkedName", linkedName);
		values.put("notes", text);
		values.put("date", NotesConveniences.noteDate());
		UserDatabase.getDatabase(ShowFixture.app()).insert("userNotes", null, values);
	}

	/** Taps the choice of the notes list's filter menu. */
	private static void chooseFilter(ScreenRendererActivity activity, String type) {
		// Looked up by tag across the whole window, not just the fragment's view.
		activity.getWindow().getDecorView().findViewWithTag("FilterOverflow").performClick();
		// The popup opened by the click is the latest one ShadowListPopupWindow records.
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		ListView choices = popup.getListView();
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			// The menu's items must equal the type strings exactly.
			if (type.equals(choices.getAdapter().getItem(i))) {
				popup.performItemClick(i);
				// Dismissed so a later chooseFilter finds a fresh popup and not this one.
				popup.dismiss();
				ShowFixture.settle(activity);
				return;
			}
		}
		// An unknown type fails the test instead of silently doing nothing.
		throw new AssertionError("no filter " + type);
	}

	private static ListView results(ScreenRendererActivity activity) {
		// The notes list and the search screen both keep their list under android.R.id.list.
		return (ListView) ShowFixture.activeFragment(activity).getView().findViewById(android.R.id.list);
	}

	private static void type(ScreenRendererActivity activity, String text) {
		((EditText) ShowFixture.activeFragment(activity).getView().findViewById(R.id.searchText)).setText(text);
		// Setting the text fires the screen's text watcher; settling lets the search run and post
		// its rows back.
		ShowFixture.settle(activity);
	}

	/** The texts of every row of the screen's list, shown or scrolled away. */
	private static String listTexts(ScreenRendererActivity activity) {
		ListView list = results(activity);
		StringBuilder out = new StringBuilder();
		// A missing adapter ends the loop at once and gives an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds every row fresh, so rows scrolled out of sight
			// are read too.
			out.append(ShowFixture.texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	private static void assertOrder(String texts, String... parts) {
		int last = -1;
		for (String part : parts) {
			// indexOf gives the first occurrence, or -1 when the part is missing.
			int at = texts.indexOf(part);
			// Since last starts at -1, a missing part (-1) fails, and so does any part that does
			// not begin after the previous one. For example, with "A B", the order A, B passes at
			// 0 and 2, while B, A fails with 0 after 2.
			assertTrue(part + " missing or out of order in:\n" + texts, at > last);
			last = at;
		}
	}

	private static void tapText(ScreenRendererActivity activity, String text) {
		View row = rowWithText(activity, text);
		// The found row must sit directly in a ListView; a clickable row outside a list would fail
		// this cast.
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// Goes through the list's item-click listener as a real tap does, with the row's position
		// and id.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ShowFixture.settle(activity);
	}

	/** The row (of a list, or a clickable one) of the active screen that shows the text. */
	private static View rowWithText(ScreenRendererActivity activity, String text) {
		View root = ShowFixture.activeFragment(activity).getView();
		View view = find(root, text);
		assertNotNull("nothing shows " + text, view);
		// Climbs from the TextView that matched until it reaches a direct child of a ListView, a
		// view with a click listener, or the fragment's root.
		while (view != root && !(view.getParent() instanceof ListView) && !view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static View find(View view, String text) {
		// Hidden views and everything under them are skipped, so text that is not shown never
		// matches.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A partial match is enough, so the first visible TextView that holds the text, in
		// depth-first order, wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
