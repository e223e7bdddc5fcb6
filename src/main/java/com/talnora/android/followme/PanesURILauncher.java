/*
 * Turns a link into an action in the app or hands it to another app. launchUri fills in the show's
 * scheme for bare names and sends foreign schemes out. It takes the target from the host, or from
 * the first path segment of a slug link, and collects the query into a parameter map. A few
 * targets act directly, and locked features divert to their unlock flow. Everything else goes
 * through fragmentFor, which maps a target to a configured fragment and falls back to a named
 * screen of the screens table. The result is added through the activity's FragmentLauncher, while
 * launchDashboard and openInMenu manage the pane stack and the menu pane themselves.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.aas_meetings.R;

import java.util.HashMap;

/**
 * Opens links. A link of the show's scheme (SyncEngine.urlscheme, or the slug scheme with the
 * show's abbreviation as host and the target as path) names a screen by its host, with the
 * screen's parameters in the query: scheme://event?event=ID, scheme://exhibitor?exhibitor=ID,
 * scheme://events?type=..., scheme://product?product=ID, scheme://products?category1=...,
 * scheme://registration (the badge link dialog until a badge is linked, then the registration
 * page), scheme://handout?type=exhibitor&url=... (an exhibitor handout's menu), or the name
 * of a screen of the show's screens table. The screen opens above the fragment the link came
 * from. Other links (http, tel, mailto ...) go to the apps that handle them.
 */
public class PanesURILauncher {

	private static final String TAG = "PanesURILauncher";

	/** Link targets and the feature of the show record's "locks" that each opens. */
	private static final HashMap<String, String> LOCKABLE_FEATURES = new HashMap<String, String>();

	static {
		// Read as key, value pairs: "productCategories" maps to "products", and both "localplace"
		// and "localplaces" map to "localPlaces". The array must keep an even length or the loop
		// reads past its end.
		String[] pairs = {"abstracts", "abstracts", "event", "events", "events", "events", "exhibitor", "exhibitors",
				"exhibitors", "exhibitors", "speaker", "speakers", "speakers", "speakers", "person", "persons",
				"persons", "persons", "product", "products", "products", "products", "productCategories", "products",
				"localplace", "localPlaces", "localplaces", "localPlaces"};
		for (int i = 0; i < pairs.length; i += 2) {
			LOCKABLE_FEATURES.put(pairs[i], pairs[i + 1]);
		}
	}

	public static void launchUri(Activity activity, Uri uri, Fragment from) {
		// No treasure hunt is attached.
		launchUri(activity, uri, null, from);
	}

	/** As launchUri; the callback is told once the link is handled. */
	public static void launchUri(Activity activity, Uri uri, Fragment from, Callback callback) {
		// The callback fires as soon as launchUri returns, whether or not anything opened,
		// including for links that were ignored.
		launchUri(activity, uri, null, from);
		if (callback != null) {
			callback.onComplete();
		}
	}

