package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.QueryResults;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The slides of the show's presentations (conference notes). Each presentation's slides are
 * listed by the show's server at /{show}/presentations/{id}/slides.json, an array of slides
 * with an image "url" (or of bare URLs).
 */
public class PresentationViewer {

	/**
	 * Downloads, in the background, the slide images of the presentations of the event and of
	 * its subsessions into the image cache, so they can be read offline. Failures are left
	 * for a later try.
	 */
	public static void cachePresentationSlidesForEvent(Context context, final String eventId) {
		// The thread holds the application context, so no Activity is kept alive while the
		// downloads run.
		final Context ctx = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> presentations = new ArrayList<String>();
				// This picks the presentations of the event itself and of every event whose
				// parentId is the event.
				QueryResults qr = FMDatabase.getDatabase(ctx).rawQuery("SELECT p.serverId FROM presentations p "
						+ "LEFT JOIN events e ON p.eventId = e.serverId WHERE p.eventId = ? OR e.parentId = ?", new String[] { eventId, eventId });
				while (qr.moveToNext()) {
					presentations.add(qr.getString(0));
				}
				String show = SyncEngine.abbreviation(ctx);
				// The show's path segment is its abbreviation, or its slug when the abbreviation
				// is null or empty.
				if (show == null || show.length() == 0) {
					show = SyncEngine.slug(ctx);
				}
				for (String presentationId : presentations) {
					try {
						JSONArray slides = new JSONArray(SyncEngine.httpGet(SyncEngine.getServerUrl(ctx) + "/" + Uri.encode(show)
								+ "/presentations/" + Uri.encode(presentationId) + "/slides.json"));
						for (int i = 0; i < slides.length(); i++) {
							JSONObject slide = slides.optJSONObject(i);
							// A slide is either an object with a "url" or a bare URL string.
							String url = slide != null ? slide.optString("url", null) : slides.optString(i, null);
							// Images already in the cache are not fetched again.
							if (url != null && url.length() > 0 && ImageCaching.localURLForURL(ctx, url, false) == null) {
								ImageCaching.cacheURL(ctx, url, null);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
