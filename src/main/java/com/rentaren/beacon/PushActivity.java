/*
 * Shows one pushed item in a popup over a background that fades in, then closes itself. onCreate
 * reads a list of PushInfo from the "result" extra and fills the popup views from the first entry.
 * The popup itself is only shown in onWindowFocusChanged, once the activity window is attached,
 * through PopupMenuView. Dismissing the popup clears Utils.isShowPush and finishes the activity.
 * onPause also dismisses the popup and finishes, so the screen does not stay open behind other
 * screens. Type 5 shows a text message, type 3 adds a scan button, and type 0 shows a price and
 * makes the image open a purchase screen.
 */
package com.rentaren.beacon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.po.PushInfo;
import com.rentaren.utils.ImageManager2;
import com.rentaren.view.MxxBlurView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PushActivity extends BaseActivity {
	MxxBlurView mMxxView;
	LinearLayout mLinearPush, mLinearImg, mLinearMsg;
	ImageView mPushView;
	View mPopupWindow;
	PopupWindow pw;
	View v;
	Button mBtnScan, mBtnMsgDetail;

	private TextView mTextName, mTextPrice, mTextTitle, mTextContext, mTextTime;

	int cId = 0;
	/**
	 * Items taken from the "result" extra. Every handler here reads only index 0.
	 */
	ArrayList<PushInfo> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Plain content view with the soft background. It fades from alpha 0 to 1 over 500 ms, and
		// setFillAfter keeps it fully opaque after the fade ends.
		v = new View(this);
		v.setBackgroundResource(R.color.soft_bg_color);
		AlphaAnimation mShowAnimation = new AlphaAnimation(0f, 1.0f);
		mShowAnimation.setDuration(500);
		mShowAnimation.setFillAfter(true);
		v.startAnimation(mShowAnimation);
		setContentView(v);
		Utils.instance = this;
		// Inflated with no parent and never added to the content view; PopupMenuView later uses it
		// as the popup's content.
		mPopupWindow = getLayoutInflater().inflate(R.layout.push_view, null);
		mMxxView = (MxxBlurView) mPopupWindow.findViewById(R.id.mxxView);
		mLinearPush = (LinearLayout) mPopupWindow.findViewById(R.id.linearPush);
		mLinearImg = (LinearLayout) mPopupWindow.findViewById(R.id.linearImg);
		mLinearMsg = (LinearLayout) mPopupWindow.findViewById(R.id.linearMsg);
		mPushView = (ImageView) mPopupWindow.findViewById(R.id.imgPush);
		mTextName = (TextView) mPopupWindow.findViewById(R.id.textName);
		mTextPrice = (TextView) mPopupWindow.findViewById(R.id.textPrice);
		mTextTitle = (TextView) mPopupWindow.findViewById(R.id.textTitle);
		mTextTime = (TextView) mPopupWindow.findViewById(R.id.textTime);
		mTextContext = (TextView) mPopupWindow.findViewById(R.id.textContext);

		mBtnScan = (Button) mPopupWindow.findViewById(R.id.btnScan);
		mBtnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(PushActivity.this, QRCodeActivity.class);
				// Passes the first item's commodity name and picture to the QR code screen.
				i.putExtra("name", list.get(0).getCommodityName());
				i.putExtra("pic", list.get(0).getPic());
				Utils.startActivity(PushActivity.this, i, false, false);
			}
		});

		mBtnMsgDetail = (Button) mPopupWindow.findViewById(R.id.btnDetail);
		mBtnMsgDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(PushActivity.this, MessageDetailActivity.class);
				// Appending "" turns the message id into a String extra.
				i.putExtra("cId", list.get(0).getMessageId() + "");
				Utils.startActivity(PushActivity.this, i, false, false);
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			list = (ArrayList<PushInfo>) intent.getSerializableExtra("result");
			PushInfo pi = list.get(0);
			// Type 5 shows the text block with title, publish time and summary. Every other type
			// shows the image block with name and price.
			if (pi.getType() == 5) {
				mLinearMsg.setVisibility(View.VISIBLE);
				mLinearImg.setVisibility(View.GONE);
				mTextTitle.setText(pi.getTitle());
				mTextTime.setText(pi.getPublishedTime());
				mTextContext.setText(pi.getSummary());
			} else {
				mLinearMsg.setVisibility(View.GONE);
				mLinearImg.setVisibility(View.VISIBLE);
				String url = pi.getPic();
				ImageManager2.from(this).setResetCanvas(url);
				ImageManager2.from(this).displayImage(mPushView, url, -1);
				// Type 3 shows the scan button without a price, type 0 shows the price without the
				// scan button, and any other type shows neither.
				if (pi.getType() == 3) {
					mTextPrice.setVisibility(View.GONE);
					mBtnScan.setVisibility(View.VISIBLE);
				} else if (pi.getType() == 0) {
					mTextPrice.setVisibility(View.VISIBLE);
					mBtnScan.setVisibility(View.GONE);
				} else {
					mTextPrice.setVisibility(View.GONE);
					mBtnScan.setVisibility(View.GONE);
				}
				mTextName.setText(pi.getCommodityName());
				// An empty price shows the "not available" text. Otherwise the price is formatted
				// through text_rmb_price. The text is set even when the price view is hidden.
				if (pi.getCurrentPrice().equals("")) {
					mTextPrice.setText(R.string.text_no_available);
				} else {
					mTextPrice.setText(getString(R.string.text_rmb_price, pi.getCurrentPrice()));
				}
			}
		}

		mPushView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only type 0 items open BuyDetailActivity with the commodity id. Taps on the
				// image for other types do nothing.
				if (list.get(0).getType() == 0) {
					Intent i = new Intent(PushActivity.this, BuyDetailActivity.class);
					i.putExtra("commodityid", list.get(0).getCommodityId() + "");
					Utils.startActivity(PushActivity.this, i, false, false);
				}
			}
		});
	}

	/**
	 * Builds a new full-width popup of wrapped height on each call and shows it at the bottom
	 * centre of the screen.
	 */
	public void PopupMenuView() {

		pw = new PopupWindow(mPopupWindow, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A background drawable together with setOutsideTouchable lets a tap outside the popup, or
		// the back key, dismiss it, which triggers the dismiss listener below.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		// Dismissing the popup ends the whole activity, so the popup and the screen always close
		// together.
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Utils.isShowPush = false;
				finish();
			}
		});
		pw.setAnimationStyle(R.style.popmenu_anim_style);
		pw.showAtLocation(mPopupWindow, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		
		// setBackground needs API 16 or later, and the NewApi suppression above silences the lint
		// check for it.
		v.setBackground(null);

		if (pw != null) {
			// Dismissing runs onDismiss, which also finishes the activity. The finish call below
			// covers the case where the popup was never shown.
			pw.dismiss();
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared again here to cover paths where the popup was never shown or dismissed.
		Utils.isShowPush = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus is gained only once the window is attached, which a PopupWindow needs before
		// showAtLocation. Each focus gain creates a new popup.
		if (hasFocus) {
			PopupMenuView();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};
}
