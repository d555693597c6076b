package com.mitarix.audiotagger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mitarix.audiotagger.util.UtilBasic;

/**
 * Two-button modal dialog, like CustomDialogTwoButtons, that also asks how duplicates are matched:
 * 1 by file name, 2 by artist and title. Either button stores the choice as "pref_radioDups",
 * which ListTrackActivity reads for its duplicate search, before the handler runs.
 */
public class SearchForDupsDialog extends AlertDialog implements View.OnClickListener {

	public abstract static class Handler {
		public abstract void onOK();

		public void onCancel() {
		}
	}

	public SearchForDupsDialog(Context context) {
		super(context, R.style.customAlertDialog);
	}

	private String message;
	private String title;
	private String yes;
	private String cancel;
	private Handler handler;

	public static void show(Context context,
			String message, String title, String yes, String cancel,
			Handler handler) {
		SearchForDupsDialog dlg = new SearchForDupsDialog(context);
		dlg.message = message;
		dlg.title = title;
		dlg.yes = yes;
		dlg.cancel = cancel;
		dlg.handler = handler;
		dlg.setCancelable(false);
		dlg.show();

		Rect rect = UtilBasic.getScreenResolution(context);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dlg.getWindow().getAttributes());
		params.width = (int)(rect.width() - 120);
		dlg.getWindow().setAttributes(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_search_dups);

		setTitle(title);
		setCtrlText(R.id.title, title);
		setCtrlText(R.id.message, message);
		setCtrlText(R.id.ok, yes);
		setCtrlText(R.id.cancel, cancel);

		int option = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("pref_radioDups", 1);
		((RadioButton) findViewById(option == 2 ? R.id.radio_dups_tags : R.id.radio_dups_filename)).setChecked(true);

		setCanceledOnTouchOutside(false);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	private void setCtrlText(int controlId, String text) {
		TextView btn = (TextView)findViewById(controlId);
		if (btn != null) {
			btn.setText(text);
		}
	}

	public void onClick(View v) {
		RadioGroup radioDups = (RadioGroup) findViewById(R.id.radio_dups);
		int option = radioDups.getCheckedRadioButtonId() == R.id.radio_dups_tags ? 2 : 1;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt("pref_radioDups", option).apply();

		if (R.id.ok == v.getId()) {
			handler.onOK();
			dismiss();
		} else if (R.id.cancel == v.getId()) {
			handler.onCancel();
			dismiss();
		}
	}

	/**
	 * Back is ignored, so one of the two buttons must be pressed.
	 */
	@Override
	public void onBackPressed() {
		//Do Nothing
	}
}
