/*
 * Shows a message passed in the "text" extra. When the user taps to see it, onSee opens
 * SignInFirstActivity for type 1 or BuyCommentActivity for type 2, forwarding all incoming extras,
 * and then closes itself.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CommentAlertDialog extends BaseActivity {
	private TextView tv;
	private int commentType;
	private Bundle bundle;
	Intent i;
	/**
	 * True from onCreate until onSee or onDestroy, and shared by every instance.
	 */
	public static boolean isOpenDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_view);

		tv = (TextView) findViewById(R.id.textMsg);

		Intent i = getIntent();
		bundle = i.getExtras();
		// A missing type is treated as 1, which leads to SignInFirstActivity.
		commentType = i.getIntExtra("type", 1);
		String text = getIntent().getStringExtra("text");
		tv.setText(text);
		isOpenDialog = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isOpenDialog = false;
	}

	public void onSee(View v) {
		isOpenDialog = false;
		if (commentType == 1) {
			i = new Intent(this, SignInFirstActivity.class);
		} else if (commentType == 2) {
			i = new Intent(this, BuyCommentActivity.class);
		}
		i.putExtras(bundle);
		startActivity(i);
		this.finish();
	}

}
