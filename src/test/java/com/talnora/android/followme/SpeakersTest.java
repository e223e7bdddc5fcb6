package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.DataClasses.Speaker;
import com.talnora.android.followme.aas_meetings.R;
import com.talnora.showserver.ShowServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
	/**
	 * A field rather than a local so stopServer can reach it; a test that swaps servers must
	 * reassign it, or the replacement keeps running.
	 */
	private ShowServer server;

	@After
	public void stopServer() throws Exception {
		// The ShowFixture cleanup runs before the server stops, so any work it waits on still has
		// the server to talk to.
		ShowFixture.finishBackgroundWork();
		ShowFixture.forgetEarlierTestsReceivers();
		// Null when a test failed before assigning one.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void theSpeakerListIsSortedAndFiltersBySearch() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "Speakers");
		assertTrue(ShowFixture.activeFragment(activity) instanceof SpeakerCategoriesFragment);
		// The category picker reaches the full list only through its all button, and settle lets
		// the replacement fragment become active before it is read.
		ShowFixture.activeFragment(activity).getView().findViewById(R.id.allButton).performClick();
		ShowFixture.settle(activity);

		Fragment list = ShowFixture.activeFragment(activity);
		assertTrue(list instanceof SpeakersListFragment);
		// The first name sits under D although it starts with A, so sections follow each speaker's
		// sort text, not the shown name.
		assertEquals("[D, Ana de la Cruz, L, Jonas Lindqvist, O, Maya Okafor, R, Priya Raman]", rows(list).toString());

		((EditText) list.getView().findViewById(R.id.searchText)).setText("spectroscopy");
		ShowFixture.settle(activity);
		// The search word is in no shown name, so it matches other speaker text, and sections left
		// with no speakers are dropped.
		assertEquals("[L, Jonas Lindqvist]", rows(list).toString());
	}

	@Test
	public void aSpeakerCategoryListsOnlyItsSpeakers() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://speakers");
		Fragment categories = ShowFixture.activeFragment(activity);
		assertEquals("[Author, Panelist]", rows(categories).toString());

		// Row 1 is the second category; the list it opens is titled with that category's plural.
		tapRow(activity, categories, 1);
		Fragment list = ShowFixture.activeFragment(activity);
		assertEquals("[D, Ana de la Cruz, L, Jonas Lindqvist]", rows(list).toString());
		assertEquals("Panelists", ((TimedFragment) list).getActionBarTitle());
	}

	@Test
	public void aSpeakerOpensTheirBioAndSessionsAndASessionOpensItsEvent() throws Exception {
		server = ShowFixture.syncedShow();
		// Rows include section titles, so index 1 is the row after the first title.
		ScreenRendererActivity activity = ShowFixture.launch("aas://speakers?type=author");
		tapRow(activity, ShowFixture.activeFragment(activity), 1);

		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof SpeakerDetailFragment);
		String texts = ShowFixture.texts(detail.getView());
		assertTrue(texts, texts.contains("Maya Okafor") && texts.contains("Survey astronomer."));
		// Checks order by first appearance in the flattened texts; both titles must be present or
		// indexOf gives -1.
		assertTrue(texts, texts.indexOf("Opening Keynote: The Next Decade of Surveys") < texts.indexOf("Poster Session"));

		// The link is picked by its target, which must equal the session link the detail screen
		// renders.
		ShowFixture.tapLink(activity, detail, "event://E5");
		Fragment event = ShowFixture.activeFragment(activity);
		assertTrue(event instanceof EventDetailFragment);
		assertTrue(ShowFixture.texts(event.getView()).contains("All tracks."));
	}

	@Test
	public void bookmarkingAPersonIsStored() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch("aas://person?person=PR1");
		Fragment detail = ShowFixture.activeFragment(activity);
		assertTrue(detail instanceof PersonDetailFragment);
		String texts = ShowFixture.texts(detail.getView());
		assertTrue(texts, texts.contains("Elena Vasquez") && texts.contains("Chairs the program committee."));

		// Tapped twice to check that the toggle clears as well as sets; the state is read from
		// UserDatabase, not from the screen.
		ShowFixture.tapLink(activity, detail, "aas://toggleBookmark");
		assertTrue(UserDatabase.isPersonBookmarked(ShowFixture.app(), "PR1"));
		ShowFixture.tapLink(activity, detail, "aas://toggleBookmark");
		assertFalse(UserDatabase.isPersonBookmarked(ShowFixture.app(), "PR1"));
	}

	@Test
	public void peopleGroupsListTheirGroupsAndOpenEach() throws Exception {
		server = ShowFixture.syncedShow();
		ScreenRendererActivity activity = ShowFixture.launch(null);
		ShowFixture.tapDashboardItem(activity, "People");
		Fragment groups = ShowFixture.activeFragment(activity);
		assertTrue(groups instanceof PeopleGroupsFragment);
		// Press has only a hidden member.
		assertEquals("[Organizers, Volunteers]", rows(groups).toString());

		tapRow(activity, groups, 0);
		Fragment people = ShowFixture.activeFragment(activity);
		assertEquals("[Elena Vasquez, Tom Becker]", rows(people).toString());
		// The people list has no section titles, so index 1 is simply the second name.
		tapRow(activity, people, 1);
		assertTrue(ShowFixture.activeFragment(activity) instanceof PersonDetailFragment);
		assertTrue(ShowFixture.texts(ShowFixture.activeFragment(activity).getView()).contains("Volunteer Lead"));
	}

	@Test
	public void speakersSortByTheirSortTextIgnoringCaseAndNamelessOnesAreLeftOut() throws Exception {
		// startServer rather than syncedShow, so rows can be added before the app syncs.
		server = ShowFixture.startServer();
		server.addRows("speakers", new JSONArray()
				.put(new JSONObject().put("serverId", "S5").put("name", "Kim Diaz").put("sortText", "Diaz"))
				.put(new JSONObject().put("serverId", "S6").put("name", "").put("sortText", "Nobody")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		ScreenRendererActivity activity = ShowFixture.launch("aas://speakers");
		ShowFixture.activeFragment(activity).getView().findViewById(R.id.allButton).performClick();
		ShowFixture.settle(activity);

		assertEquals("[D, Ana de la Cruz, Kim Diaz, L, Jonas Lindqvist, O, Maya Okafor, R, Priya Raman]",
				rows(ShowFixture.activeFragment(activity)).toString());
	}

	@Test
	public void theSpeakersLinkOpensTheTypePickerOnlyWhenSpeakersHaveTypes() throws Exception {
		server = ShowFixture.startServer();
		server.addRows("speakerTypes", new JSONArray().put(new JSONObject().put("serverId", "ST9").put("speakerId", "S3")));
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		ScreenRendererActivity activity = ShowFixture.launch("aas://speakers");
		// A row without a type is no category.
		assertEquals("[Author, Panelist]", rows(ShowFixture.activeFragment(activity)).toString());

		// The first server stops before the field is replaced, leaving stopServer only the second.
		server.stop();
		// With no speakerTypes table at all, the speakers link skips the picker and goes straight
		// to the full list.
		server = startServerWithout("speakerTypes");
		assertTrue(SyncEngine.syncNow(ShowFixture.app(), false));
		activity = ShowFixture.launch("aas://speakers");
		assertTrue(ShowFixture.activeFragment(activity) instanceof SpeakersListFragment);
		assertEquals("Speakers", ((TimedFragment) ShowFixture.activeFragment(activity)).getActionBarTitle());
	}

	/** The stand-in server with the example show less one table, the app pointed at it. */
	private static ShowServer startServerWithout(String table) throws Exception {
		JSONObject show = ShowFixture.exampleShow();
		// JSONObject.remove returns null for a missing key, so a wrong table name does not fail
		// here.
		show.getJSONObject("tables").remove(table);
		return ShowFixture.startServer(show);
	}

	/** The rows of the screen's list: section titles and names as shown. */
	private static List<String> rows(Fragment screen) {
		// Assumes the screen holds a ListView with android.R.id.list; without one findViewById
		// gives null and this throws.
		ListAdapter adapter = ((ListView) screen.getView().findViewById(android.R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Speaker items give their name field, String items are section titles, and anything
			// else, such as a category or group row, gives the first text line of its rendered
			// row.
			if (item instanceof Speaker) {
				rows.add(((Speaker) item).name);
			} else if (item instanceof String) {
				rows.add((String) item);
			} else {
				// A null convertView makes the adapter build a fresh row; only its first line is
				// kept, so a name over a subtitle yields the name.
				rows.add(ShowFixture.texts(adapter.getView(i, null, null)).split("\n")[0]);
			}
		}
		return rows;
	}

	private static void tapRow(ScreenRendererActivity activity, Fragment screen, int position) {
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		// A freshly built row view and the adapter's item id are passed, as a real tap would
		// supply them.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		ShowFixture.settle(activity);
	}
}
