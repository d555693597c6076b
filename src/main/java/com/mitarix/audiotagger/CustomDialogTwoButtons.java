/*
 * Modal confirm dialog with a title, a message, and OK and Cancel buttons. show() stores the
 * details and a Handler, shows the dialog, and then widens the window from the screen size.
 * onCreate fills the layout from the stored fields, and each button calls its Handler method and
 * then dismisses. Back presses and outside touches do nothing, so only the two buttons close it.
 */
package com.mitarix.audiotagger;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitarix.audiotagger.util.UtilBasic;

public class CustomDialogTwoButtons extends AlertDialog implements View.OnClickListener {

	public abstract static class Handler {
		public abstract void onOK();

		/**
		 * A no-op by default, so callers only need to override onOK.
		 */
		public void onCancel() {
		}
	}

	public CustomDialogTwoButtons(Context context) {
		super(context, R.style.customAlertDialog);
	}

	private String message;
	private Spanned spannedmessage;
	private String title;
	private String yes;
	private String cancel;
	private Handler handler;
	
	//Custom dialog
	public static void show(Context context, 
			String message, String title, String yes, String cancel,
			Handler handler) {
		CustomDialogTwoButtons dlg = new CustomDialogTwoButtons(context);
		dlg.setDetails(message, title, yes, cancel);
		dlg.setHandler(handler);
		dlg.setCancelable(false);
		dlg.show();

		Rect rect = UtilBasic.getScreenResolution(context);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(dlg.getWindow().getAttributes());
		// Leaves 120 pixels of margin in total; on a 1080-pixel-wide screen the dialog becomes 960
		// wide. Copying the current attributes first keeps every other window setting.
		params.width = rect.width() - 120;
		dlg.getWindow().setAttributes(params);
	}
	

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(getLayout());

		setTitle(title);
		setCtrlText(R.id.title, title);
		// A message given through the Spanned overload wins whenever one is set, even if the
		// String overload was also called.
		setCtrlText(R.id.message, spannedmessage != null ? spannedmessage : message);
		setCtrlText(R.id.ok, yes);
		setCtrlText(R.id.cancel, cancel);

		setCanceledOnTouchOutside(false);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

	}

	/**
	 * Subclasses may return another layout, but it must contain ok and cancel views, because their
	 * listeners are attached without a null check.
	 */
	protected int getLayout() {
		return R.layout.dialog_alert_two_buttons;
	}

	private void setCtrlText(int controlId, CharSequence text) {
		TextView btn = (TextView)findViewById(controlId);
		if (btn != null) {
			btn.setText(text);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setDetails(String message, String title, String yes, String cancel) {
		this.message = message;
		this.title = title;
		this.yes = yes;
		this.cancel = cancel;
	}
	public void setDetails(Spanned message, String title, String yes, String cancel) {

		this.spannedmessage = message;
		this.title = title;
		this.yes = yes;
		this.cancel = cancel;
	}

	public void onClick(View v) {
		if (R.id.ok == v.getId()) {
			handler.onOK();
			dismiss();
		} else if (R.id.cancel == v.getId()) {
			handler.onCancel();
			dismiss();
		}
	}
	@Override
	public void onBackPressed() {
		//Do Nothing
	}
}
