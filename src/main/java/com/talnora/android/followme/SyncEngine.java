package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The show's data: its record, its settings and its sync with the show's server.
 *
 * The show record is the JSON object the server answers at {server}/{abbreviation}/show.json. It is
 * kept in the app's files as show_record.json and read from there (null before the first sync).
 * Its keys: abbreviation, slug, urlscheme, name, version, language, languages, timezone, start_date, end_date
 * ("yyyy-MM-dd", read by FMDatabase), features, theme (variables, list-metrics, menu-metrics), strings (language -> key ->
 * text, a key may carry its context as "Context::key"), terms (word -> show's word, for %%word%%),
 * locks (feature -> {message}), screens, session_types, profile_fields, exhibitor_survey_id,
 * exhibitor_device, linked_staff.
 */
public class SyncEngine {

	private static final String TAG = "SyncEngine";
	private static final String SHOW_RECORD_FILE = "show_record.json";
	private static final Pattern TERM = Pattern.compile("%%([^%]+)%%");
	private static final String DEFAULT_METRICS = "{"
			+ "\"table\":{\"background-color\":\"#FFFFFF\",\"disclosure-icon-size\":16,"
			+ "\"padding\":{\"left\":10,\"right\":10,\"top\":5,\"bottom\":5}},"
			+ "\"row\":{\"background-color\":\"#FFFFFF\",\"disclosure-icon-variable\":\"img-list-item-disclosure\","
			+ "\"separator\":{\"color\":\"#DDDDDD\",\"thickness\":1}},"
			+ "\"cell\":{\"primary-font\":{\"color\":\"#000000\",\"size\":16},\"secondary-font\":{\"color\":\"#666666\",\"size\":13}},"
			+ "\"section-header\":{\"background-color\":\"#EEEEEE\",\"color\":\"#333333\"},"
			+ "\"item-container\":{\"padding\":{\"left\":5,\"right\":5,\"top\":5,\"bottom\":5}}"
			+ "}";

	private static JSONObject showRecord;
	private static boolean showRecordRead = false;
	private static Map<String, ThemeVariable> themeVariables;
	/**
	 * Serialises syncNow, so two show-database downloads never run at once.
	 */
	private static final Object syncLock = new Object();

	public interface Delegate {
		void syncDone();
	}

	public interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean success, String[] featureIds);
	}

	public interface LocalizeStringListener {
		void onStringLocalized(String key, String defValue, String localizedText);
	}

	public interface UpdateFriendsCompleted {
		void onUpdateFriendsCompleted();
	}

	public static boolean isDevMode(Context ctx) {
		// True for debuggable builds, whatever the show record says.
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Images are cached in memory and on disk, so screens show them again without a download. */
	public static ImageLoaderConfiguration getImageLoaderConfig(Context ctx) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		return new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
				.defaultDisplayImageOptions(options)
				.build();
	}

	//		----------------------------------
	//			The show record
	//		----------------------------------

	public static synchronized JSONObject getShowRecord(Context ctx) {
		if (!showRecordRead) {
			// Set before the read, so a missing or unreadable file is tried once per process; null
			// then stays until setShowRecord.
			showRecordRead = true;
			File f = new File(ShellUtils.getFilesDir(ctx), SHOW_RECORD_FILE);
			if (f.exists()) {
				try {
					showRecord = new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
				} catch (Exception e) {
					Log.e(TAG, "Unreadable show record", e);
					showRecord = null;
				}
			}
		}
		return showRecord;
	}

	static synchronized void setShowRecord(Context ctx, JSONObject record) throws IOException {
		File f = new File(ShellUtils.getFilesDir(ctx), SHOW_RECORD_FILE);
		// The file is written before the fields change: if the write fails, memory keeps the old
		// record too.
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(record.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		showRecord = record;
		showRecordRead = true;
		// Dropped so that getThemeVariables builds the map again from the new theme.
		themeVariables = null;
	}

	private static String recordString(Context ctx, String key) {
		JSONObject record = getShowRecord(ctx);
		// The isNull check makes a JSON null give null rather than the text "null".
		if (record == null || !record.has(key) || record.isNull(key)) {
			return null;
		}
		return record.optString(key);
	}

	public static String abbreviation(Context ctx) {
		return recordString(ctx, "abbreviation");
	}

	public static String slug(Context ctx) {
		String slug = recordString(ctx, "slug");
		// Empty once a record exists without a slug; null only before the first record.
		if (slug == null && getShowRecord(ctx) != null) {
			return "";
		}
		return slug;
	}

	/** The scheme of the show's own URIs (scheme://event?event=ID ...); the abbreviation when the record names none. */
	public static String urlscheme(Context ctx) {
		String scheme = recordString(ctx, "urlscheme");
		// Falls back to the abbreviation, then the built-in one, so an empty "urlscheme" counts as
		// none.
		if (scheme == null || scheme.length() == 0) {
			scheme = abbreviation(ctx);
		}
		if (scheme == null || scheme.length() == 0) {
			scheme = ctx.getString(R.string.show_abbreviation);
		}
		return scheme;
	}

	public static String getShowName(Context ctx) {
		String name = recordString(ctx, "name");
		return name != null ? name : "";
	}

	public static int getCurrentShowVersion(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record != null ? record.optInt("version", 0) : 0;
	}

	/** Midnight of the show's last day (record "end_date", see FMDatabase). */
	public static Date getShowEndDate(Context ctx) {
		return FMDatabase.getShowEndDate(ctx);
	}

	public static String getExhibitorSurveyId(Context ctx) {
		return recordString(ctx, "exhibitor_survey_id");
	}

	/** True once the server has linked this device to an exhibitor's staff account (staff/linkAccount). */
	public static boolean isExhibitorDevice(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record != null && record.optBoolean("exhibitor_device", false);
	}

	public static String getFMVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	//		----------------------------------
	//			Features
	//		----------------------------------

	private static JSONObject features(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record != null ? record.optJSONObject("features") : null;
	}

	public static boolean isFeatureEnabled(Context ctx, String feature, boolean defaultValue) {
		JSONObject features = features(ctx);
		if (features == null || !features.has(feature)) {
			return defaultValue;
		}
		// Examples: true, 2, "Yes" and " 1 " give true; false, 0, "no" and a JSON null (read as
		// "null") give false.
		Object value = features.opt(feature);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		String s = String.valueOf(value).trim();
		return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
	}

	public static int getFeatureIntNamed(Context ctx, String feature, int defaultValue) {
		JSONObject features = features(ctx);
		return features != null ? features.optInt(feature, defaultValue) : defaultValue;
	}

	/** The feature's number when it is above zero, else the default. */
	public static float positiveFloatNamed(Context ctx, String feature, float defaultValue) {
		JSONObject features = features(ctx);
		if (features == null) {
			return defaultValue;
		}
		// Numbers given as text such as "1.5" are parsed; 0, negatives and non-numbers give the
		// default.
		double value = features.optDouble(feature, Double.NaN);
		return (!Double.isNaN(value) && value > 0) ? (float) value : defaultValue;
	}

	private static SharedPreferences unlockPrefs(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "UnlockedFeatures", Context.MODE_PRIVATE);
	}

	/**
	 * A feature is locked when the show record lists it under "locks" and this device has not
	 * unlocked it with the show's code. Features the record does not list get the default.
	 */
	public static boolean isFeatureLocked(Context ctx, String feature, boolean defaultValue) {
		JSONObject record = getShowRecord(ctx);
		JSONObject locks = record != null ? record.optJSONObject("locks") : null;
		if (locks == null || !locks.has(feature)) {
			return defaultValue;
		}
		// Features the record lists are locked until an unlock marks them in UnlockedFeatures.
		return !unlockPrefs(ctx).getBoolean(feature, false);
	}

	/**
	 * Asks for the code of a locked feature and has the show's server check it. The server answers
	 * which features the code unlocks; they are remembered and handed to the delegate.
	 */
	public static void handleUnlock(final Activity activity, final String feature, final UnlockDelegate delegate) {
		JSONObject record = getShowRecord(activity);
		JSONObject locks = record != null ? record.optJSONObject("locks") : null;
		JSONObject lock = locks != null ? locks.optJSONObject(feature) : null;
		String message = (lock != null && lock.has("message")) ? lock.optString("message")
				: localizeString(activity, "unlockMessage", "Enter the code to unlock this content.");

		final EditText codeField = new EditText(activity);
		codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(activity)
				.setTitle(localizeString(activity, "Unlock"))
				.setMessage(message)
				.setView(codeField)
				.setPositiveButton(localizeString(activity, "Unlock"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String code = codeField.getText().toString();
						// The server check runs off the main thread; its outcome is posted back so
						// dialogs and the delegate run on it.
						new Thread(new Runnable() {
							public void run() {
								final String[] unlocked = requestUnlock(activity, feature, code);
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										// No failure dialog on a closing activity; the delegate is
										// told either way.
										if (unlocked == null && !activity.isFinishing()) {
											new AlertDialog.Builder(activity)
													.setTitle(localizeString(activity, "Unlock"))
													.setMessage(localizeString(activity, "unlockFailedMessage", "The code is not valid."))
													.setPositiveButton(localizeString(activity, "OK"), null)
													.show();
										}
										if (delegate != null) {
											delegate.unlockFinished(activity, unlocked != null, unlocked);
										}
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton(localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (delegate != null) {
							// Cancel reports failure with no feature ids.
							delegate.unlockFinished(activity, false, null);
						}
					}
				})
				.show();
	}

	private static String[] requestUnlock(Context ctx, String feature, String code) {
		try {
			JSONObject answer = new JSONObject(httpGet(showUrl(ctx) + "/unlock?feature=" + Uri.encode(feature)
					+ "&code=" + Uri.encode(code) + "&device_id=" + Uri.encode(getDeviceId(ctx))));
			JSONArray ids = answer.optJSONArray("unlocked");
			// success false or a missing "unlocked" list means failure; an empty list with success
			// is an empty, successful result.
			if (!answer.optBoolean("success", false) || ids == null) {
				return null;
			}
			String[] result = new String[ids.length()];
			SharedPreferences.Editor editor = unlockPrefs(ctx).edit();
			for (int i = 0; i < ids.length(); i++) {
				result[i] = ids.optString(i);
				// Every id the server answers is marked, which may include features other than the
				// one asked for.
				editor.putBoolean(result[i], true);
			}
			editor.commit();
			return result;
		} catch (Exception e) {
			Log.w(TAG, "Unlock failed", e);
			return null;
		}
	}

	//		----------------------------------
	//			Language and strings
	//		----------------------------------

	/** The language the show is shown in: the "language" preference, the device's if the show has it, else the show's own. */
	public static String getLanguage(Context ctx) {
		String chosen = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", null);
		// An empty preference counts as none.
		if (chosen != null && chosen.length() > 0) {
			return chosen;
		}
		JSONObject record = getShowRecord(ctx);
		String device = Locale.getDefault().getLanguage();
		if (record != null) {
			JSONArray languages = record.optJSONArray("languages");
			if (languages != null) {
				for (int i = 0; i < languages.length(); i++) {
					if (device.equals(languages.optString(i))) {
						return device;
					}
				}
			}
			// With a record, a device language the show lacks falls back to the show's "language",
			// then "en".
			return record.optString("language", "en");
		}
		return device;
	}

	public static String getLocale(Context ctx) {
		return getLanguage(ctx);
	}

	private static String lookupString(Context ctx, String key, String context) {
		JSONObject record = getShowRecord(ctx);
		JSONObject strings = record != null ? record.optJSONObject("strings") : null;
		if (strings == null || key == null) {
			return null;
		}
		JSONObject language = strings.optJSONObject(getLanguage(ctx));
		if (language == null) {
			// The show's base language covers a chosen language the strings do not have.
			language = strings.optJSONObject(record.optString("language", "en"));
		}
		if (language == null) {
			return null;
		}
		// A context-specific entry such as "Schedule::Title" wins over the plain key "Title".
		if (context != null && language.has(context + "::" + key)) {
			return language.optString(context + "::" + key);
		}
		return language.has(key) ? language.optString(key) : null;
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	/** The show's text for key (in the given context first), else the default; %%Word%% is put in the show's words. */
	public static String localizeString(Context ctx, String key, String defaultValue, String context) {
		String text = lookupString(ctx, key, context);
		if (text == null) {
			text = defaultValue;
		}
		return transmogrifyCaption(ctx, key, text, context);
	}

	/** Hands the localized text to the listener straight away. */
	public static void localizeStringSync(Context ctx, String key, String defaultValue, LocalizeStringListener listener) {
		listener.onStringLocalized(key, defaultValue, localizeString(ctx, key, defaultValue));
	}

	/** The show's text for key, else the app's string resource of that name, else the key. */
	public static String localizedStringResource(Context ctx, String key) {
		String text = lookupString(ctx, key, null);
		if (text != null) {
			return text;
		}
		int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
		if (id == 0) {
			// Tried again in R's package for builds whose application id differs from it.
			id = ctx.getResources().getIdentifier(key, "string", R.class.getPackage().getName());
		}
		return id != 0 ? ctx.getString(id) : key;
	}

	/** Replaces every %%Word%% in text with the show's word for it (record "terms"), or with Word. */
	public static String transmogrifyCaption(Context ctx, String key, String text, String context) {
		if (text == null || text.indexOf("%%") < 0) {
			return text;
		}
		JSONObject record = getShowRecord(ctx);
		JSONObject terms = record != null ? record.optJSONObject("terms") : null;
		Matcher m = TERM.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String word = m.group(1);
			// A word with no lower-case letters, digits alone included, is left as it is.
			if (word.equals(word.toUpperCase(Locale.US))) {
				// A token in capitals, such as %%DELETEREQUESTID%%, is its caller's to fill in.
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}
			// The show's own strings come before "terms"; a word found in neither is put in bare,
			// e.g. "%%Session%%" becomes "Session".
			String term = lookupString(ctx, word, context);
			if (term == null) {
				term = (terms != null && terms.has(word)) ? terms.optString(word) : word;
			}
			// quoteReplacement keeps a "$" or "\" in a term from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(term));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A custom HTML section of the show: its %%Word%% terms put in the show's words. */
	public static String localizeTemplate(Context ctx, String template, String context) {
		return transmogrifyCaption(ctx, null, template, context);
	}

	//		----------------------------------
	//			Theme
	//		----------------------------------

	private static JSONObject theme(Context ctx) {
		JSONObject record = getShowRecord(ctx);
		return record != null ? record.optJSONObject("theme") : null;
	}

	public static synchronized Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		if (themeVariables == null) {
			Map<String, ThemeVariable> variables = new HashMap<String, ThemeVariable>();
			JSONObject theme = theme(ctx);
			JSONObject values = theme != null ? theme.optJSONObject("variables") : null;
			if (values != null) {
				Iterator<String> names = values.keys();
				while (names.hasNext()) {
					String name = names.next();
					ThemeVariable variable = new ThemeVariable();
					variable.value = values.optString(name);
					variables.put(name, variable);
				}
			}
			// Not kept while there is no record, so the map built after the first sync is not an
			// empty one.
			if (getShowRecord(ctx) == null) {
				return variables;
			}
			themeVariables = variables;
		}
		return themeVariables;
	}

	public static ThemeVariable getThemeVariable(Context ctx, String name) {
		return getThemeVariables(ctx).get(name);
	}

	public static int getThemeColor(Context ctx, String name, String defaultColor, Map<String, ThemeVariable> variables) {
		if (variables == null) {
			variables = getThemeVariables(ctx);
		}
		ThemeVariable variable = variables.get(name);
		if (variable != null && variable.value != null) {
			try {
				return Color.parseColor(variable.value);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Not a colour: " + name + " = " + variable.value);
			}
		}
		// defaultColor must itself parse, or this throws IllegalArgumentException.
		return Color.parseColor(defaultColor);
	}

	/** The URL of the theme file a theme variable names, on the show's server; null when the theme has no such variable. */
	public static String getThemeResourceUrl(Context ctx, String variableName) {
		ThemeVariable variable = variableName != null ? getThemeVariable(ctx, variableName) : null;
		if (variable == null || variable.value == null || variable.value.length() == 0) {
			return null;
		}
		// Absolute http(s) values are used as they are; others name a file under
		// {server}/{abbreviation}/theme/, e.g. "logo.png".
		if (variable.value.startsWith("http://") || variable.value.startsWith("https://")) {
			return variable.value;
		}
		return showUrl(ctx) + "/theme/" + Uri.encode(variable.value);
	}

	private static JSONObject metrics(Context ctx, String kind, String name) {
		JSONObject theme = theme(ctx);
		JSONObject all = theme != null ? theme.optJSONObject(kind) : null;
		JSONObject metrics = null;
		if (all != null) {
			metrics = all.optJSONObject(name);
			if (metrics == null) {
				// A name the theme does not have takes the theme's "default" entry before the
				// built-in values.
				metrics = all.optJSONObject("default");
			}
		}
		if (metrics == null) {
			try {
				// Parsed anew on each call, so a caller changing it changes no other caller's
				// copy.
				metrics = new JSONObject(DEFAULT_METRICS);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return metrics;
	}

	/** The list look (table, row, cell, section-header ...) of theme "list-metrics"; built-in values when the theme has none. */
	public static JSONObject getListMetrics(Context ctx, String name) {
		return metrics(ctx, "list-metrics", name);
	}

	public static JSONObject getMenuMetrics(Context ctx, String name) {
		return metrics(ctx, "menu-metrics", name);
	}

	//		----------------------------------
	//			Server and identity
	//		----------------------------------

	/** The show's server without a trailing slash: the "serverUrl" preference in GlobalPrefs, else R.string.server_url. */
	public static String getServerUrl(Context ctx) {
		String url = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", Context.MODE_PRIVATE)
				.getString("serverUrl", null);
		if (url == null || url.length() == 0) {
			url = ctx.getString(R.string.server_url);
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public static String getServerAPIUrl(Context ctx) {
		return getServerUrl(ctx);
	}

	private static String showUrl(Context ctx) {
		String abbr = abbreviation(ctx);
		if (abbr == null || abbr.length() == 0) {
			// Before the first record, the built-in abbreviation names the show.
			abbr = ctx.getString(R.string.show_abbreviation);
		}
		return getServerUrl(ctx) + "/" + abbr;
	}

	public static String getDeviceId(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to the app's own installation id when the platform gives no ANDROID_ID.
		return (id != null && id.length() > 0) ? id : Installation.id(ctx);
	}

	/** The user's id on the show's server, given by it on the first upload of the user's information. */
	public static String getFmid(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", null);
	}

	/** The user's attendee id in the show's registration, when the server knows it. */
	public static String getMdsId(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("MDSID", null);
	}

	public static String getProfileQRCodeUrl(Context ctx) {
		String fmid = getFmid(ctx);
		if (fmid == null || fmid.length() == 0) {
			return null;
		}
		return showUrl(ctx) + "/attendees/" + Uri.encode(fmid) + "/qrcode.png";
	}

	//		----------------------------------
	//			Sync
	//		----------------------------------

	/**
	 * Fetches the show record and, when its version changed (or force is set, or no database is
	 * there yet), the show database, in the background. "sync_started" and "sync_complete" are
	 * broadcast around it; the delegate is called on the main thread when it is done.
	 */
	public static void sync(Context ctx, final Delegate delegate, final boolean force) {
		// The application context keeps the thread from holding on to an activity.
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				syncNow(app, force);
				if (delegate != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							delegate.syncDone();
						}
					});
				}
			}
		}, "ShowSync").start();
	}

	/**
	 * The sync on the calling thread; true when the record (and the database if needed) came.
	 * After a crash (State_Prefs "force_sync", set by FMApplication) the database is fetched anew.
	 */
	public static boolean syncNow(Context ctx, boolean force) {
		synchronized (syncLock) {
			// "sync_complete" is sent in the finally block, so listeners get it on failure too.
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("sync_started"));
			SharedPreferences state = ctx.getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
			// force_sync is left by a crash, or by a sync that failed after setting it below.
			force = force || state.getBoolean("force_sync", false);
			boolean done = false;
			try {
				int oldVersion = getCurrentShowVersion(ctx);
				String oldAbbreviation = abbreviation(ctx);
				JSONObject record = new JSONObject(httpGet(showUrl(ctx) + "/show.json?device_id="
						+ Uri.encode(getDeviceId(ctx)) + "&install_id=" + Uri.encode(Installation.id(ctx))));
				setShowRecord(ctx, record);
				storeUserAssets(ctx, record);
				storeLinkedStaff(ctx, record);

				File dbFile = ShowDatabase.getDatabasePath(ctx);
				// No earlier abbreviation, as on the first run, counts as another show.
				boolean sameShow = oldAbbreviation != null && oldAbbreviation.equals(abbreviation(ctx));
				if (force || !sameShow || record.optInt("version", 0) != oldVersion || !dbFile.exists()) {
					// Set before the download, so a crash or failure in it makes the next sync
					// fetch the database again.
					state.edit().putBoolean("force_sync", true).commit();
					dbFile.getParentFile().mkdirs();
					// Downloaded beside the database under another name, so the database in use
					// stays whole until the swap.
					File tmp = new File(dbFile.getParentFile(), dbFile.getName() + ".download");
					download(showUrl(ctx) + "/show.sqlite3", tmp);
					ShowDatabase.swapDatabase(ctx, tmp);
					ShowDatabase.loadDatabase(ctx, null, true);
				} else {
					ShowDatabase.loadDatabase(ctx, null, false);
				}
				// Reached only when the database is in place; any exception above leaves the flag
				// set.
				state.edit().remove("force_sync").commit();
				done = true;
			} catch (Exception e) {
				Log.w(TAG, "Sync failed", e);
			} finally {
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("sync_complete"));
			}
			return done;
		}
	}

	/**
	 * For a device linked to a registration (android/linkBadge), the record carries the user's
	 * assets ("user_assets": [{url, name}]) and the quick check-in image ("quick_checkin_image").
	 */
	private static void storeUserAssets(Context ctx, JSONObject record) throws JSONException {
		JSONArray assets = record.optJSONArray("user_assets");
		// A record without "user_assets" leaves the stored assets as they are; an empty list
		// clears them.
		if (assets != null) {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			db.beginTransaction();
			try {
				db.delete("userAssets", null, null);
				for (int i = 0; i < assets.length(); i++) {
					JSONObject asset = assets.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("url", asset.optString("url"));
					values.put("name", asset.optString("name"));
					db.insert("userAssets", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		String checkinImage = record.optString("quick_checkin_image", null);
		// An absent or empty image keeps the one stored before.
		if (checkinImage != null && checkinImage.length() > 0) {
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit()
					.putString("QuickCheckinImage", checkinImage).commit();
		}
	}

	/**
	 * For a device linked to a staff account (staff/linkAccount), the record carries the account
	 * ("linked_staff": {id, exhibitor}): its attendee id and its exhibitor.
	 */
	private static void storeLinkedStaff(Context ctx, JSONObject record) {
		JSONObject staff = record.optJSONObject("linked_staff");
		// Without "linked_staff" the stored link stays.
		if (staff != null) {
			ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit()
					.putString("linkedStaffId", staff.optString("id"))
					.putString("linkedStaffExhibitorId", staff.optString("exhibitor")).commit();
		}
	}

	/**
	 * Brings the rows of one show table up to date: the server answers the rows changed since
	 * the given version, they are written into the show database and the manifests table keeps
	 * the version reached.
	 */
	public static void entitySync(Context ctx, String tableName, int sinceVersion) {
		try {
			JSONObject answer = new JSONObject(httpGet(showUrl(ctx) + "/entities/" + Uri.encode(tableName)
					+ "?since=" + sinceVersion));
			JSONArray rows = answer.optJSONArray("rows");
			ShowDatabase db = FMDatabase.getDatabase(ctx);
			if (rows != null) {
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					StringBuilder columns = new StringBuilder();
					StringBuilder marks = new StringBuilder();
					Object[] args = new Object[row.length()];
					Iterator<String> keys = row.keys();
					int n = 0;
					while (keys.hasNext()) {
						String column = keys.next();
						if (n > 0) {
							columns.append(", ");
							marks.append(", ");
						}
						// Column and table names come from the answer; doubling quotes keeps each
						// one a single quoted identifier.
						columns.append('"').append(column.replace("\"", "\"\"")).append('"');
						marks.append('?');
						// Values are bound as text (numbers too); a JSON null binds SQL NULL.
						args[n++] = row.isNull(column) ? null : row.get(column).toString();
					}
					db.execSQL("INSERT OR REPLACE INTO \"" + tableName.replace("\"", "\"\"") + "\" (" + columns
							+ ") VALUES (" + marks + ")", args);
				}
			}
			// Delete then insert keeps one manifests row per table.
			db.execSQL("DELETE FROM manifests WHERE tableName = ?", new Object[]{tableName});
			// An answer without "version" keeps the version asked from.
			db.execSQL("INSERT INTO manifests (tableName, currentVersion) VALUES (?, ?)",
					new Object[]{tableName, answer.optInt("version", sinceVersion)});
		} catch (Exception e) {
			Log.w(TAG, "Sync of " + tableName + " failed", e);
		}
	}

	//		----------------------------------
	//			The user's information
	//		----------------------------------

	public static void userInfoUpdated(Context ctx) {
		userInfoUpdated(ctx, true, null);
	}

	/**
	 * Sends the user's information (and the profile picture at picturePath, if any) to the show's
	 * server, on a thread of its own when background is set.
	 */
	public static void userInfoUpdated(Context ctx, boolean background, final String picturePath) {
		final Context app = ctx.getApplicationContext();
		if (background) {
			new Thread(new Runnable() {
				public void run() {
					sendUserInformation(app, picturePath);
				}
			}).start();
		} else {
			sendUserInformation(app, picturePath);
		}
	}

	/** Sends the user's information on the calling thread (not the main thread). */
	public static void sendUserInformation(Context ctx) {
		sendUserInformation(ctx, null);
	}

	private static void sendUserInformation(Context ctx, String picturePath) {
		try {
			JSONObject body = new JSONObject();
			body.put("device_id", getDeviceId(ctx));
			body.put("install_id", Installation.id(ctx));
			body.put("fmid", getFmid(ctx));
			JSONObject profile = new JSONObject();
			// Every entry of FM_Profile is sent as it is stored.
			for (Map.Entry<String, ?> entry : ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getAll().entrySet()) {
				profile.put(entry.getKey(), entry.getValue());
			}
			body.put("profile", profile);
			if (picturePath != null) {
				String path = picturePath.startsWith("file://") ? Uri.parse(picturePath).getPath() : picturePath;
				File picture = new File(path);
				if (picture.exists()) {
					// NO_WRAP gives one line of Base64 for the JSON string.
					body.put("picture", Base64.encodeToString(readAll(new FileInputStream(picture)), Base64.NO_WRAP));
				}
			}
			JSONObject answer = new JSONObject(httpPost(showUrl(ctx) + "/android/userInfo", body.toString()));
			SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
			// Ids are replaced only when the answer carries them.
			if (answer.has("fmid")) {
				editor.putString("FMID", answer.getString("fmid"));
			}
			if (answer.has("attendee_id")) {
				editor.putString("MDSID", answer.getString("attendee_id"));
			}
			editor.commit();
			if (answer.has("delete_request_id")) {
				ctx.getSharedPreferences("PermLockPrefs", Context.MODE_PRIVATE).edit()
						.putString("deleteRequestId", answer.getString("delete_request_id")).commit();
			}
			// The profile QR code shows what was just sent: fetch it anew.
			ImageCaching.cacheURL(ctx, getProfileQRCodeUrl(ctx), null);
		} catch (Exception e) {
			Log.w(TAG, "Sending the user's information failed", e);
		}
	}

	/** Removes the user's profile picture from the show's server, in the background. */
	public static void deleteProfilePicture(Context ctx) {
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("device_id", getDeviceId(app));
					body.put("fmid", getFmid(app));
					httpPost(showUrl(app) + "/android/deleteProfilePicture", body.toString());
				} catch (Exception e) {
					Log.w(TAG, "Deleting the profile picture failed", e);
				}
			}
		}).start();
	}

	//		----------------------------------
	//			Friends and meetings
	//		----------------------------------

	/**
	 * Replaces the friends, friendScheduleItems (the "scheduleItems" of a friend who shares their
	 * schedule) and friendRequests rows of the user database with the server's list, on the
	 * calling thread.
	 */
	public static void updateFriends(Context ctx) {
		String fmid = getFmid(ctx);
		if (fmid == null) {
			return;
		}
		try {
			JSONObject answer = new JSONObject(httpGet(showUrl(ctx) + "/friends/list?myid=" + Uri.encode(fmid)
					+ "&device_id=" + Uri.encode(getDeviceId(ctx))));
			JSONArray friends = answer.optJSONArray("friends");
			JSONArray requests = answer.optJSONArray("requests");
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			db.beginTransaction();
			// All three tables are replaced in one transaction; a missing "friends" or "requests"
			// array empties that table.
			try {
				db.delete("friends", null, null);
				db.delete("friendScheduleItems", null, null);
				for (int i = 0; friends != null && i < friends.length(); i++) {
					JSONObject f = friends.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("serverId", f.optString("serverId"));
					values.put("firstName", f.optString("firstName"));
					values.put("lastName", f.optString("lastName"));
					values.put("status", f.optString("status", null));
					values.put("profileThumbUrl", f.optString("profileThumbUrl", null));
					values.put("shareSchedule", f.optBoolean("shareSchedule", false) ? 1 : 0);
					values.put("encryptedAsJson", f.optString("encryptedAsJson", null));
					db.insert("friends", null, values);
					JSONArray items = f.optJSONArray("scheduleItems");
					for (int j = 0; items != null && j < items.length(); j++) {
						JSONObject item = items.getJSONObject(j);
						ContentValues row = new ContentValues();
						// Schedule items point to their friend by the friend's serverId.
						row.put("friendId", f.optString("serverId"));
						row.put("scheduleServerId", item.optString("scheduleServerId", null));
						row.put("name", item.optString("name"));
						row.put("date", item.optLong("date"));
						row.put("duration", item.optDouble("duration", 0));
						row.put("notes", item.optString("notes", null));
						row.put("location", item.optString("location", null));
						row.put("exhibitorId", item.optString("exhibitorId", null));
						db.insert("friendScheduleItems", null, row);
					}
				}
				db.delete("friendRequests", null, null);
				for (int i = 0; requests != null && i < requests.length(); i++) {
					JSONObject r = requests.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("key", r.optString("key"));
					values.put("attendeeId", r.optString("attendeeId"));
					values.put("firstName", r.optString("firstName"));
					values.put("lastName", r.optString("lastName"));
					values.put("profileThumbUrl", r.optString("profileThumbUrl", null));
					// Requests come back un-ignored each time the list is replaced.
					values.put("ignored", 0);
					db.insert("friendRequests", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Log.w(TAG, "Updating friends failed", e);
		}
	}

	/** Updates the friends on the calling thread, then tells the listener. */
	public static void updateFriendsSync(Context ctx, UpdateFriendsCompleted listener) {
		updateFriends(ctx);
		if (listener != null) {
			listener.onUpdateFriendsCompleted();
		}
	}

	private static File meetingFile(Context ctx, String exhibitorId) {
		// Characters outside A-Z, a-z, 0-9, "_" and "-" become "_", so the id cannot leave the
		// files directory; "a/b" gives meetings_a_b.json.
		return new File(ShellUtils.getFilesDir(ctx), "meetings_" + exhibitorId.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
	}

	/** Fetches the exhibitor's staff and their meeting slots, on the calling thread, and keeps them. */
	public static void downloadMeetingJSON(Context ctx, String exhibitorId) {
		try {
			String json = httpGet(showUrl(ctx) + "/exhibitors/" + Uri.encode(exhibitorId) + "/meetings.json");
			// Parsed only as a check: an answer that is not a JSON array throws before the kept
			// file is overwritten.
			new JSONArray(json);
			FileOutputStream out = new FileOutputStream(meetingFile(ctx, exhibitorId));
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Meetings of exhibitor " + exhibitorId + " not fetched", e);
		}
	}

	/** The staff of the exhibitor with their "meeting_slots" as last fetched; null before any fetch. */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorId) {
		File f = meetingFile(ctx, exhibitorId);
		if (!f.exists()) {
			return null;
		}
		try {
			return new JSONArray(new String(readAll(new FileInputStream(f)), "UTF-8"));
		} catch (Exception e) {
			Log.w(TAG, "Unreadable meetings of exhibitor " + exhibitorId, e);
			return null;
		}
	}

	//		----------------------------------
	//			HTTP
	//		----------------------------------

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end; the buffer is never empty, so 0 does not occur.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect, 60 s between reads.
		con.setConnectTimeout(10000);
		con.setReadTimeout(60000);
		return con;
	}

	private static String answer(HttpURLConnection con) throws IOException {
		int code = con.getResponseCode();
		// Any answer other than 200 throws an IOException.
		if (code != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + code + " from " + con.getURL());
		}
		return new String(readAll(con.getInputStream()), "UTF-8");
	}

	public static String httpGet(String url) throws IOException {
		return answer(open(url));
	}

	static String httpPost(String url, String json) throws IOException {
		HttpURLConnection con = open(url);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		try {
			out.write(json.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return answer(con);
	}

	static void download(String url, File target) throws IOException {
		HttpURLConnection con = open(url);
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
		}
		InputStream in = con.getInputStream();
		FileOutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			// The body goes straight to the file, never whole into memory.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
