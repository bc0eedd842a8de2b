/*
 * show returns true at once when acceptance is stored; otherwise it opens a dialog that cannot be
 * cancelled and returns false.
 */
package com.melnetia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * The licence agreement, shown until it is accepted. Accepting is kept in the settings
 * "WDPRemote"; refusing closes the activity.
 */
public class Eula {
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public static boolean show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences("WDPRemote", Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
			return true;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes the flag synchronously, so the next call of show returns
						// true; the current caller is not told.
						preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
		// This returns false while the dialog is still open and before the user has chosen.
		return false;
	}
}
