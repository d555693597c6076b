/*
 * Shows a modal message with one button. The static show() stores the strings and a Handler before
 * calling show(), because onCreate copies the strings into the layout during that first show();
 * only after that is the window sized. Pressing the button runs Handler.onOK() and then dismisses.
 * Back presses, outside touches and cancel are all turned off, so that button is the only way to
 * close it.
 */
package com.mitarix.audiotagger;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomDialogOneButton extends AlertDialog implements View.OnClickListener {
	Rect dialogRect = new Rect();


	public abstract static class Handler {
		public abstract void onOK();
	}

	public CustomDialogOneButton(Context context) {
		super(context, R.style.customAlertDialog);

		getWindow().getDecorView().getGlobalVisibleRect(dialogRect);
	}

	private String message;
	private String ok;
	private Handler handler;
	
	//Custom dialog
	public static void show(Context context, String message, String ok, Handler handler) {
		CustomDialogOneButton dlg = new CustomDialogOneButton(context);
		dlg.setDetails(message, ok);
		dlg.setHandler(handler);
		dlg.setCancelable(false);
		dlg.show();
		// Runs after show() so the size applies to the created window; 800 by 560 are pixels, not
		// dp.
		dlg.getWindow().setLayout(800, 560);

	}
	
	private static void setDimensions(View view, int w, int h) {
	    ViewGroup.LayoutParams params = view.getLayoutParams();
	    params.width = w;
	    params.height = h;
	    view.setLayoutParams(params);
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_alert_one_button);


		setCtrlText(R.id.message, message);
		setCtrlText(R.id.ok, ok);


		setCanceledOnTouchOutside(false);
		findViewById(R.id.ok).setOnClickListener(this);
	}

	private void setCtrlText(int controlId, String text) {
		TextView btn = (TextView)findViewById(controlId);
		if (btn != null) {
			btn.setText(text);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setDetails(String message, String yes) {
		this.message = message;
		this.ok = yes;
	}

	public void onClick(View v) {
		if (R.id.ok == v.getId()) {
			// handler is called without a null check, so setHandler must receive a Handler before
			// the button can be pressed.
			handler.onOK();
			dismiss();
		} 
	}
	
	@Override
	public void onBackPressed() {
		
	}
}