	/** hunt: the treasure hunt a hunt code link belongs to. */
	public static void launchUri(Activity activity, Uri uri, String hunt, Fragment from) {
		// A missing activity or uri is ignored.
		if (activity == null || uri == null) {
			return;
		}
		String scheme = uri.getScheme();
		if (scheme == null) {
			// A bare screen name, such as a dashboard item's "events?type=x".
			uri = Uri.parse(SyncEngine.urlscheme(activity) + "://" + uri.toString());
			scheme = uri.getScheme();
		}
		// The scheme is compared case-insensitively with both the show's url scheme and its slug;
		// anything else, http included, leaves the app.
		if (!isShowScheme(activity, scheme)) {
			openExternally(activity, uri);
			return;
		}

		String target = uri.getHost();
		String slug = SyncEngine.slug(activity);
		String abbreviation = SyncEngine.abbreviation(activity);
		if (slug != null && slug.equals(scheme) && abbreviation != null && abbreviation.equals(target)) {
			target = uri.getPathSegments().isEmpty() ? "dashboard" : uri.getPathSegments().get(0);
		}
		// A link without a host opens nothing.
		if (target == null || target.length() == 0) {
			return;
		}

		// The hunt goes into the same map under "hunt", so the target screen reads it like any
		// query parameter.
		HashMap<String, String> params = Links.getUriParameters(activity, uri);
		if (hunt != null) {
			params.put("hunt", hunt);
		}

		if ("dashboard".equals(target)) {
			launchDashboard(activity, from);
			return;
		}
		if ("qrcode".equals(target)) {
			QRCodeFragment.openUserQrCode(activity, from);
			return;
		}
		// Starts a sync and announces updated user info; no screen opens.
		if ("sync".equals(target)) {
			SyncEngine.sync(activity, null, false);
			SyncEngine.userInfoUpdated(activity);
			return;
		}
		// A handout link of any other type falls through to fragmentFor, which opens it only if
		// the screens table has a screen named "handout".
		if ("handout".equals(target) && "exhibitor".equals(params.get("type"))) {
			ExhibitorDetailFragment.handleHandoutAction(activity, params.get("url"), from);
			return;
		}
		// The BadgeId in the FM_Profile preferences decides the branch: without it the badge link
		// flow runs, and once it is stored fragmentFor opens AssetsFragment.
		if ("registration".equals(target)
				&& ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getString("BadgeId", null) == null) {
			AssetsFragment.handleRegistration(activity, from);
			return;
		}

		// Only targets listed in LOCKABLE_FEATURES are checked; for example, a "productCategories"
		// link is blocked while "products" is locked.
		String feature = LOCKABLE_FEATURES.get(target);
		if (feature != null && SyncEngine.isFeatureLocked(activity, feature, false)) {
			// A feature the show locks opens nothing until its code is entered.
			if ("abstracts".equals(feature)) {
				// Abstracts have their own unlock dialog; every other feature uses the shared
				// unlock flow.
				AbstractsListFragment.showUnlockDialog(activity);
			} else {
				SyncEngine.handleUnlock(activity, feature, null);
			}
			return;
		}

		Fragment fragment = fragmentFor(activity, target, params);
		// Unknown targets are logged and ignored.
		if (fragment == null) {
			Log.w(TAG, "No screen for " + uri);
			return;
		}
		launchFragment(activity, fragment, from);
	}

