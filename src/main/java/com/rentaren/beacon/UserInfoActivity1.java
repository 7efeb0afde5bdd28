/*
 * Shows the personal-center screen: the nickname, the head portrait, a toggle saved to the
 * "beacon" preferences, and rows that open other screens or ask the server for the latest app
 * version. Tapping the portrait opens a bottom popup menu over a fading mask. Its camera and
 * gallery buttons lead back into onActivityResult. A camera shot passes through CutImageActivity
 * first, and a gallery pick goes straight on. The image is then decoded, turned upright from EXIF,
 * scaled, written as PNG to Utils.tempHeadPath and uploaded. Server replies reach onComplete,
 * keyed by command: an upload reply triggers a user-info update, and the update reply makes the
 * new portrait permanent.
 */
package com.rentaren.beacon;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.ImageManager2;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class UserInfoActivity1 extends BaseActivity implements ITabButtonOnClickListener {
	private String TAG = "UserInfoActivity";

	private TextView mTextNickName;
	private ToggleButton mToggleBtn;
	private ImageView mImgHead;
	/**
	 * Overlay that fades in while the photo popup is open and is hidden again by the popup's
	 * dismiss listener.
	 */
	private LinearLayout maskLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.user_info_view);
		super.onCreate(savedInstanceState);
		mCostomProgressDialog = new CostomProgressDialog(
				UserInfoActivity1.this);
		init();
		screenWidth = Utils.getScreen(this)[0];
		screenHeight = Utils.getScreen(this)[1];
	}

	private void init() {
		BeaconLog.i(TAG, "init");
		mTabView.mTvTitle.setText(R.string.text_personal_center);

		mTabView.setmITabButtonOnClickListener(this);
		mImgHead = (ImageView) findViewById(R.id.imgHeadPortrait);
		mImgHead.setOnClickListener(mOnClickListener);

		mTextNickName = (TextView) findViewById(R.id.textNickName);

		maskLayout = (LinearLayout) findViewById(R.id.maskLayout);
		mToggleBtn = (ToggleButton) findViewById(R.id.btnToggle);
		// Each change writes "open_background" at once; commit writes synchronously, so the value
		// is on disk before the listener returns.
		mToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor mEditor = getSharedPreferences(
						"beacon", MODE_PRIVATE).edit();
				if (isChecked) {
					mEditor.putBoolean("open_background", true);
				} else {
					mEditor.putBoolean("open_background", false);
				}
				mEditor.commit();
			}
		});
		// Utils.getHead may return null, in which case the layout's default image stays.
		Bitmap bm = Utils.getHead();
		if (bm != null) {
			mImgHead.setImageBitmap(bm);
		}
	}

	/**
	 * Only the portrait id is handled here; clicks on any other view that uses this listener do
	 * nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgHeadPortrait:
				MobclickAgent.onEvent(UserInfoActivity1.this, "infocenter_edituserimage");
				PopupMenuView();
				showMask(true);
				break;
			}
		}

	};

	/**
	 * Both directions fade over 500 ms, and setFillAfter keeps the view at the animation's final
	 * alpha.
	 */
	private void showMask(boolean isShow) {
		if (isShow) {
			AlphaAnimation mShowAnimation = new AlphaAnimation(0f, 1f);
			mShowAnimation.setDuration(500);
			mShowAnimation.setFillAfter(true);
			maskLayout.startAnimation(mShowAnimation);
			maskLayout.setVisibility(View.VISIBLE);
		} else {
			AlphaAnimation mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
			mHideAnimation.setDuration(500);
			mHideAnimation.setFillAfter(true);
			maskLayout.startAnimation(mHideAnimation);
			maskLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaced each time PopupMenuView runs; onModifyHead dismisses the instance held here.
	 */
	PopupWindow pw;
	View mPopupWindow;

	public void PopupMenuView() {
		mPopupWindow = getLayoutInflater().inflate(R.layout.menu_view, null);
		pw = new PopupWindow(mPopupWindow, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setOutsideTouchable(true);
		// Every way of closing the popup, including the dismiss in onModifyHead, runs this
		// listener, so the mask is always faded out with it.
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				showMask(false);
			}
		});

		pw.setAnimationStyle(R.style.popmenu_anim_style);

		// Full-width popup anchored at the bottom-left corner with no offset.
		pw.showAtLocation(mPopupWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
	}

	private int screenWidth = 0;
	private int screenHeight = 0;
	CostomProgressDialog mCostomProgressDialog;

	public void onLogout(View v) {
		showDialog();
	}

	public void showDialog() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.text_logout).setMessage(R.string.text_really_logout).setNeutralButton(R.string.text_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The phone number is read from mUserInfo before mUserInfo is set to null below,
				// so this order must stay. The phone number stays stored and only the password is
				// blanked.
				SharedPreferences.Editor mEditor = getSharedPreferences(
						"beacon", MODE_PRIVATE).edit();
				mEditor.putString("mobile_phone",
						mApplication.mUserInfo.getMobilePhone());
				mEditor.putString("password", "");
				mEditor.commit();
				mApplication.mUserInfo = null;
				if (BeaFragmentActivity.mBeaconActivity != null) {
					BeaFragmentActivity.mBeaconActivity.finish();
				}
				Utils.startActivity(UserInfoActivity1.this, LoginActivity.class,
						true, true);
				// The process is ended right after LoginActivity is requested, so no other state
				// from this session survives.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).setNegativeButton(R.string.text_cancel, null).show();
	}

	public void onLayoutItem(View v) {
		// This intent is only used by the feedback (type 8) and nickname (type 0) rows; each adds
		// its own type and title before opening UpdateInfoActivity.
		Intent mIntent = new Intent(UserInfoActivity1.this,
				UpdateInfoActivity.class);
		switch (v.getId()) {
		case R.id.layoutCheckCode:
			Utils.startActivity(UserInfoActivity1.this,
					CreateCheckCodeActivity.class, false, false);
			break;
		case R.id.layoutCollect:
			MobclickAgent.onEvent(this, "infocenter_myattention");
			Utils.startActivity(this, BuyAttentionActivity.class, false, false);
			break;
		case R.id.layoutActivities:
			MobclickAgent.onEvent(this, "infocenter_myactivity");
			Utils.startActivity(this, PlayActivity.class, false, false);
			break;
		case R.id.layoutPersonal:
			MobclickAgent.onEvent(this, "infocenter_personalinfo");
			Utils.startActivity(this, PersonalActivity.class, false, false);
			break;
		case R.id.layoutPwd:
			MobclickAgent.onEvent(this, "infocenter_editpassword");
			Utils.startActivity(this, ModifyPwdActivity.class, false, false);
			break;
		case R.id.layoutAboutUs:
			MobclickAgent.onEvent(this, "infocenter_updateversion");
			
			// The version request sends the platform name and the HTTP code, and its reply is
			// handled in the CmdAppVersion branch of onComplete.
			String[] arrData = { "android", Utils.getHttpCode() };
			BeaconApplication.mWebService.getJson(Utils.CmdAppVersion, arrData, this);
			break;
		case R.id.layoutFeedback:
			MobclickAgent.onEvent(this, "infocenter_userfeedback");
			mIntent.putExtra("type", 8);
			mIntent.putExtra("title", mContext.getString(R.string.text_feedback));
			Utils.startActivity(this, mIntent, false, false);
			break;
		case R.id.layoutNickName:
			MobclickAgent.onEvent(this, "infocenter_editnickname");
			mIntent.putExtra("type", 0);
			mIntent.putExtra("title",
					mContext.getString(R.string.text_modify_nick_name));
			Utils.startActivity(this, mIntent, false, false);
			break;
		case R.id.layoutCoin:
			MobclickAgent.onEvent(this, "infocenter_mycoin");
			Utils.startActivity(this, MyCoinActivity.class, false, false);
			break;
		case R.id.layoutMessage:
			MobclickAgent.onEvent(this, "infocenter_messagelist");
			Utils.startActivity(this, MessageListActivity.class, false, false);
			break;
		}
	}

	private void showData(String version, String path) {
		// Exact string match against the installed version name. Any difference, even a lower
		// server version, offers the download.
		if (version.equals(Utils.getVersionName(mContext))) {
			MyToast.showText(R.string.text_versions_new);
		} else {
			showDownloadDialog(path);
		}

	}

	// 提示语
	private void showDownloadDialog(final String downloadUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user has to choose one of the two buttons.
		builder.setCancelable(false);
		builder.setTitle(R.string.text_update);
		builder.setMessage(R.string.text_yes_update);
		builder.setNegativeButton(getString(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						// The download URL is opened with ACTION_VIEW, so whichever app handles
						// that URI, such as a browser, performs the download.
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(downloadUrl);
						intent.setData(content_url);
						startActivity(intent);
					}
				});
		AlertDialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	public static final int NONE = 0;
	/**
	 * Request codes for the camera, the gallery pick and the crop screen; onActivityResult
	 * switches on them.
	 */
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2;
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	String dir = "/mnt/sdcard/beacon";
	/**
	 * File name the camera writes to, under the external storage root.
	 */
	String temp = "temp.jpg";

	public void onModifyHead(View v) throws InterruptedException {
		// Dismissing first also hides the mask through the popup's dismiss listener.
		pw.dismiss();
		switch (v.getId()) {
		case R.id.btnTakePhoto:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to the file, so onActivityResult
			// reads Utils.tempPath instead of the returned intent.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri
					.fromFile(new File(Environment
							.getExternalStorageDirectory(), temp)));

			startActivityForResult(intent, PHOTOHRAPH);
			break;
		case R.id.btnFromFile:
			Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
			getAlbum.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_UNSPECIFIED);
			startActivityForResult(getAlbum, PHOTOZOOM);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BeaconLog.i(TAG, "onActivityResult");
		// Canceled or failed results are ignored for all three request codes.
		if (resultCode == RESULT_OK) {
			final String[] proj = { MediaStore.Images.Media.DATA };
			switch (requestCode) {
			case PHOTOHRAPH:
				// A camera shot goes to the crop screen first, and its result comes back as
				// PHOTORESOULT.
				startPhotoZoom(Utils.tempPath);
				break;
			case PHOTOZOOM:
				Uri uri = data.getData();
				// The picked content URI is resolved to a file path through the DATA column.
				Cursor cursor = this.managedQuery(uri, proj, null, null, null);
				// 获得用户选择的图片的索引值
				int column_index = cursor.getColumnIndexOrThrow(proj[0]);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				// 最后根据索引值获取图片路径，没有记录时为null
				String path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
				// A gallery pick is uploaded directly, without the crop screen.
				upload(path);
				break;
			case PHOTORESOULT:
				// The crop screen returns the path of the cropped image under "path"; it is
				// shown and uploaded.
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						String url = extras.getString("path");
						// The local crop is shown right away, before the upload finishes.
						ImageManager2.from(mContext).displayImage(mImgHead, url,
								-1);
						upload(url);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	// 按屏幕宽度采样解码图片
	private Bitmap getBitmapFromPath(String path) {

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, without allocating pixels.
			opt.inSampleSize = 1;

			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);

			if (opt.outWidth < Utils.getScreen(this)[0]) {
				opt.inSampleSize = 1;
			} else {
				// Example: a 3000 px wide image on a 1080 px screen gives 3000 / 1080 + 1 = 3. The
				// decoder rounds this down to a power of two, 2, so the image decodes 1500 px
				// wide. An image exactly as wide as the screen gets 2.
				opt.inSampleSize = opt.outWidth / (Utils.getScreen(this)[0])
						+ 1;
			}
			opt.inPurgeable = true;
			opt.inInputShareable = true;

			opt.inJustDecodeBounds = false;

			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

			BeaconLog.i(Utils.TAG, "siz=" + opt.inSampleSize);
			return BitmapFactory.decodeFile(path, opt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception yields null, which upload treats as a failed crop.
		return null;
	}

	@Override
	public void onError(String cmd, String errorMessage) {
		MyToast.showText(errorMessage);
		mCostomProgressDialog.dismissProgressDialog();
	}

	/**
	 * Set from the upload reply and read when the later user-info update reply arrives, so it
	 * carries the image URL across both requests.
	 */
	String url;

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "result upload img= " + result);
		try {
			JSONObject root = new JSONObject(result);
			if (cmd.equals(Utils.CmdUploadImg)) {
				
				url = root.getString("url");
				String state = root.getString("state");
				String relativePath = root.getString("relativePath");
				if (state.equals("SUCCESS")) {
					// The new head is saved on the server as "heads_path|" plus the relative path,
					// together with the HTTP code and the user id.
					String[] arrData = { "heads_path|" + relativePath,
							Utils.getHttpCode(),
							mApplication.mUserInfo.getStrId() };
					BeaconApplication.mWebService.getJson(Utils.CmdUpdateUserInfo, arrData, this);
				} else {
					File file = new File(Utils.tempHeadPath);
					if (file.exists()) {
						file.delete();
					}
					MyToast.showText(R.string.text_cut_img_fail);
				}
			} else if (cmd.equals(Utils.CmdUpdateUserInfo)) {
				JSONObject resultObj = root.optJSONObject("result");
				boolean isSuccess = resultObj.getBoolean("success");
				String message = resultObj.getString("message");
				if (isSuccess) {
					// The temp file is copied to the permanent head path before the temp file is
					// deleted below.
					Utils.copy(Utils.tempHeadPath, Utils.headPath);
					ImageManager2.from(mContext).displayImage(mImgHead, url,
							-1);
					mApplication.mUserInfo.setHeadPath(url);
					MyToast.showText(message);
					int increment = resultObj.getInt("increment");
					// A coin toast is shown only when the server reports a positive increment.
					if(increment > 0) {
						MyToast.showCustomToast(this, getString(R.string.text_add_coin, increment));
					}
				} else {
					MyToast.showText(R.string.text_cut_img_fail);
				}
				// The temp head file is removed whether the update succeeded or failed.
				File file = new File(Utils.tempHeadPath);
				if (file.exists()) {
					file.delete();
				}
			} else if (cmd.equals(Utils.CmdAppVersion)) {
				JSONObject resultObj = root.optJSONObject("result");
				// The version branch uses opt getters, so a missing key falls back to false or
				// empty instead of throwing.
				Boolean isSuccess = resultObj.optBoolean("success");
				String message = resultObj.optString("message");
				if (isSuccess) {
					
					JSONObject objData = resultObj.optJSONObject("data");
					String latest_version = objData.getString("latest_version");
					String down_path = objData.getString("down_path");
					showData(latest_version, down_path);
				} else {
					onError(cmd, message);
				}
			}
		} catch (Exception e) {
			// Any parse or missing-key error, for any of the three commands, removes the temp file
			// and shows the crop-failure toast.
			File file = new File(Utils.tempHeadPath);
			if (file.exists()) {
				file.delete();
			}
			MyToast.showText(R.string.text_cut_img_fail);
		}
		mCostomProgressDialog.dismissProgressDialog();
	}

	private void upload(String path) {

		// A path that cannot be decoded stops the upload before a file is written or a progress
		// dialog is shown.
		Bitmap bitmap = getBitmapFromPath(path);
		if (bitmap == null) {
			MyToast.showText(R.string.text_cut_img_fail);
			return;
		}

		int rotate = 0;

		try {

			// The EXIF data is read from the source file. An IOException, or any flip or transpose
			// orientation, leaves rotate at 0.
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		int oldWidth = bitmap.getWidth();
		int oldHeight = bitmap.getHeight();

		Log.i("bit", "width =" + oldWidth + ",height=" + oldHeight);
		// 计算缩放比例
		int newWidth = Utils
				.getWidth(UserInfoActivity1.this, 144);
		// Both targets come from the same call, so the result is at most a square of that size.
		int newHeight = Utils.getWidth(
				UserInfoActivity1.this, 144);
		Log.i("bit", "newHeight =" + newHeight + ",newWidth=" + newWidth);
		float scaleWidth = 0.0f;
		// Each axis is scaled on its own and never enlarged, so the aspect ratio can change.
		// Example with a 288 px target: 1500x2000 becomes 288x288, and 200x1000 becomes 200x288.
		if (newWidth > oldWidth) {
			scaleWidth = 1;
		} else {
			scaleWidth = ((float) newWidth) / oldWidth;
		}
		float scaleHeight = 0.0f;
		if (newHeight > oldHeight) {
			scaleHeight = 1;
		} else {
			scaleHeight = ((float) newHeight) / oldHeight;
		}
		Log.i("bit", "scaleWidth =" + scaleWidth + ",scaleHeight="
				+ scaleHeight);

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// preScale is applied before the setRotate rotation, so the image is scaled along its own
		// width and height and then turned upright. Without a rotation the matrix only scales.
		if (rotate > 0)
			matrix.setRotate(rotate);
		matrix.preScale(scaleWidth, scaleHeight);
		// Filtering is on for smoother scaling. For a 90 or 270 degree rotation, the output's
		// width and height are swapped.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth,
				oldHeight, matrix, true);
		Log.i("bit", "bWidth =" + resizedBitmap.getWidth() + ",bHeight="
				+ resizedBitmap.getHeight());

		File file = new File(Utils.tempHeadPath);
		Log.d(TAG, "file name() " + file.getAbsolutePath());
		OutputStream fOut;
		try {
			// Overwrites any earlier temp file. The progress dialog opened here is closed in
			// onComplete or onError.
			fOut = new FileOutputStream(file);
			mCostomProgressDialog.showProgressDialog();

			// PNG is lossless, so the quality value of 100 has no effect.
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			// The reply comes back through onComplete with CmdUploadImg.
			BeaconApplication.mWebService.uploadHead(Utils.CmdUploadImg, file, this);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MyToast.showText(R.string.text_cut_img_fail);
			if (file.exists()) {
				file.delete();
			}
			Log.d(TAG, "FileNotFoundException");
		}

	}

	public void startPhotoZoom(String path) {
		Intent intent = new Intent(this, CutImageActivity.class);
		// The crop screen returns its result under PHOTORESOULT.
		intent.putExtra("path", path);
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The nickname is refreshed on every resume, so a name changed on another screen shows
		// when the user returns.
		mTextNickName.setText(mApplication.mUserInfo.getName());
	}

	@Override
	public void onLeftTabButtonClick() {
		Utils.startActivity(this, BeaFragmentActivity.class, true, true);
	}

	@Override
	public void onRightTabButtonClick() {
	}

	@Override
	public void onTitleClick() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		BeaconLog.i(Utils.TAG, "onNewIntent");
		// An incoming intent with "upload" set reopens the photo menu and mask, like tapping the
		// portrait but without the analytics event.
		boolean isUpload = intent.getBooleanExtra("upload", false);
		if (isUpload) {
			PopupMenuView();
			showMask(true);
		}
	}

}
