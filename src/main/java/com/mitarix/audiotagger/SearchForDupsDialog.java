/*
 * Builds the duplicate-search confirmation dialog. show sets its texts and handler, makes it
 * non-cancelable and sizes it to the screen. onCreate preselects a radio button from the stored
 * choice, and onClick saves the current choice before passing the click on to
 * CustomDialogTwoButtons.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mitarix.audiotagger.util.UtilBasic;

/**
 * CustomDialogTwoButtons in its own layout, which also asks how duplicates are matched:
 * 1 by file name, 2 by artist and title. Either button stores the choice as "pref_radioDups",
 * which ListTrackActivity reads for its duplicate search, before the handler runs.
 */
public class SearchForDupsDialog extends CustomDialogTwoButtons {

	public SearchForDupsDialog(Context context) {
		super(context);
	}

	public static void show(Context context,
			String message, String title, String yes, String cancel,
			Handler handler) {
		SearchForDupsDialog dlg = new SearchForDupsDialog(context);
		dlg.setDetails(message, title, yes, cancel);
		dlg.setHandler(handler);
		// Back and outside taps cannot close it, so it only closes through a button, which stores
		// the choice first.
		dlg.setCancelable(false);
		dlg.show();

		Rect rect = UtilBasic.getScreenResolution(context);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dlg.getWindow().getAttributes());
		// The width is set after show, once the window exists: the screen width minus 120 pixels,
		// e.g. 1080 gives 960.
		params.width = rect.width() - 120;
		dlg.getWindow().setAttributes(params);
	}

	@Override
	protected int getLayout() {
		return R.layout.dialog_search_dups;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any stored value other than 2, including the default 1 used when no choice is stored,
		// selects the file-name button.
		int option = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("pref_radioDups", 1);
		((RadioButton) findViewById(option == 2 ? R.id.radio_dups_tags : R.id.radio_dups_filename)).setChecked(true);
	}

	@Override
	public void onClick(View v) {
		RadioGroup radioDups = (RadioGroup) findViewById(R.id.radio_dups);
		int option = radioDups.getCheckedRadioButtonId() == R.id.radio_dups_tags ? 2 : 1;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt("pref_radioDups", option).apply();

		super.onClick(v);
	}
}