	/** The screen for a link's target, or null when the show has none. */
	private static Fragment fragmentFor(Context ctx, String target, HashMap<String, String> params) {
		// Checked in order, and the first match wins. "alert", "friend", "browser" and "screen"
		// match only with their required parameter; without it they fall through to the
		// screens-table lookup at the end.
		if ("event".equals(target)) {
			return EventsListFragment.handleEventFragmentAction(ctx, params);
		} else if ("events".equals(target)) {
			return EventsListFragment.handleEventsFragmentAction(ctx, params);
		} else if ("exhibitor".equals(target)) {
			return ExhibitorDetailFragment.handleExhibitorAction(ctx, params);
		} else if ("exhibitors".equals(target)) {
			// With none of the three filter flags, the exhibitor link goes through the category
			// screen's handler. With any of them it opens the flat list, with the flags given as
			// booleans.
			if (!params.containsKey("filterFavorites") && !params.containsKey("filterVisited") && !params.containsKey("filterUnvisited")) {
				return ExhibitorCategoryFragment.handleExhibitorsFragmentAction(ctx, params);
			}
			return withArguments(new ExhibitorsListFragment(), params, "filterFavorites", "filterVisited", "filterUnvisited");
		} else if ("exhibitorlogin".equals(target)) {
			return new ExhibitorLoginFragment();
		} else if ("products".equals(target)) {
			return ProductsListFragment.handleProductAction(ctx, params);
		} else if ("productCategories".equals(target)) {
			return ProductsListFragment.handleProductCategories(ctx, params);
		} else if ("product".equals(target)) {
			return ProductDetailFragment.handleProductAction(params);
		} else if ("registration".equals(target)) {
			return new AssetsFragment();
		} else if ("abstracts".equals(target)) {
			return AbstractsListFragment.handleAbstractsAction(ctx, params);
		} else if ("calendar".equals(target)) {
			Bundle args = stringArguments(params);
			// The calendar parameter is copied to calendarId, and the original key stays in the
			// arguments.
			if (params.containsKey("calendar")) {
				args.putString("calendarId", params.get("calendar"));
			}
			EventCalendarFragment calendar = EventCalendarFragment.getNewInstance(true);
			calendar.setArguments(args);
			return calendar;
		} else if ("tracks".equals(target)) {
			return withArguments(new TracksListFragment(), params, "singleTrack");
		} else if ("map".equals(target)) {
			return params.containsKey("map") ? PlacesListFragment.handleMapFragmentAction(ctx, params) : withArguments(new PlacesListFragment(), params);
		} else if ("exhibitorSearch".equals(target)) {
			// The showLocateScreen feature chooses the locate screen over the exhibitor search;
			// either one gets routing turned on.
			Fragment search = SyncEngine.isFeatureEnabled(ctx, "showLocateScreen", true) ? new LocateFragment() : new ExhibitorSearchFragment();
			Bundle args = stringArguments(params);
			args.putBoolean("routing", true);
			search.setArguments(args);
			return search;
		} else if ("myschedule".equals(target) || "schedule".equals(target)) {
			return withArguments(new MyScheduleFragment(), params, "agenda");
		} else if ("agenda".equals(target)) {
			// Same screen as "myschedule", but agenda is always true here, whatever the link says.
			Fragment schedule = withArguments(new MyScheduleFragment(), params);
			schedule.getArguments().putBoolean("agenda", true);
			return schedule;
		} else if ("alert".equals(target) && params.containsKey("type")) {
			return IBeaconManger.alertFragment(ctx, params);
		} else if ("scanner".equals(target)) {
			return withArguments(new ScannerFragment(), params, "openShow", "allowSmartSourceScan", "leadsCapture", "productScan");
		} else if ("friends".equals(target)) {
			return withArguments(new FriendsListFragment(), params);
		} else if ("friend".equals(target) && params.containsKey("id")) {
			Fragment friend = withArguments(new FriendDetailFragment(), params);
			// The link's id is copied to serverid, the key the detail screen is given here.
			friend.getArguments().putString("serverid", params.get("id"));
			return friend;
		} else if ("profile".equals(target)) {
			return withArguments(new MyProfileFragment(), params, "sharedProfile");
		} else if ("speakers".equals(target)) {
			return SpeakersListFragment.handleSpeakersFragmentAction(ctx, params);
		} else if ("speaker".equals(target)) {
			return SpeakerDetailFragment.handleSpeakerAction(ctx, params);
		} else if ("persons".equals(target)) {
			return new PeopleGroupsFragment();
		} else if ("person".equals(target)) {
			return PersonDetailFragment.handlePersonAction(ctx, params);
		} else if ("localplaces".equals(target)) {
			return LocalPlacesListFragment.handleLocalPlacesFragmentAction(ctx, params);
		} else if ("localplace".equals(target)) {
			return LocalPlaceDetailFragment.handleLocalPlace(params);
		} else if ("twitter".equals(target)) {
			return withArguments(new SocialFeedFragment(), params);
		} else if ("browser".equals(target) && params.containsKey("url")) {
			return withArguments(new InternalBrowserFragment(), params);
		} else if ("shows".equals(target)) {
			return withArguments(new ShellController(), params);
		} else if ("browseShows".equals(target)) {
			Fragment shows = withArguments(new ShellController(), params);
			shows.getArguments().putString("filter", "browse");
			return shows;
		} else if ("search".equals(target)) {
			return UniversalSearchFragment.handleSearchFragmentAction(ctx, params);
		} else if ("notes".equals(target)) {
			return withArguments(new GlobalNotesFragment(), params);
		} else if ("suggestions".equals(target)) {
			return withArguments(new SuggestFragment(), params);
		} else if ("screen".equals(target) && params.containsKey("name")) {
			// screen?name=x opens the named screen without checking that the screens table has it.
			return screenFragment(params.get("name"));
		}
		// Last resort: a target that is itself the name of a row in the screens table.
		if (isScreen(ctx, target)) {
			return screenFragment(target);
		}
		return null;
	}

	/**
	 * Every parameter becomes a string argument under its own key, with its value unchanged.
	 */
	private static Bundle stringArguments(HashMap<String, String> params) {
		Bundle args = new Bundle();
		for (String key : params.keySet()) {
			args.putString(key, params.get(key));
		}
		return args;
	}

	/** The link's parameters as the fragment's arguments, the named ones as booleans. */
	private static Fragment withArguments(Fragment fragment, HashMap<String, String> params, String... booleans) {
		Bundle args = stringArguments(params);
		for (String key : booleans) {
			if (params.containsKey(key)) {
				String value = params.get(key);
				// A flag that is present with no value, "true" in any case, or "1" becomes true;
				// any other value, such as "0", becomes false. The boolean replaces the string put
				// under the same key, and flags missing from the link are not set at all.
				args.putBoolean(key, value == null || value.length() == 0 || "true".equalsIgnoreCase(value) || "1".equals(value));
			}
		}
		fragment.setArguments(args);
		return fragment;
	}

