package com.rentaren.beacon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Modal "loading" dialog (a spinner and a loading text) shown while a web request runs. Showing it
 * twice or dismissing it when it is not shown does nothing.
 */
public class CostomProgressDialog extends Dialog {

	private Context mContext;

	public CostomProgressDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Only the back key can cancel it; a tap outside the spinner leaves it up.
		setCanceledOnTouchOutside(false);
	}

	public void showProgressDialog() {
		// A finishing activity has no window to attach the dialog to.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		if (!isShowing()) {
			try {
				// show() can still throw when the window has gone; the failure is logged and the
				// dialog stays hidden.
				show();
			} catch (Exception e) {
				BeaconLog.e(Utils.TAG, "progress dialog: " + e.toString());
			}
		}
	}

	public void dismissProgressDialog() {
		if (isShowing()) {
			try {
				dismiss();
			} catch (Exception e) {
				BeaconLog.e(Utils.TAG, "progress dialog: " + e.toString());
			}
		}
	}
}
