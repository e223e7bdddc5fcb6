/*
 * Lets the user type a message to one friend and posts it to the show's server from a background
 * task. The result either shows a success toast and closes the screen, or shows an error toast.
 * The friend id is read once in onActivityCreated and shared with the task through friendId. The
 * navigation bar chosen there later decides how the screen closes.
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONObject;

/**
 * Writes a message to a friend (argument "id": the friend's server id) and sends it through the
 * show's server (friends/message). Opened in the menu pane ("inSidebar" true) it has the menu's
 * navigation bar; the screen closes once the message is sent.
 */
public class SendMessageFragment extends TimedFragment {
	public static final String TAG = "SendMessageFragment";

	private String friendId;
	private MessageCenterNav messageCenterNav;

	public SendMessageFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_send_message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Send Message");
		Bundle args = getArguments();
		friendId = args.getString("id");
		setTimedId(friendId);

		String title = SyncEngine.localizeString(activity, "Send Message", "Send Message", "Friends");
		// In the menu pane the fragment draws its own navigation bar instead of the activity's
		// action bar. Otherwise messageCenterNav stays null, and onPostExecute uses that to choose
		// how to close.
		if (args.getBoolean("inSidebar", false)) {
			useActionBar = false;
			messageCenterNav = new MessageCenterNav(this, findViewById(R.id.message_center_navbar), title, false);
		} else {
			setActionBarTitle(title);
		}

		final EditText text = (EditText) findViewById(R.id.send_message_text);
		text.setHint(SyncEngine.localizeString(activity, "Message", "Message", "Friends"));
		Button send = (Button) findViewById(R.id.send_message_button);
		send.setText(SyncEngine.localizeString(activity, "Send", "Send", "Friends"));
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input trims to empty, so no request is made for a blank message.
				String message = text.getText().toString().trim();
				if (message.length() > 0) {
					new SendTask(message).execute();
				}
			}
		});
	}

	private class SendTask extends AsyncTask<Void, Void, Boolean> {
		private final String message;

		SendTask(String message) {
			this.message = message;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Both ids are URI-encoded so characters such as & or = in them cannot split the
				// query string; the message itself travels in the JSON body as {"message": ...}.
				String answer = SyncEngine.httpPost(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity)
						+ "/friends/message?myid=" + Uri.encode(SyncEngine.getFmid(activity)) + "&theirid=" + Uri.encode(friendId),
						new JSONObject().put("message", message).toString());
				// Success needs an explicit "error": false in the reply. A missing key defaults to
				// true and counts as failure, as does any exception, including a reply that is not
				// JSON.
				return !new JSONObject(answer).optBoolean("error", true);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// The task can finish after the fragment has left its activity, and then there is
			// nothing to show or close.
			if (activity == null) {
				return;
			}
			if (sent) {
				UserDatabase.logAction(activity, "Sent Message to Friend", friendId);
				Toast.makeText(activity, SyncEngine.localizeString(activity, "Message Sent", "Message Sent", "Friends"), Toast.LENGTH_SHORT).show();
				if (messageCenterNav != null) {
					messageCenterNav.back();
				} else {
					popLastFragment();
				}
			} else {
				// The typed text is left in place, so the user can press Send again.
				Toast.makeText(activity, SyncEngine.localizeString(activity, "serverCommunicationError", "Error communicating with server, please try again", "Friends"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
