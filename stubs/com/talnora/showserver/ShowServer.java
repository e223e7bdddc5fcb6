/*
 * Stand-in for the show's server: a small HTTP server on 127.0.0.1 that answers what the app asks
 * of the real one, from its own memory. It serves the show record and a show database that it
 * builds with SQLite from the schema (src/main/assets/show_schema.sql) and a data file.
 *
 * The data file (JSON):
 *   "show"            the show record (abbreviation, slug, urlscheme, version, features, theme ...)
 *   "tables"          table name -> array of rows (column -> value) for the show database
 *   "theme_files"     file name -> colour ("#RRGGBB"): served as a solid 32x32 PNG under theme/
 *   "unlock_codes"    code -> array of the feature ids it unlocks
 *   "badges"          [{badge, lastname, attendee_id, assets: [{url, name}], checkin_image, profile}]:
 *                     the show's registrations; a linked device's show record carries their
 *                     user_assets and quick_checkin_image (paths under the show become URLs);
 *                     profile holds the fields the profile service's badge link answers
 *                     (first_name, last_name, email, title, company, phone ...)
 *   "staff"           [{email, password, exhibitor, attendee_id}]: exhibitors' staff accounts; the
 *                     show record of a device linked to one carries linked_staff {id, exhibitor}
 *   "meetings"        exhibitor id -> [{attendee_id, name, meeting_slots: [...]}]
 *   "twitter"         [{text, from_user, tweet_id, from_user_profile_image, date}]
 *   "shows"           [{abbreviation, name, short_name, description, icon, start_date, end_date,
 *                     group, locked}]: the shows the show picker offers (group: featured, current,
 *                     upcoming or past; icon: a path under the show, or a URL)
 *   "deleted_devices" device id -> deletion request id (users whose data was deleted)
 *   "users"           [{device_id, profile, request_new_users, schedule}]: other users of the app;
 *                     with request_new_users each new user gets a friend request from them;
 *                     schedule: [{scheduleServerId, name, date, duration, notes, location,
 *                     exhibitorId}], the user's schedule items, which friends get in the friends
 *                     list while the profile's share_schedule is true
 *
 * Endpoints, under /{abbreviation}/:
 *   GET  show.json?device_id            the show record, with exhibitor_device, linked_staff,
 *                                       user_assets and quick_checkin_image for the device
 *   GET  show.sqlite3                   the show database
 *   GET  theme/{file}                   a theme file
 *   GET  lockdatalogo                   the show's lock logo (a theme file named lockdatalogo.png)
 *   GET  unlock?feature&code            {"success", "unlocked": [...]}
 *   GET  entities/{table}?since         {"version", "rows": [...]} of a show table
 *   GET  data/twitter.json              {"rows": [{"value": post}]}
 *   POST android/userInfo               JSON {device_id, install_id, fmid, profile, picture}: {"fmid", "attendee_id", "delete_request_id"}
 *   POST android/deleteProfilePicture   JSON {device_id, fmid}
 *   GET  android/linkBadge?device_id&badge&lastname  {"error"}
 *   POST staff/linkAccount?fmid&device_id  form email, password: {"error"}
 *   GET  android/newFriendToken?fmid    {"token"}
 *   GET  android/defriend?fmid&friend_id  OK
 *   GET  android/friendCode?fmid&code   {"error", "message"}: a friend code makes the two friends
 *   POST friends/message?myid&theirid   JSON {message}: a message to a friend
 *   GET  attendees/{fmid}/qrcode.png    the user's profile QR code
 *   GET  friends/request?myid&theirid   a friend request (theirid: attendee id or FMID)
 *   GET  friends/approveRequest|ignoreRequest?myid&theirid&key  (key: sha1 hex of request key + myid)
 *   GET  friends/list?myid              {"friends": [...], "requests": [...]}; a friend who shares
 *                                       their schedule carries "scheduleItems"
 *   GET  friends/activity?myid          the friends' activities
 *   GET  attendees/{fmid}/picture       a user's profile picture
 *   GET  attendees/{fmid}/schedules/{id}/checkin  checks the user in to a session (HTML page)
 *   GET  exhibitors/{id}/meetings.json  the exhibitor's staff and their meeting slots
 * and POST /shell/stats (JSON), kept as sent; GET /shell/shows.json {"shows": [...]}; standing
 * in for twitter.com, GET /twitter/{user}/status/{id}: the post of "twitter" as a page; and,
 * standing in for the profile service (GlobalPrefs "profileServiceUrl"), GET
 * /{abbreviation}linkBadge?device_id&badge&lastName: {"error": false, "profile": {...}} for a badge
 * of that last name, else {"error": true}.
 *
 * Start: new ShowServer(schemaFile, dataFile, 0).start(); getPort() tells the port; stop() ends it.
 * From the command line: ShowServer [port [dataFile [schemaFile]]] (defaults 8765,
 * stubs/com/talnora/showserver/example_show.json, src/main/assets/show_schema.sql).
 */
