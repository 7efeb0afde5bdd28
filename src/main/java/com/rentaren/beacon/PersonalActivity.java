/*
 * Shows the logged-in user's profile fields. A tap on a row opens an edit screen with a numeric
 * type and a title, and onResume re-reads every field from mApplication.mUserInfo so edits show
 * after returning. The CommonListener callbacks are empty, so this screen sends no requests.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.umeng.analytics.MobclickAgent;

public class PersonalActivity extends BaseActivity implements CommonListener,
		ITabButtonOnClickListener {

	private TextView mTextGender;
	private TextView mTextBirthday;
	private TextView mTextDistrict;
	private TextView mTextMail;
	private TextView mTextPhone;
	private TextView mTextBook;
	private TextView mTextMovie;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user_detail_view);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_personal);
		mTabView.setmITabButtonOnClickListener(this);

		mTextGender = (TextView)findViewById(R.id.textGender);
		mTextBirthday=(TextView)findViewById(R.id.textBirthday);
		mTextDistrict=(TextView)findViewById(R.id.textDistrict);
		mTextMail=(TextView)findViewById(R.id.textMail);
		mTextPhone=(TextView)findViewById(R.id.textPhone);
		mTextBook=(TextView)findViewById(R.id.textBook);
		mTextMovie=(TextView)findViewById(R.id.textMovie);
	}

	/**
	 * Each known row logs its own analytics event through MobclickAgent and sets "type" 1 to 7
	 * with a matching title on an intent for UpdateInfoActivity.
	 */
	public void onLayoutItem(View v) {
		Intent intent = new Intent(this, UpdateInfoActivity.class);
		switch (v.getId()) {
		case R.id.layoutGender:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_sex");
			intent.putExtra("type", 1);
			intent.putExtra("title", mContext.getString(R.string.text_gender));
			break;
		case R.id.layoutBirthday:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_birthday");
			intent.putExtra("type", 2);
			intent.putExtra("title", mContext.getString(R.string.text_birthday));
			break;
		case R.id.layoutDistrict:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_area");
			// Only the district row switches the target class, to UpdateAreaActivity.
			intent.setClass(this, UpdateAreaActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", mContext.getString(R.string.text_district));
			break;
		case R.id.layoutMail:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_email");
			intent.putExtra("type", 4);
			intent.putExtra("title", mContext.getString(R.string.text_mail));
			break;
		case R.id.layoutPhone:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_likephone");
			intent.putExtra("type", 5);
			intent.putExtra("title", mContext.getString(R.string.text_favorite_phone));
			break;
		case R.id.layoutBook:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_likebook");
			intent.putExtra("type", 6);
			intent.putExtra("title", mContext.getString(R.string.text_favorite_book));
			break;
		case R.id.layoutMovie:
			MobclickAgent.onEvent(this, "infocenter_personalinfo_likemovie");
			intent.putExtra("type", 7);
			intent.putExtra("title", mContext.getString(R.string.text_favorite_movie));
			break;
		default:
			break;
		}
		// Runs for unknown ids too, which opens UpdateInfoActivity without extras.
		Utils.startActivity(this, intent, false, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Filled in onResume, not in onCreate, so values changed on the edit screens appear on
		// return; requires mUserInfo to be non-null.
		mTextBirthday.setText(mApplication.mUserInfo.getBirthday());
		mTextDistrict.setText(mApplication.mUserInfo.getDistrict());
		mTextMail.setText(mApplication.mUserInfo.getMail());
		mTextPhone.setText(mApplication.mUserInfo.getPhone());
		mTextBook.setText(mApplication.mUserInfo.getBook());
		mTextMovie.setText(mApplication.mUserInfo.getMovie());
		mTextGender.setText(mApplication.mUserInfo.getGender());
	}

	@Override
	public void onError(String cmd, String message) {

	}

	@Override
	public void onComplete(String cmd, String result) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {

	}

	@Override
	public void onTitleClick() {

	}

}