	private static ScreenRendererFragment screenFragment(String name) {
		ScreenRendererFragment screen = new ScreenRendererFragment();
		// The tag carries the screen name; launchDashboard checks for
		// "ScreenRendererFragment_dashboard" to see whether the dashboard is already at the
		// bottom.
		screen.fragmentTag = "ScreenRendererFragment_" + name;
		Bundle args = new Bundle();
		args.putString("name", name);
		screen.setArguments(args);
		return screen;
	}

	/** Whether the show's screens table has a screen of that name. */
	private static boolean isScreen(Context ctx, String name) {
		Cursor cursor = null;
		try {
			// A query that throws, for example when there is no screens table, counts as no
			// screen.
			cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM screens WHERE name = ?", new String[]{name});
			return cursor != null && cursor.moveToFirst();
		} catch (RuntimeException e) {
			Log.w(TAG, "No screens table", e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static boolean isShowScheme(Context ctx, String scheme) {
		String urlscheme = SyncEngine.urlscheme(ctx);
		String slug = SyncEngine.slug(ctx);
		return scheme != null && (scheme.equalsIgnoreCase(urlscheme != null ? urlscheme : "") || scheme.equalsIgnoreCase(slug != null ? slug : ""));
	}

	private static void openExternally(Activity activity, Uri uri) {
		// tel links open the dialer with the number filled in rather than placing a call; every
		// other scheme gets a plain view intent.
		String action = "tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW;
		try {
			if (activity instanceof PanesActivity) {
				((PanesActivity) activity).disableSplashScreen();
			}
			activity.startActivity(new Intent(action, uri));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No app opens " + uri);
		}
	}

	/** Opens the fragment above the one it comes from. */
	public static void launchFragment(Activity activity, Fragment fragment, Fragment from) {
		// Activities that are not a FragmentLauncher ignore the request.
		if (activity instanceof FragmentLauncher) {
			((FragmentLauncher) activity).addFragment(from, fragment);
		}
	}

	/**
	 * Back to the dashboard: the screens above the bottom one close; when the bottom one is not
	 * the dashboard, the dashboard opens above it. A tablet shows the placeholder beside it.
	 */
	public static void launchDashboard(Activity activity, Fragment from) {
		if (!(activity instanceof PanesActivity)) {
			return;
		}
		PanesActivity panes = (PanesActivity) activity;
		panes.popBackTo(panes.getCurrentIndex());
		Fragment root = panes.getActiveFragment();
		// With no root, or a root whose tag is not the dashboard's, the dashboard is added above
		// it and becomes the root that the placeholder goes on.
		if (root == null || !"ScreenRendererFragment_dashboard".equals(root.getTag())) {
			ScreenRendererFragment dashboard = screenFragment("dashboard");
			panes.addFragment(root, dashboard);
			root = dashboard;
		}
		if (Theming.isPanesTablet(activity)) {
			PlaceHolderFragment placeHolder = new PlaceHolderFragment();
			placeHolder.fragmentTag = "PlaceHolderFragment";
			panes.addFragment(root, placeHolder);
		}
		panes.hideMenu();
	}

	/** Shows the fragment in the menu pane, above what the menu shows; MessageCenterNav goes back. */
	public static void openInMenu(Activity activity, Fragment fragment) {
		if (!(activity instanceof PanesActivity)) {
			return;
		}
		// The sidebar flag is set both on the field and in the arguments, which the fragment keeps
		// if it is recreated.
		if (fragment instanceof TimedFragment) {
			((TimedFragment) fragment).inSidebar = true;
		}
		// Existing arguments are changed in place; a new bundle is set only when there were none.
		Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
		args.putBoolean("inSidebar", true);
		if (fragment.getArguments() == null) {
			fragment.setArguments(args);
		}
		FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		Fragment current = fm.findFragmentById(R.id.menu_frame);
		android.support.v4.app.FragmentTransaction t = fm.beginTransaction();
		// The current menu fragment is hidden, not removed, so going back shows it again with its
		// state.
		if (current != null) {
			t.hide(current);
		}
		// The fragment's own fragmentTag is used when it has one, otherwise its class name, as
		// both the tag and the back-stack name.
		String tag = fragment instanceof TimedFragment && ((TimedFragment) fragment).fragmentTag != null
				? ((TimedFragment) fragment).fragmentTag : fragment.getClass().getSimpleName();
		// commitAllowingStateLoss lets this run after the activity has saved its state, but then
		// the change can be lost if the activity is restored.
		t.add(R.id.menu_frame, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
		((PanesActivity) activity).showMenu();
	}
}