package com.talnora.showserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShowServer {

	/** A user of the app, known by device. */
	static class User {
		String fmid;
		String deviceId;
		String attendeeId;
		/** The staff account ("staff" entry) the device is linked to, or null. */
		JSONObject staff;
		JSONObject profile = new JSONObject();
		/** The user's schedule items ("schedule" of the data file). */
		JSONArray schedule = new JSONArray();
		byte[] picture;
		Set<String> friends = new LinkedHashSet<String>();
		/** Messages to this user from friends: {from, message, date}. */
		List<JSONObject> messages = new ArrayList<JSONObject>();
		/** Requests to this user: key -> FMID of the sender. */
		Map<String, String> requests = new LinkedHashMap<String, String>();
	}

	private final File schemaFile;
	private final JSONObject data;
	private final JSONObject record;
	private final int requestedPort;
	private HttpServer server;
	private byte[] database;

	private final Map<String, User> usersByDevice = new HashMap<String, User>();
	private final Map<String, User> usersByFmid = new HashMap<String, User>();
	private final Map<String, String> friendTokens = new HashMap<String, String>();
	/** Users of the data file who send each new user a friend request. */
	private final List<User> welcomers = new ArrayList<User>();
	private final List<JSONObject> activities = new ArrayList<JSONObject>();
	private final List<JSONObject> stats = new ArrayList<JSONObject>();
	private int nextUser = 1;
	private int nextActivity = 1;

	public ShowServer(File schemaFile, File dataFile, int port) throws IOException, JSONException {
		this.schemaFile = schemaFile;
		this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.record = data.getJSONObject("show");
		this.requestedPort = port;
		JSONArray seeded = data.optJSONArray("users");
		for (int i = 0; seeded != null && i < seeded.length(); i++) {
			JSONObject seed = seeded.getJSONObject(i);
			User u = user(seed.getString("device_id"));
			if (seed.optJSONObject("profile") != null) {
				u.profile = seed.getJSONObject("profile");
			}
			if (seed.optJSONArray("schedule") != null) {
				u.schedule = seed.getJSONArray("schedule");
			}
			if (seed.optBoolean("request_new_users", false)) {
				welcomers.add(u);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/com/talnora/showserver/example_show.json");
		File schema = new File(args.length > 2 ? args[2] : "src/main/assets/show_schema.sql");
		ShowServer s = new ShowServer(schema, dataFile, port);
		s.start();
		System.out.println("Show server for " + s.getAbbreviation() + " on " + s.getUrl());
	}

	public synchronized void start() throws Exception {
		database = buildDatabase();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The server's URL, as the app's "serverUrl" preference (GlobalPrefs) takes it. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public String getAbbreviation() {
		return record.optString("abbreviation");
	}

	/** The show record as served (a copy). */
	public synchronized JSONObject getShowRecord() throws JSONException {
		return new JSONObject(record.toString());
	}

	/** Changes the show: sets a key of the record, raises its version. */
	public synchronized void updateShowRecord(String key, Object value) throws JSONException {
		record.put(key, value);
		record.put("version", record.optInt("version", 0) + 1);
	}

	/** Adds rows to a table of the show database, rebuilds it and raises the show's version. */
	public synchronized void addRows(String table, JSONArray rows) throws Exception {
		JSONObject tables = data.getJSONObject("tables");
		JSONArray existing = tables.optJSONArray(table);
		if (existing == null) {
			existing = new JSONArray();
			tables.put(table, existing);
		}
		for (int i = 0; i < rows.length(); i++) {
			existing.put(rows.get(i));
		}
		database = buildDatabase();
		record.put("version", record.optInt("version", 0) + 1);
	}

	/** The profile the app last sent from the device, or null. */
	public synchronized JSONObject getProfile(String deviceId) {
		User u = usersByDevice.get(deviceId);
		return u != null ? u.profile : null;
	}

	//		----------------------------------
	//			The show database
	//		----------------------------------

	private byte[] buildDatabase() throws Exception {
		File file = File.createTempFile("show", ".sqlite3");
		try {
			// The driver is asked directly: DriverManager hides drivers that another class loader
			// registered, and each Robolectric sandbox has its own.
			Connection con = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new java.util.Properties());
			try {
				Statement st = con.createStatement();
				for (String sql : statements(new String(Files.readAllBytes(schemaFile.toPath()), StandardCharsets.UTF_8))) {
					st.executeUpdate(sql);
				}
				st.close();
				con.setAutoCommit(false);
				JSONObject tables = data.optJSONObject("tables");
				Iterator<String> names = tables != null ? tables.keys() : new ArrayList<String>().iterator();
				while (names.hasNext()) {
					String table = names.next();
					JSONArray rows = tables.getJSONArray(table);
					for (int i = 0; i < rows.length(); i++) {
						insert(con, table, rows.getJSONObject(i));
					}
				}
				con.commit();
			} finally {
				con.close();
			}
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}

	/** The statements of an SQL script: split at semicolons that end a line, "--" comments dropped. */
	private static List<String> statements(String script) {
		List<String> result = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : script.split("\n")) {
			String trimmed = line.trim();
			if (trimmed.startsWith("--") || trimmed.length() == 0) {
				continue;
			}
			current.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				result.add(current.toString());
				current.setLength(0);
			}
		}
		if (current.toString().trim().length() > 0) {
			result.add(current.toString());
		}
		return result;
	}

	private static void insert(Connection con, String table, JSONObject row) throws Exception {
		List<String> columns = new ArrayList<String>();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			columns.add(keys.next());
		}
		StringBuilder sql = new StringBuilder("INSERT INTO \"").append(table.replace("\"", "\"\"")).append("\" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append('"').append(columns.get(i).replace("\"", "\"\"")).append('"');
			marks.append(i > 0 ? ", ?" : "?");
		}
		sql.append(") VALUES (").append(marks).append(')');
		PreparedStatement ps = con.prepareStatement(sql.toString());
		try {
			for (int i = 0; i < columns.size(); i++) {
				Object v = row.get(columns.get(i));
				if (v == JSONObject.NULL) {
					ps.setObject(i + 1, null);
				} else if (v instanceof Boolean) {
					ps.setInt(i + 1, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Integer || v instanceof Long) {
					ps.setLong(i + 1, ((Number) v).longValue());
				} else if (v instanceof Number) {
					ps.setDouble(i + 1, ((Number) v).doubleValue());
				} else {
					ps.setString(i + 1, v.toString());
				}
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	//		----------------------------------
	//			Requests
	//		----------------------------------

	private void answer(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getRawPath();
		List<String> parts = new ArrayList<String>();
		for (String p : path.split("/")) {
			if (p.length() > 0) {
				parts.add(URLDecoder.decode(p, "UTF-8"));
			}
		}
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());

		if (parts.size() == 2 && parts.get(0).equals("shell") && parts.get(1).equals("stats")) {
			synchronized (this) {
				stats.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
			}
			json(ex, new JSONObject().put("error", false));
			return;
		}
		if (parts.size() == 2 && parts.get(0).equals("shell") && parts.get(1).equals("shows.json")) {
			JSONArray shows = new JSONArray();
			JSONArray offered = data.optJSONArray("shows");
			for (int i = 0; offered != null && i < offered.length(); i++) {
				JSONObject show = new JSONObject(offered.getJSONObject(i).toString());
				if (show.has("icon") && !show.isNull("icon")) {
					show.put("icon", absolute(show.getString("icon")));
				}
				shows.put(show);
			}
			json(ex, new JSONObject().put("shows", shows));
			return;
		}
		if (parts.size() == 4 && parts.get(0).equals("twitter") && parts.get(2).equals("status")) {
			JSONArray posts = data.optJSONArray("twitter");
			for (int i = 0; posts != null && i < posts.length(); i++) {
				JSONObject post = posts.getJSONObject(i);
				if (post.optString("from_user").equals(parts.get(1)) && post.optString("tweet_id").equals(parts.get(3))) {
					send(ex, 200, "text/html; charset=UTF-8", bytes("<html><head><title>@" + html(post.optString("from_user"))
							+ "</title></head><body><p><b>@" + html(post.optString("from_user")) + "</b></p><p>"
							+ html(post.optString("text")) + "</p><p>" + html(post.optString("date")) + "</p></body></html>"));
					return;
				}
			}
			notFound(ex);
			return;
		}
		if (parts.size() == 1 && parts.get(0).equals(getAbbreviation() + "linkBadge")) {
			JSONObject badge = matchingBadge(q.get("badge"), q.get("lastName"));
			json(ex, badge != null && badge.has("profile") ? new JSONObject().put("error", false).put("profile", badge.get("profile"))
					: new JSONObject().put("error", true));
			return;
		}
		if (parts.size() < 2 || !parts.get(0).equals(getAbbreviation())) {
			notFound(ex);
			return;
		}
		String route = String.join("/", parts.subList(1, parts.size()));
		synchronized (this) {
			if (route.equals("show.json")) {
				JSONObject copy = new JSONObject(record.toString());
				User u = usersByDevice.get(q.get("device_id"));
				copy.put("exhibitor_device", u != null && u.staff != null);
				if (u != null && u.staff != null) {
					copy.put("linked_staff", new JSONObject().put("id", u.staff.optString("attendee_id"))
							.put("exhibitor", u.staff.optString("exhibitor")));
				}
				JSONObject badge = u != null ? badge(u.attendeeId) : null;
				if (badge != null) {
					JSONArray assets = new JSONArray();
					JSONArray own = badge.optJSONArray("assets");
					for (int i = 0; own != null && i < own.length(); i++) {
						JSONObject a = own.getJSONObject(i);
						assets.put(new JSONObject().put("url", absolute(a.optString("url"))).put("name", a.optString("name")));
					}
					copy.put("user_assets", assets);
					if (badge.has("checkin_image")) {
						copy.put("quick_checkin_image", absolute(badge.getString("checkin_image")));
					}
				}
				json(ex, copy);
			} else if (route.equals("show.sqlite3")) {
				send(ex, 200, "application/x-sqlite3", database);
			} else if (parts.size() == 3 && parts.get(1).equals("theme")) {
				themeFile(ex, parts.get(2));
			} else if (route.equals("lockdatalogo")) {
				themeFile(ex, "lockdatalogo.png");
			} else if (route.equals("unlock")) {
				unlock(ex, q);
			} else if (parts.size() == 3 && parts.get(1).equals("entities")) {
				JSONArray rows = data.getJSONObject("tables").optJSONArray(parts.get(2));
				json(ex, new JSONObject().put("version", record.optInt("version", 0))
						.put("rows", rows != null ? rows : new JSONArray()));
			} else if (route.equals("data/twitter.json")) {
				JSONArray rows = new JSONArray();
				JSONArray posts = data.optJSONArray("twitter");
				for (int i = 0; posts != null && i < posts.length(); i++) {
					rows.put(new JSONObject().put("value", posts.get(i)));
				}
				json(ex, new JSONObject().put("rows", rows));
			} else if (route.equals("android/userInfo")) {
				userInfo(ex, new JSONObject(new String(body, StandardCharsets.UTF_8)));
			} else if (route.equals("android/deleteProfilePicture")) {
				User u = usersByDevice.get(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("device_id"));
				if (u != null) {
					u.picture = null;
				}
				json(ex, new JSONObject().put("error", u == null));
			} else if (route.equals("android/linkBadge")) {
				linkBadge(ex, q);
			} else if (route.equals("staff/linkAccount")) {
				linkStaff(ex, q, params(new String(body, StandardCharsets.UTF_8)));
			} else if (route.equals("android/newFriendToken")) {
				User u = usersByFmid.get(q.get("fmid"));
				if (u == null) {
					send(ex, 404, "text/plain", bytes("Unknown user"));
					return;
				}
				String token = String.format("%06d", Math.abs(UUID.randomUUID().getLeastSignificantBits()) % 1000000L);
				friendTokens.put(token, u.fmid);
				json(ex, new JSONObject().put("token", token));
			} else if (route.equals("android/friendCode")) {
				friendCode(ex, q);
			} else if (parts.size() == 4 && parts.get(1).equals("attendees") && parts.get(3).equals("qrcode.png")) {
				User u = usersByFmid.get(parts.get(2));
				if (u == null) {
					notFound(ex);
				} else {
					send(ex, 200, "image/png", qrCode(u));
				}
			} else if (route.equals("android/defriend")) {
				User u = usersByFmid.get(q.get("fmid"));
				User friend = usersByFmid.get(q.get("friend_id"));
				if (u == null || friend == null) {
					send(ex, 404, "text/plain", bytes("Unknown user"));
					return;
				}
				u.friends.remove(friend.fmid);
				friend.friends.remove(u.fmid);
				send(ex, 200, "text/plain", bytes("OK"));
			} else if (parts.size() == 3 && parts.get(1).equals("friends")) {
				friends(ex, parts.get(2), q, body);
			} else if (parts.size() == 4 && parts.get(1).equals("attendees") && parts.get(3).equals("picture")) {
				User u = usersByFmid.get(parts.get(2));
				if (u == null || u.picture == null) {
					notFound(ex);
				} else {
					send(ex, 200, "image/jpeg", u.picture);
				}
			} else if (parts.size() == 6 && parts.get(1).equals("attendees") && parts.get(5).equals("checkin")) {
				checkin(ex, parts.get(2), parts.get(4));
			} else if (parts.size() == 4 && parts.get(1).equals("exhibitors") && parts.get(3).equals("meetings.json")) {
				JSONObject meetings = data.optJSONObject("meetings");
				JSONArray staff = meetings != null ? meetings.optJSONArray(parts.get(2)) : null;
				json(ex, staff != null ? staff : new JSONArray());
			} else {
				notFound(ex);
			}
		}
	}

	private void themeFile(HttpExchange ex, String name) throws IOException {
		JSONObject files = data.optJSONObject("theme_files");
		String colour = files != null ? files.optString(name, null) : null;
		if (colour == null) {
			notFound(ex);
			return;
		}
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		int rgb = Color.decode(colour).getRGB();
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private void unlock(HttpExchange ex, Map<String, String> q) throws Exception {
		JSONObject codes = data.optJSONObject("unlock_codes");
		JSONArray features = codes != null && q.get("code") != null ? codes.optJSONArray(q.get("code")) : null;
		boolean ok = false;
		for (int i = 0; features != null && i < features.length(); i++) {
			ok |= features.optString(i).equals(q.get("feature"));
		}
		json(ex, new JSONObject().put("success", ok).put("unlocked", ok ? features : new JSONArray()));
	}

	private User user(String deviceId) {
		User u = usersByDevice.get(deviceId);
		if (u == null) {
			u = new User();
			u.deviceId = deviceId;
			u.fmid = "FM" + (nextUser++);
			usersByDevice.put(deviceId, u);
			usersByFmid.put(u.fmid, u);
			for (User w : welcomers) {
				u.requests.put(UUID.randomUUID().toString(), w.fmid);
			}
		}
		return u;
	}

	private void userInfo(HttpExchange ex, JSONObject info) throws Exception {
		User u = user(info.getString("device_id"));
		JSONObject profile = info.optJSONObject("profile");
		if (profile != null) {
			String oldStatus = u.profile.optString("status", "");
			u.profile = profile;
			String status = profile.optString("status", "");
			if (status.length() > 0 && !status.equals(oldStatus)) {
				activity(u, "status", status, null, null);
			}
		}
		if (info.has("picture")) {
			u.picture = Base64.getDecoder().decode(info.getString("picture"));
		}
		JSONObject answer = new JSONObject().put("fmid", u.fmid);
		if (u.attendeeId != null) {
			answer.put("attendee_id", u.attendeeId);
		}
		JSONObject deleted = data.optJSONObject("deleted_devices");
		if (deleted != null && deleted.has(u.deviceId)) {
			answer.put("delete_request_id", deleted.getString(u.deviceId));
		}
		json(ex, answer);
	}

	private JSONObject badge(String attendeeId) throws JSONException {
		JSONArray badges = data.optJSONArray("badges");
		for (int i = 0; attendeeId != null && badges != null && i < badges.length(); i++) {
			if (attendeeId.equals(badges.getJSONObject(i).optString("attendee_id"))) {
				return badges.getJSONObject(i);
			}
		}
		return null;
	}

	/** A path under the show ("theme/x.png") as a URL of this server. */
	private String absolute(String path) {
		return path.startsWith("http://") || path.startsWith("https://") ? path : getUrl() + "/" + getAbbreviation() + "/" + path;
	}

	/** The badge of that number and last name, or null. */
	private JSONObject matchingBadge(String number, String lastName) throws JSONException {
		JSONArray badges = data.optJSONArray("badges");
		for (int i = 0; badges != null && i < badges.length(); i++) {
			JSONObject b = badges.getJSONObject(i);
			if (b.optString("badge").equals(number) && b.optString("lastname").equalsIgnoreCase(lastName)) {
				return b;
			}
		}
		return null;
	}

	private void linkBadge(HttpExchange ex, Map<String, String> q) throws Exception {
		JSONObject b = matchingBadge(q.get("badge"), q.get("lastname"));
		if (b != null) {
			user(q.get("device_id")).attendeeId = b.optString("attendee_id");
			json(ex, new JSONObject().put("error", false));
			return;
		}
		json(ex, new JSONObject().put("error", true).put("message", "The badge and last name do not match."));
	}

	private void linkStaff(HttpExchange ex, Map<String, String> q, Map<String, String> form) throws Exception {
		JSONArray staff = data.optJSONArray("staff");
		for (int i = 0; staff != null && i < staff.length(); i++) {
			JSONObject s = staff.getJSONObject(i);
			if (s.optString("email").equalsIgnoreCase(form.get("email")) && s.optString("password").equals(form.get("password"))) {
				user(q.get("device_id")).staff = s;
				json(ex, new JSONObject().put("error", false).put("exhibitor", s.optString("exhibitor")));
				return;
			}
		}
		json(ex, new JSONObject().put("error", true).put("message", "Invalid email or password."));
	}

	private void friends(HttpExchange ex, String action, Map<String, String> q, byte[] body) throws Exception {
		User me = usersByFmid.get(q.get("myid"));
		if (me == null) {
			send(ex, 404, "text/plain", bytes("Unknown user"));
			return;
		}
		if (action.equals("list")) {
			JSONArray friends = new JSONArray();
			for (String fmid : me.friends) {
				User f = usersByFmid.get(fmid);
				friends.put(new JSONObject().put("serverId", f.fmid)
						.put("firstName", f.profile.optString("first_name"))
						.put("lastName", f.profile.optString("last_name"))
						.put("status", f.profile.optString("status", null))
						.put("profileThumbUrl", f.picture != null ? getUrl() + "/" + getAbbreviation() + "/attendees/" + f.fmid + "/picture" : null)
						.put("shareSchedule", f.profile.optBoolean("share_schedule", false))
						.put("scheduleItems", f.profile.optBoolean("share_schedule", false) ? f.schedule : null)
						.put("encryptedAsJson", encrypt(f.fmid, "", friendData(f))));
			}
			JSONArray requests = new JSONArray();
			for (Map.Entry<String, String> r : me.requests.entrySet()) {
				User from = usersByFmid.get(r.getValue());
				requests.put(new JSONObject().put("key", r.getKey()).put("attendeeId", from.fmid)
						.put("firstName", from.profile.optString("first_name"))
						.put("lastName", from.profile.optString("last_name")));
			}
			json(ex, new JSONObject().put("friends", friends).put("requests", requests));
		} else if (action.equals("activity")) {
			JSONArray result = new JSONArray();
			for (JSONObject a : activities) {
				if (me.friends.contains(a.optString("personId"))) {
					result.put(a);
				}
			}
			json(ex, result);
		} else if (action.equals("request")) {
			User them = null;
			for (User u : usersByFmid.values()) {
				if (u.fmid.equals(q.get("theirid")) || (u.attendeeId != null && u.attendeeId.equals(q.get("theirid")))) {
					them = u;
				}
			}
			if (them == null) {
				send(ex, 404, "text/plain", bytes("This attendee is not using the app."));
			} else if (them == me || me.friends.contains(them.fmid)) {
				send(ex, 409, "text/plain", bytes("You are already friends."));
			} else {
				them.requests.put(UUID.randomUUID().toString(), me.fmid);
				json(ex, new JSONObject().put("error", false));
			}
		} else if (action.equals("message")) {
			User them = usersByFmid.get(q.get("theirid"));
			if (them == null || !me.friends.contains(them.fmid)) {
				send(ex, 403, "text/plain", bytes("Not a friend"));
				return;
			}
			String text = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("message");
			them.messages.add(new JSONObject().put("from", me.fmid).put("message", text).put("date", System.currentTimeMillis() / 1000));
			json(ex, new JSONObject().put("error", false));
		} else if (action.equals("approveRequest") || action.equals("ignoreRequest")) {
			String found = null;
			for (Map.Entry<String, String> r : me.requests.entrySet()) {
				if (r.getValue().equals(q.get("theirid")) && sha1(r.getKey() + me.fmid).equalsIgnoreCase(q.get("key"))) {
					found = r.getKey();
				}
			}
			if (found == null) {
				send(ex, 403, "text/plain", bytes("Unknown request"));
				return;
			}
			String from = me.requests.remove(found);
			if (action.equals("approveRequest")) {
				me.friends.add(from);
				usersByFmid.get(from).friends.add(me.fmid);
			}
			json(ex, new JSONObject().put("error", false));
		} else {
			notFound(ex);
		}
	}

	/** The user's profile as a friend sees it (the app's Crypt.decryptAsJson reads it). */
	private JSONObject friendData(User f) throws Exception {
		JSONObject data = new JSONObject();
		for (String key : new String[]{"first_name", "last_name", "title", "company", "email", "phone",
				"twitter_profile", "facebook_profile", "linkedin_profile", "status"}) {
			if (f.profile.optString(key).length() > 0) {
				data.put(key, f.profile.optString(key));
			}
		}
		String statusDate = f.profile.optString("status_date");
		if (statusDate.length() > 0) {
			java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyMMddHHmm");
			in.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			data.put("status_date", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").format(in.parse(statusDate)));
		}
		if (f.picture != null) {
			data.put("profile_image_url", getUrl() + "/" + getAbbreviation() + "/attendees/" + f.fmid + "/picture");
		}
		data.put("sharing_schedule", f.profile.optBoolean("share_schedule", false));
		return data;
	}

	/**
	 * Base64 of a random 16-byte IV and the AES/CBC/PKCS5Padding ciphertext of the JSON, keyed with
	 * the first 16 bytes of SHA-1(id + passphrase).
	 */
	public static String encrypt(String id, String passphrase, JSONObject json) throws Exception {
		byte[] iv = new byte[16];
		new java.security.SecureRandom().nextBytes(iv);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.util.Arrays.copyOf(
				MessageDigest.getInstance("SHA-1").digest((id + passphrase).getBytes(StandardCharsets.UTF_8)), 16), "AES"),
				new javax.crypto.spec.IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + encrypted.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(encrypted, 0, all, 16, encrypted.length);
		return Base64.getEncoder().encodeToString(all);
	}

	/** A friend code (android/newFriendToken) told to this user: the two become friends, the code is used up. */
	private void friendCode(HttpExchange ex, Map<String, String> q) throws Exception {
		User me = usersByFmid.get(q.get("fmid"));
		String owner = q.get("code") != null ? friendTokens.get(q.get("code")) : null;
		if (me == null || owner == null) {
			json(ex, new JSONObject().put("error", true).put("message", "This friend code is not valid."));
			return;
		}
		if (owner.equals(me.fmid)) {
			json(ex, new JSONObject().put("error", true).put("message", "This is your own friend code."));
			return;
		}
		friendTokens.remove(q.get("code"));
		final User them = usersByFmid.get(owner);
		me.friends.add(them.fmid);
		them.friends.add(me.fmid);
		me.requests.values().removeIf(from -> from.equals(them.fmid));
		them.requests.values().removeIf(from -> from.equals(me.fmid));
		json(ex, new JSONObject().put("error", false).put("message", "You are now friends with "
				+ (them.profile.optString("first_name") + " " + them.profile.optString("last_name")).trim() + "."));
	}

	/** The user's profile QR code: a MECARD of the name, company and email, as a PNG. */
	private static byte[] qrCode(User u) throws Exception {
		StringBuilder card = new StringBuilder("MECARD:N:").append(u.profile.optString("last_name")).append(',')
				.append(u.profile.optString("first_name")).append(';');
		if (u.profile.optString("company").length() > 0) {
			card.append("ORG:").append(u.profile.optString("company")).append(';');
		}
		if (u.profile.optString("email").length() > 0) {
			card.append("EMAIL:").append(u.profile.optString("email")).append(';');
		}
		card.append(';');
		com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(card.toString(),
				com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private void checkin(HttpExchange ex, String fmid, String scheduleId) throws Exception {
		User u = usersByFmid.get(fmid);
		if (u == null) {
			send(ex, 404, "text/html", bytes("<html><body><p>Please fill out your profile first.</p></body></html>"));
			return;
		}
		activity(u, "checkin", null, "event", scheduleId);
		send(ex, 200, "text/html", bytes("<html><body><p>You are checked in.</p></body></html>"));
	}

	private void activity(User u, String action, String message, String objectType, String objectId) throws JSONException {
		activities.add(new JSONObject().put("serverId", "PA" + (nextActivity++)).put("personId", u.fmid)
				.put("name", (u.profile.optString("first_name") + " " + u.profile.optString("last_name")).trim())
				.put("action", action).put("message", message).put("objectType", objectType)
				.put("objectId", objectId).put("date", System.currentTimeMillis() / 1000));
	}

	//		----------------------------------
	//			HTTP helpers
	//		----------------------------------

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (query == null) {
			return result;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static String sha1(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, Object json) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", bytes(json.toString()));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", bytes("Not found"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
