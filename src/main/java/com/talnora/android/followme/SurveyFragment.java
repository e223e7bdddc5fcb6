/*
 * Builds a form of questions from the surveys named in the arguments, looked up in the show
 * record, and stores the answers on submit. onActivityCreated collects the survey ids and otherId,
 * and buildForm then adds a label and a text field for each question. The answers and questionIds
 * lists are kept in step, so entry i of each belongs to the same question. submit puts all answers
 * into one JSON object and saves it under each survey, records each survey as answered, logs the
 * action, broadcasts "surveyCompleted" and closes the screen.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.aas_meetings.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey of the show (show record "surveys": [{"serverId", "title", "live", "questions":
 * [{"id", "text"}]}]) about an item (argument "otherId": a session, an exhibitor). The
 * arguments name the surveys ("surveys", or a hunt's "huntSurvey"); their questions show one
 * under the other. Submitting stores the answers (preferences "SurveyResponses") and the fact
 * that the survey was answered (user table survey_responses), and tells the screens.
 */
public class SurveyFragment extends TimedFragment {

	public static final String TAG = "SurveyFragment";

	/**
	 * Kept in step with questionIds: the same index means the same question.
	 */
	private final List<EditText> answers = new ArrayList<EditText>();
	private final List<String> questionIds = new ArrayList<String>();
	private final List<String> surveyIds = new ArrayList<String>();
	private String otherId;

	public SurveyFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Returns null when the show record, its survey list or the id is missing, or when no entry
	 * has that serverId; the first match is used.
	 */
	private static JSONObject findSurvey(Context ctx, String surveyId) {
		JSONObject record = SyncEngine.getShowRecord(ctx);
		JSONArray surveys = record != null ? record.optJSONArray("surveys") : null;
		if (surveys == null || surveyId == null) {
			return null;
		}
		for (int i = 0; i < surveys.length(); i++) {
			JSONObject survey = surveys.optJSONObject(i);
			if (survey != null && surveyId.equals(survey.optString("serverId"))) {
				return survey;
			}
		}
		return null;
	}

	/** Whether the show has the survey and it takes answers. */
	public static boolean isLiveSurvey(Context ctx, String surveyId) {
		JSONObject survey = findSurvey(ctx, surveyId);
		// A survey without a "live" flag counts as live.
		return survey != null && survey.optBoolean("live", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_survey);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An empty bundle stands in for missing arguments, so the lookups below give null instead
		// of failing.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		otherId = args.getString("otherId");
		// Cleared so that a second run does not add the ids twice.
		surveyIds.clear();
		// A missing or non-list "surveys" is ignored; a hunt survey is added after the listed
		// ones.
		if (args.getSerializable("surveys") instanceof List) {
			surveyIds.addAll((List<String>) args.getSerializable("surveys"));
		}
		if (args.getString("huntSurvey") != null) {
			surveyIds.add(args.getString("huntSurvey"));
		}
		setTimedId(otherId);
		setTimedAction("Survey");
		buildForm();
	}

	private void buildForm() {
		LinearLayout form = (LinearLayout) findViewById(R.id.survey_questions);
		// Views and both lists are cleared together so the lists stay matched to the fields on
		// screen.
		form.removeAllViews();
		answers.clear();
		questionIds.clear();
		int margin = Graphics.dpToPx(activity, 8);
		String title = null;
		for (String surveyId : surveyIds) {
			JSONObject survey = findSurvey(activity, surveyId);
			// Unknown and non-live surveys add no questions.
			if (survey == null || !survey.optBoolean("live", true)) {
				continue;
			}
			// The first live survey gives the title, or "Survey" if it has none.
			if (title == null) {
				title = survey.optString("title", "Survey");
			}
			JSONArray questions = survey.optJSONArray("questions");
			for (int i = 0; questions != null && i < questions.length(); i++) {
				JSONObject question = questions.optJSONObject(i);
				// Null entries are skipped, but they still use up an index, which matters for the
				// fallback id below.
				if (question == null) {
					continue;
				}
				TextView label = new TextView(activity);
				label.setText(SyncEngine.localizeString(activity, question.optString("text")));
				label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				label.setTextColor(0xFF000000);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.topMargin = margin;
				form.addView(label, params);

				EditText answer = new EditText(activity);
				form.addView(answer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				answers.add(answer);
				// The key is the survey id, a slash, and the question id; a question without an id
				// uses its position, so the third question of survey s1 becomes "s1/2".
				questionIds.add(surveyId + "/" + question.optString("id", Integer.toString(i)));
			}
		}
		setActionBarTitle(SyncEngine.localizeString(activity, title != null ? title : "Survey"));

		Button submit = (Button) findViewById(R.id.survey_submit);
		submit.setText(SyncEngine.localizeString(activity, "Submit"));
		// With no questions there is nothing to submit.
		submit.setEnabled(!answers.isEmpty());
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		JSONObject response = new JSONObject();
		try {
			for (int i = 0; i < answers.size(); i++) {
				// Empty fields are stored as empty strings.
				response.put(questionIds.get(i), answers.get(i).getText().toString());
			}
		} catch (JSONException e) {
			// Errors are reported silently, and the answers put before the error are kept.
			FMApplication.handleSilentException(e);
		}
		// Every survey stores the same JSON under "surveyId|otherId", which replaces any earlier
		// answer for that pair, and gets one more survey_responses row on each submit.
		for (String surveyId : surveyIds) {
			ShellUtils.getSharedPreferences(activity, "SurveyResponses", Context.MODE_PRIVATE).edit()
					.putString(surveyId + "|" + otherId, response.toString()).apply();
			ContentValues values = new ContentValues();
			values.put("otherId", otherId);
			values.put("subOtherId", surveyId);
			UserDatabase.getDatabase(activity).insert("survey_responses", null, values);
		}
		UserDatabase.logAction(activity, "Survey Submitted", otherId);
		// The "eventId" extra carries otherId whatever kind of item it is.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("surveyCompleted").putExtra("eventId", otherId));
		hideKeyboard();
		popLastFragment();
	}
}
