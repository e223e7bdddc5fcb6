package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talnora.android.followme.SyncEngine;

import java.util.List;

/**
 * Small dialogs shared by screens.
 */
public class Ui {

	/** A menu of what can be done with a handout: choosing titles[i] runs actions[i]. */
	public static void showHandoutMenu(Activity activity, final List<String> titles,
									   final List<DialogInterface.OnClickListener> actions) {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "What would you like to do with this handout?"))
				.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The menu is dismissed before the action runs.
						dialog.dismiss();
						actions.get(which).onClick(dialog, which);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
				.create().show();
	}
}
