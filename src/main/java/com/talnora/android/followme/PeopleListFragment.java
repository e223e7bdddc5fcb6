/*
 * Lists people from the core database, with each row showing a name and a caption built from title
 * and company. onActivityCreated reads the optional group, sets the title and starts
 * LoadPeopleTask. The task runs the query off the main thread, then on the main thread binds
 * PeopleAdapter and makes this fragment the click listener. Tapping a row opens
 * PersonDetailFragment with that person's serverId.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Person;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The show's people (those not hidden), by name; with a "groupName" argument only the members of
 * that group. A person opens PersonDetailFragment.
 */
public class PeopleListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "PeopleListFragment";
	private static final String CAPTION_CONTEXT = "People";

	/**
	 * Null means every person; otherwise only members of this group, whose name also becomes the
	 * title.
	 */
	String groupName;

	public PeopleListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_people_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Attendee List");
		Bundle args = getArguments();
		if (args != null) {
			groupName = args.getString("groupName");
		}
		setActionBarTitle(groupName != null ? groupName : SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT));
		new LoadPeopleTask().execute();
	}

	private class LoadPeopleTask extends AsyncTask<Void, Void, List<Person>> {

		@Override
		protected List<Person> doInBackground(Void... params) {
			// DISTINCT lists a person once even when the join matches several personGroups rows
			// for them.
			String sql = "SELECT DISTINCT persons.* FROM persons ";
			List<String> args = new ArrayList<String>();
			if (groupName != null) {
				// The join is added only for a group, whose name is bound as a parameter rather
				// than put into the SQL text.
				sql += "INNER JOIN personGroups ON personGroups.personId = persons.serverId AND personGroups.groupName = ? ";
				args.add(groupName);
			}
			// Names must be non-empty; upper() makes the sort ignore case for ASCII letters.
			sql += "WHERE persons.isHidden <> 1 AND length(persons.name) > 0 ORDER BY upper(persons.name)";
			try {
				return CoreAppsDatabase.getInstance(activity).rawQuery(Person.class, sql, args.toArray(new String[args.size()]));
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
				return new ArrayList<Person>();
			}
		}

		@Override
		protected void onPostExecute(List<Person> people) {
			// With no parentView there is no view to fill, so the results are dropped.
			if (parentView == null) return;

			ListView list = (ListView) parentView.findViewById(android.R.id.list);
			TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "No %%Persons%%", "No %%Persons%%", CAPTION_CONTEXT));
			list.setEmptyView(empty);
			list.setAdapter(new PeopleAdapter(people));
			list.setOnItemClickListener(PeopleListFragment.this);
		}
	}

	private class PeopleAdapter extends BaseAdapter {
		List<Person> people;

		PeopleAdapter(List<Person> people) {
			this.people = people;
		}

		@Override
		public int getCount() {
			return people.size();
		}

		@Override
		public Object getItem(int position) {
			return people.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is the id; onItemClick reads the Person itself rather than this id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Title, caption and location visibility are all set on every call, because a recycled
			// row still holds the previous person's content.
			View row = convertView != null ? convertView : ListUtils.getListLayout(activity);
			Person person = people.get(position);
			((TextView) row.findViewById(R.id.list_complex_title)).setText(person.name);

			// For example, title "Chair " and company "North Lab" give "Chair, North Lab"; either
			// one alone has no comma, and with neither the caption is hidden.
			StringBuilder caption = new StringBuilder();
			if (person.title != null && person.title.trim().length() > 0) {
				caption.append(person.title.trim());
			}
			if (person.companyName != null && person.companyName.trim().length() > 0) {
				if (caption.length() > 0) {
					caption.append(", ");
				}
				caption.append(person.companyName.trim());
			}
			TextView captionView = (TextView) row.findViewById(R.id.list_complex_caption);
			captionView.setText(caption);
			captionView.setVisibility(caption.length() > 0 ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.list_complex_location).setVisibility(View.GONE);
			return row;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Person person = (Person) parent.getItemAtPosition(position);
		PersonDetailFragment fragment = new PersonDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", person.serverId);
		fragment.setArguments(args);
		addFragment(fragment);
	}
}
