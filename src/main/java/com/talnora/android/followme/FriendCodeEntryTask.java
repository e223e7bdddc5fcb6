package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Sends a friend code that another user got from the show's server (android/newFriendToken) and
 * told this user; the server makes the two friends. The callback gets the server's message.
 */
public class FriendCodeEntryTask extends AsyncTask<Void, Void, Void> {

	public interface FriendCodeEntryCallback {
		/** jsonResult: the server answered with JSON (false when it could not be reached). */
		void onCodeSubmitComplete(boolean success, String output, boolean jsonResult);
	}

	private final Context ctx;
	private final String code;
	private final FriendCodeEntryCallback callback;
	private final String captionContext;

	private boolean success;
	private String output;
	private boolean jsonResult;

	public FriendCodeEntryTask(Context ctx, String code, FriendCodeEntryCallback callback, String captionContext) {
		this.ctx = ctx;
		this.code = code;
		this.callback = callback;
		this.captionContext = captionContext;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The code is shown as "123-456"; the dash and spaces are not part of it.
		String entered = code.replace("-", "").replace(" ", "");
		try {
			String answer = SyncEngine.httpGet(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx)
					+ "/android/friendCode?device_id=" + Uri.encode(SyncEngine.getDeviceId(ctx))
					+ "&install_id=" + Uri.encode(Installation.id(ctx)) + "&fmid=" + Uri.encode(SyncEngine.getFmid(ctx))
					+ "&code=" + Uri.encode(entered));
			JSONObject result = new JSONObject(answer);
			jsonResult = true;
			success = !result.optBoolean("error", true);
			output = result.optString("message", "");
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			output = SyncEngine.localizeString(ctx, "serverCommunicationError", "Error communicating with server, please try again", captionContext);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onCodeSubmitComplete(success, output, jsonResult);
	}
}
