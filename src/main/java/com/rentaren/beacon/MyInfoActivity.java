/*
 * Shows the signed-in user's profile screen: the avatar, nickname, score and the number of
 * unfinished missions, plus rows that open other screens. Each resume re-reads the user info,
 * redraws the avatar and requests the score, and onComplete feeds the reply into showData.
 * Changing the avatar runs in a chain: a popup menu offers camera or gallery, the result goes
 * through onActivityResult to upload, upload sends the scaled PNG, and two web replies follow in
 * order in onComplete. The first reply stores the image url, the second commits the user record,
 * and the temp head file is deleted at the end of the chain whether it succeeds or fails.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.ImageManager2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements CommonListener,ITabButtonOnClickListener{
	private ImageView mImgHead;
	private TextView mTextNickName;
	private TextView mTextCoin;
	private TextView mTextTake;
	private LinearLayout maskLayout;
	private RelativeLayout layoutCollect;
	private RelativeLayout layoutActivity;
	private RelativeLayout layoutPersonal;
	private RelativeLayout layoutSetting;
	private RelativeLayout layoutComment;
	private RelativeLayout layoutCheckCode;
	private int screenWidth = 0;
	private int screenHeight = 0;
	String dir= "/mnt/sdcard/beacon";
	String temp = "temp.jpg";
	int total = 0;
	/**
	 * Stays -1 until a score reply carries a missions array, so the pending-task text shows -1
	 * until then.
	 */
	int take =-1;
	View mPopupWindow;
	/**
	 * Replaced by a new window each time the avatar menu is opened.
	 */
	PopupWindow pw;
	Button mBtnTakePhoto;
	Button mBtnFromFile;
	Button mBtnCancel;
	/**
	 * Request codes for startActivityForResult: camera capture, gallery pick and the crop screen,
	 * matched in onActivityResult.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	CostomProgressDialog mCostomProgressDialog;
	/**
	 * Set by the upload reply and read by the later user-info reply, so the two replies must
	 * arrive in that order.
	 */
	String url;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View mView) {
			switch (mView.getId()) {
			case R.id.textNickName:
				MobclickAgent.onEvent(mContext, "infocenter_editnickname");
				Intent mIntent = new Intent(mContext,
						UpdateInfoActivity.class);
				mIntent.putExtra("type", 0);
				mIntent.putExtra("title", mContext
						.getString(R.string.text_modify_nick_name));
				Utils.startActivity(mContext, mIntent, false, false);
				break;
			case R.id.imgHeadPortrait:
				MobclickAgent.onEvent(mContext, "infocenter_edituserimage");
				// The mask is shown after the popup is built; it is hidden again only through the
				// popup's dismiss listener.
				PopupMenuView();
				showMask(true);
				break;

			}

		}
	};
	private View.OnClickListener mMenuOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissing first hides the mask for every button; Cancel has no case, so dismissal
			// is all it does.
			pw.dismiss();
			switch (v.getId()) {
			case R.id.btnTakePhoto:
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// The camera writes its full-size photo to a file on external storage rather than
				// returning a thumbnail in the result intent.
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), temp)));
				startActivityForResult(intent, PHOTOHRAPH);
				break;
			case R.id.btnFromFile:
				// A gallery pick returns a content uri that onActivityResult turns into a file
				// path and uploads directly, with no crop step.
				Intent sIntent = new Intent(Intent.ACTION_PICK, null);

				sIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

				startActivityForResult(sIntent, PHOTOZOOM);

				break;
			}
		}
	};
	/**
	 * mIntent is built on every click but none of these cases uses it.
	 */
	private View.OnClickListener mLayoutOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View mView) {
			Intent mIntent = new Intent(mContext,
					UpdateInfoActivity.class);
			switch (mView.getId()) {
			case R.id.layoutCollect:
				MobclickAgent.onEvent(mContext, "infocenter_myattention");
				Utils.startActivity(mContext, BuyAttentionActivity.class, false,
						false);
				break;
			case R.id.layoutActivities:
				MobclickAgent.onEvent(mContext, "infocenter_myactivity");
				Utils.startActivity(mContext, PlayActivity.class, false, false);
				break;
			case R.id.layoutPersonal:
				MobclickAgent.onEvent(mContext, "infocenter_personalinfo");
				Utils.startActivity(mContext, PersonalActivity.class, false,
						false);
				break;
			case R.id.layoutSetting:
				MobclickAgent.onEvent(mContext, "infocenter_setting");
				Utils.startActivity(mContext, SettingInfoActivity.class, false,
						false);
				break;
			case R.id.layoutComment:
				MobclickAgent.onEvent(mContext, "infocenter_commentinfo");
				Utils.startActivity(mContext, CommentActivity.class, false,
						false);
				break;
			case R.id.layoutCheckCode:
				Utils.startActivity(mContext, CreateCheckCodeActivity.class,
						false, false);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.my_view);
		super.onCreate(savedInstanceState);
		mImgHead = (ImageView) findViewById(R.id.imgHeadPortrait);
		mTextNickName = (TextView) findViewById(R.id.textNickName);
		mTextCoin = (TextView) findViewById(R.id.textCoin);
		mTextTake = (TextView) findViewById(R.id.textTake);
		maskLayout = (LinearLayout) findViewById(R.id.maskLayout);
		layoutCollect = (RelativeLayout) findViewById(R.id.layoutCollect);
		layoutActivity = (RelativeLayout) findViewById(R.id.layoutActivities);
		layoutPersonal = (RelativeLayout) findViewById(R.id.layoutPersonal);
		layoutSetting = (RelativeLayout) findViewById(R.id.layoutSetting);
		layoutComment = (RelativeLayout) findViewById(R.id.layoutComment);
		layoutCheckCode = (RelativeLayout) findViewById(R.id.layoutCheckCode);
		mTabView.mTvTitle.setText(R.string.text_my);
		mTabView.mImgRight.setVisibility(View.VISIBLE);
		mTabView.mImgRight.setImageResource(R.drawable.icon_rect_message);
		mTabView.setmITabButtonOnClickListener(this);
		mImgHead.setOnClickListener(mOnClickListener);
		mTextNickName.setOnClickListener(mOnClickListener);
		layoutCollect.setOnClickListener(mLayoutOnClickListener);
		layoutActivity.setOnClickListener(mLayoutOnClickListener);
		layoutPersonal.setOnClickListener(mLayoutOnClickListener);
		layoutSetting.setOnClickListener(mLayoutOnClickListener);
		layoutComment.setOnClickListener(mLayoutOnClickListener);
		layoutCheckCode.setOnClickListener(mLayoutOnClickListener);
		// Shown by upload just before the image is sent and dismissed in onComplete or onError.
		mCostomProgressDialog = new CostomProgressDialog(this);

	}

	/**
	 * Argument order for the score command is user id, then request code; the reply arrives in
	 * onComplete under CmdMyScore.
	 */
	private void loadData() {			
		String[] arrData = { mApplication.mUserInfo.getStrId(),Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdMyScore, arrData, this);
	}

	private void showMask(boolean isShow) {
		AlphaAnimation mShowAnimation, mHideAnimation;
		if (isShow) {
			mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
			mShowAnimation.setDuration(500);
			// setFillAfter keeps the final alpha after the 500 ms fade ends, so the mask does not
			// snap back to its start opacity.
			mShowAnimation.setFillAfter(true);
			maskLayout.startAnimation(mShowAnimation);
			maskLayout.setVisibility(View.VISIBLE);
		} else {
			mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
			mHideAnimation.setDuration(500);
			mHideAnimation.setFillAfter(true);
			maskLayout.startAnimation(mHideAnimation);
			maskLayout.setVisibility(View.GONE);

		}

	}

	/**
	 * The popup spans the full width at the bottom of the screen.
	 */
	public void PopupMenuView() {

		mPopupWindow = getLayoutInflater().inflate(R.layout.menu_view, null);
		mBtnTakePhoto = (Button) mPopupWindow.findViewById(R.id.btnTakePhoto);
		mBtnFromFile = (Button) mPopupWindow.findViewById(R.id.btnFromFile);
		mBtnCancel = (Button) mPopupWindow.findViewById(R.id.btnCancel);
		mBtnTakePhoto.setOnClickListener(mMenuOnClickListener);
		mBtnFromFile.setOnClickListener(mMenuOnClickListener);
		mBtnCancel.setOnClickListener(mMenuOnClickListener);
		pw = new PopupWindow(mPopupWindow, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// With focus and outside touch enabled, the empty background lets a touch outside the
		// popup or the back key dismiss it, which in turn hides the mask.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				showMask(false);
			}
		});
		pw.setAnimationStyle(R.style.popmenu_anim_style);
		pw.showAtLocation(mPopupWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

	}

	/**
	 * A failed request shows the message and closes the progress dialog; any temp head file is
	 * left in place.
	 */
	@Override
	public void onError(String cmd, String message) {
		MyToast.showText(message);
		mCostomProgressDialog.dismissProgressDialog();

	}

	/**
	 * Replies are told apart by cmd; each branch reads its own JSON shape, and any parse error
	 * lands in the catch below.
	 */
	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "result = " + result);
		
		try {
			JSONObject root = new JSONObject(result);
			if (cmd.equals(Utils.CmdUploadImg)) {
				url = root.getString("url");
				String state = root.getString("state");
				String relativePath = root.getString("relativePath");
				// Only the exact state "SUCCESS" moves on to the user-info update; any other state
				// deletes the temp file and reports failure.
				if (state.equals("SUCCESS")) {
					String[] arrData = { ""	, Utils.getHttpCode()
							, mApplication.mUserInfo.getStrId() };
					// The update command takes a "field|value" pair first, then the request code,
					// then the user id, which is a different order from the score request.
					arrData[0] ="heads_path|"+relativePath;
					BeaconApplication.mWebService.getJson(
							Utils.CmdUpdateUserInfo, arrData, this);
				}else{
					File file = new File(Utils.tempHeadPath);
					if (file.exists()) {
						file.delete();
					}
					MyToast.showText(R.string.text_cut_img_fail);
				}

			} else if (cmd.equals(Utils.CmdUpdateUserInfo)) {

				// optJSONObject returns null when "result" is absent, and the getBoolean call then
				// throws into the catch, which reports a failed avatar change.
				JSONObject resultObj = root.optJSONObject("result");
				boolean isSuccess = resultObj.getBoolean("success");
				String message = resultObj.getString("message");
				if (isSuccess) {				
					// The temp image is copied to the stored head path before the temp file is
					// deleted a few lines below; reversing the order would leave nothing to copy.
					Utils.copy(Utils.tempHeadPath, Utils.headPath);
					ImageManager2.from(mContext).displayImage(mImgHead, url , -1, true);
					mApplication.mUserInfo.setHeadPath(url);
					MyToast.showText(message);
					int increment=resultObj.getInt("increment");
					if(increment>0){
						MyToast.showCustomToast(mContext, getString(R.string.text_add_coin, increment));
					}
				}else{
					MyToast.showText(R.string.text_cut_img_fail);
				}
				// Runs on both success and failure, so the temp head file never outlives the
				// update reply.
				File file = new File(Utils.tempHeadPath);
				if (file.exists()) {
					file.delete();
				}

			
			}else if (cmd.equals(Utils.CmdMyScore)) {
				// If success is false, the score and take keep their earlier values, but showData
				// still redraws them.
				JSONObject resultObj = root.optJSONObject("result");
				Boolean isSuccess = resultObj.optBoolean("success");
				resultObj.optString("message");
				if (isSuccess) {
					JSONObject objData = resultObj.optJSONObject("data");
					int score = objData.optInt("total_score");
					mApplication.mUserInfo.setScore(score);
					JSONArray objArray = objData.optJSONArray("missions");
					// Counts missions whose is_finished is not 1; for example, three missions
					// flagged 1, 0, 0 give take = 2.
					if(objArray!=null){
						take = 0;
						for (int i = 0; i < objArray.length(); i++) {
							JSONObject objTask = objArray.getJSONObject(i);
							boolean isFinish = objTask.getInt("is_finished") == 1 ? true
									: false;
							if (!isFinish) {
								take++;
							}
						}					
					}
				}
				showData();
			}

		} catch (Exception exception) {
			// Score replies that fail to parse are ignored here; only the two avatar commands
			// clean up the temp file and show a failure toast.
			if (cmd.equals(Utils.CmdUploadImg)
					|| cmd.equals(Utils.CmdUpdateUserInfo)) {
				BeaconLog
						.i(Utils.TAG, "cmd=" + cmd + ",exception="
								+ exception.toString());
				File file = new File(Utils.tempHeadPath);
				if (file.exists()) {
					file.delete();
				}
				MyToast.showText(R.string.text_cut_img_fail);
			}

		}
		// Runs after every reply, including the first avatar reply that starts the follow-up
		// update request.
		mCostomProgressDialog.dismissProgressDialog();

	}

	/**
	 * The value is drawn in yellow and the label in white through simple font tags.
	 */
	private void showData() {
	
		mTextCoin.setText(Html.fromHtml("<font color=\"#f0e800\">" + mApplication.mUserInfo.getScore()
				+ "</font><font color=\"#ffffff\">"
				+ getString(R.string.text_coin_all) + "</font>"));
		mTextTake.setText(Html.fromHtml("<font color=\"#f0e800\">" + take
				+ "</font><font color=\"#ffffff\">"
				+ getString(R.string.text_take_no_finish) + "</font>"));
	}

	/**
	 * Decodes the image twice: first reading only its bounds, then decoding it shrunk so it is
	 * about no wider than the screen. Returns null if decoding fails.
	 */
	private Bitmap getBitmapFromPath(String path) {
		Bitmap bitmap = null;
		try {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 1;
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			// When the bounds decode fails, outWidth is -1, which also takes the sample size 1
			// branch.
			if (opt.outWidth < Utils.getScreen(mContext)[0]) {
				opt.inSampleSize = 1;
			} else {

				// Example: a 2000 px wide photo on a 720 px screen gives 2000 / 720 + 1 = 3.
				opt.inSampleSize = opt.outWidth / (Utils.getScreen(mContext)[0]) + 1;
			}

			opt.inPurgeable = true;
			opt.inInputShareable = true;
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

			BeaconLog.i(Utils.TAG, "siz=" + opt.inSampleSize);
			bitmap = BitmapFactory.decodeFile(path, opt);

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				bitmap = null;

			} catch (Exception ex2) {

			}
		}
		return bitmap;
	}

	/**
	 * Takes a null path straight to the failure toast, because getBitmapFromPath then returns
	 * null.
	 */
	private void upload(String path) {
		Bitmap bm = getBitmapFromPath(path);
		if (bm == null) {
			MyToast.showText(R.string.text_cut_img_fail);
			return;
		}

		int d = 0;
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
			// A missing tag reads as 0 and falls to the default case, as do mirrored orientations,
			// so those images are not rotated; an unreadable file also leaves d at 0.
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (ori) {
			case ExifInterface.ORIENTATION_ROTATE_90: {
				d = 90;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_180: {
				d = 180;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_270: {
				d = 270;
				break;
			}
			case ExifInterface.ORIENTATION_NORMAL: {
				d = 0;
				break;
			}
			default: {
				break;
			}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		int width = bm.getWidth();
		int height = bm.getHeight();
		Log.i("bit", "width =" + width + ",height=" + height);
		// 设置想要的大小
		int newWidth = Utils.getWidth(mContext, 144);
		int newHeight = Utils.getWidth(mContext, 144);
		Log.i("bit", "newHeight =" + newHeight + ",newWidth=" + newWidth);
		// 计算缩放比例
		float scaleWidth ;
		// Each axis is scaled separately and never enlarged, so the aspect ratio can change: a
		// 720x1280 image with a 288 target gives factors 0.4 and 0.225, producing 288x288.
		if(newWidth > width){
			scaleWidth = 1;
		}else{
			scaleWidth = ((float) newWidth) / width;
		}
        float scaleHeight ;
        if(newHeight > height){
        	scaleHeight = 1;
		}else{
			scaleHeight  = ((float) newHeight) / height;
		}
		Log.i("bit", "scaleWidth =" + scaleWidth+",scaleHeight="+scaleHeight);
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// With d at 0 the matrix only scales.
		if (d > 0) {
			matrix.setRotate(d);
		}
		// preScale applies the width and height factors to the image as it is, before the
		// setRotate rotation turns it upright.
		matrix.preScale(scaleWidth, scaleHeight);
		// With filtering on, the scale and rotation are applied in one pass; after a 90 or 270
		// rotation, width and height swap in the result.
		bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		Log.i("bit", "bWidth =" + bm.getWidth()+",bHeight="+bm.getHeight());

		File file = new File(Utils.tempHeadPath);
		Log.d(Utils.TAG, "file name() " + file.getAbsolutePath());
		try {
			OutputStream fOut = new FileOutputStream(file);
			// The dialog opens before compressing, and onComplete or onError closes it after the
			// server replies.
			mCostomProgressDialog.showProgressDialog();
			bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			// The reply comes back through onComplete under CmdUploadImg, which then starts the
			// user-info update.
			BeaconApplication.mWebService.uploadHead(Utils.CmdUploadImg, file,
					this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MyToast.showText(R.string.text_cut_img_fail);

			if (file.exists()) {
				file.delete();
			}
			Log.d(Utils.TAG, "FileNotFoundException");
		}
	}

	/**
	 * The crop screen's result returns under PHOTORESOULT with the cropped file in the "path"
	 * extra.
	 */
	public void startPhotoZoom(String url) {
		Intent mIntent = new Intent(mContext, CutImageActivity.class);
		mIntent.putExtra("path", url);
		startActivityForResult(mIntent, PHOTORESOULT);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Discount Page");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without a signed-in user the screen exits instead of drawing the profile.
		if(mApplication.mUserInfo==null){
			Utils.exit();
		}else{
			// A head path passed in the launching intent takes priority: it is saved to the stored
			// head location and shown, and the locally stored bitmap is skipped.
			String headPath = getIntent().getStringExtra("headPath");
			if (headPath != null) {
				Utils.saveImg(mContext, headPath, Utils.headPath);
				ImageManager2.from(mContext).displayImage(mImgHead, headPath , -1, true);
			}else {
				// Falls back to the stored head bitmap, then to the default portrait, and crops
				// either one to a circle.
				Bitmap bm = Utils.getHead();
				if (bm != null) {
					mImgHead.setImageBitmap(Utils.createCircleImage(bm));
				} else {
					mImgHead.setImageBitmap(Utils.createCircleImage(Utils.readBitMap(mContext, R.drawable.default_portrait)));
				}
			}
			mTextCoin.setText(Html.fromHtml("<font color=\"#f0e800\">"+mApplication.mUserInfo.getScore()+"</font><font color=\"#ffffff\">"+getString(R.string.text_coin_all)+"</font>"));
			MobclickAgent.onPageStart("Discount Page");

			mTextNickName.setText(mApplication.mUserInfo.getName());	
			// The score is fetched again on every resume, so returning from another screen
			// refreshes the counts.
			loadData();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery or crop screen returns another result code and changes
		// nothing.
		if (resultCode == RESULT_OK) {
			String[] proj = { MediaStore.Images.Media.DATA };
			switch (requestCode) {
			case PHOTOHRAPH:
				// A camera shot always goes through the crop screen before any upload.
				startPhotoZoom(Utils.tempPath);
				break;
			case PHOTOZOOM:
				Uri uri = data.getData();
				// Turns the picked content uri into a file path through the DATA column, because
				// upload works on a file path. Without a first row the path is null, which upload
				// reports as a failed upload.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
				upload(path);
				break;
			case PHOTORESOULT:
				if (data != null) {
					Bundle mBundle = data.getExtras();
					if (mBundle != null) {
						String url = mBundle.getString("path");
						// The cropped image is shown at once, before the upload result is known.
						ImageManager2.from(mContext).displayImage(mImgHead, url , -1, true);
						upload(url);

					}

				}
			}
		}
	}

	@Override
	public void onTitleClick() {

	}

	/**
	 * With no saved city name, the city picker opens; otherwise the main fragment screen opens.
	 * The saved code and id are copied to Utils first.
	 */
	@Override
	public void onLeftTabButtonClick() {
		SharedPreferences mSharedPreferences=getSharedPreferences("beacon", MODE_PRIVATE);
		Utils.currentCity=mSharedPreferences.getString("city_name", "");
		Utils.currentCityCode=mSharedPreferences.getString("beijin", "");
		Utils.currentCityID=mSharedPreferences.getString("0", "");
		if(Utils.currentCity.equals("")){
			Utils.startActivity(this, CityActivity.class, true, true);
		}else{
			Utils.startActivity(this, BeaFragmentActivity.class, true, true);			
		}	

	}

	@Override
	public void onRightTabButtonClick() {
		MobclickAgent.onEvent(mContext, "infocenter_messagelist");
		Utils.startActivity(mContext, MessageListActivity.class, false, false);
	}
}
