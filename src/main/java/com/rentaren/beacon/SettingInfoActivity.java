/*
 * Runs the system settings screen. It persists the "open_background" toggle in the "beacon"
 * preferences, shows the version, and handles logout plus the password, update-check and feedback
 * items. The update check sends CmdUpgradeChannel. onComplete parses the returned version data,
 * and showData compares it with the installed version name; if they differ, a dialog offers to
 * open the download URL in a viewer. Logout keeps the stored phone, blanks the stored password,
 * drops the in-memory user, finishes the main activity, opens LoginActivity and ends the process.
 */
package com.rentaren.beacon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rentaren.listener.ITabButtonOnClickListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 系统设置
 *
 */
public class SettingInfoActivity extends BaseActivity implements ITabButtonOnClickListener {
	/**
	 * Log tag used by init.
	 */
	private String TAG = "UserInfoActivity";

	private ToggleButton mToggleBtn;
	CostomProgressDialog mCostomProgressDialog;
	private TextView mTextVersion;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_detail_view);
		super.onCreate(savedInstanceState);

		mCostomProgressDialog = new CostomProgressDialog(SettingInfoActivity.this);
		init();
	}
	
	private void init() {
		BeaconLog.i(TAG, "init");
		//设置标题
		mTabView.mTvTitle.setText(R.string.text_system_setting);
		mTabView.setmITabButtonOnClickListener(SettingInfoActivity.this);

		mToggleBtn=(ToggleButton)findViewById(R.id.btnToggle);
		// Each toggle change is written immediately. Because this listener is attached before
		// setChecked runs in init, restoring a stored true fires it once and writes the same value
		// back.
		mToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor mEditor=getSharedPreferences("beacon", Context.MODE_PRIVATE).edit();
				if (isChecked) {
					mEditor.putBoolean("open_background", true);
				} else {
					mEditor.putBoolean("open_background", false);
				}
				mEditor.commit();
			}
		});

		mTextVersion=(TextView)findViewById(R.id.textVersion);
		mTextVersion.setText(Utils.getVersion(SettingInfoActivity.this));
		// A toggle that was never set reads as false.
		boolean isOpenBackground = getSharedPreferences("beacon", Context.MODE_PRIVATE).getBoolean("open_background", false);
		mToggleBtn.setChecked(isOpenBackground);
	}

	public void onLogout(View v) {
		showDialog();
	}

	/**
	 * The confirm button performs the whole logout; Cancel just closes the dialog.
	 */
	public void showDialog () {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.text_logout)
		.setMessage(R.string.text_really_logout)


		.setNeutralButton(R.string.text_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor mEditor=getSharedPreferences("beacon", Context.MODE_PRIVATE).edit();
				// mApplication.mUserInfo must still be non-null here, because its phone number is
				// kept while the password is blanked.
				mEditor.putString("mobile_phone",mApplication.mUserInfo.getMobilePhone());
                mEditor.putString("password", "");
				mEditor.commit();
				mApplication.mUserInfo = null;
				if (BeaFragmentActivity.mBeaconActivity != null) {
					BeaFragmentActivity.mBeaconActivity.finish();
				}
				Utils.startActivity(SettingInfoActivity.this, LoginActivity.class, true, true);
                android.os.Process.killProcess(android.os.Process.myPid());
			}

		})
		.setNegativeButton(R.string.text_cancel, null)
		.show(); 
	}

	/**
	 * The intent is built for every tap but is only used by the feedback item.
	 */
	public void onLayoutItem(View v) {
		Intent intent = new Intent(this, UpdateInfoActivity.class);
		switch (v.getId()) {
		case R.id.layoutPwd:
			MobclickAgent.onEvent(SettingInfoActivity.this, "infocenter_editpassword");
			Utils.startActivity(SettingInfoActivity.this,ModifyPwdActivity.class,false,false);
			break;
		case R.id.layoutAboutUs:
			MobclickAgent.onEvent(SettingInfoActivity.this, "infocenter_updateversion");
			String version = Utils.getVersionName(SettingInfoActivity.this);

			String channel = Utils.getAppMetaData(mContext, "UMENG_CHANNEL");
			Log.i(Utils.TAG, "version=" + version + ",channel="+channel);
			// Sends the version name, the literal "rentaren", the UMENG_CHANNEL manifest metadata
			// and the http code. The reply arrives in onComplete under CmdUpgradeChannel.
			String[] arrData = new String[] { version,"rentaren",channel, Utils.getHttpCode()};
			BeaconApplication.mWebService.getJson(Utils.CmdUpgradeChannel, arrData, this);
			break;
		case R.id.layoutFeedback:
			MobclickAgent.onEvent(SettingInfoActivity.this, "infocenter_userfeedback");
			// The feedback screen is UpdateInfoActivity opened with type 8 and the feedback title.
			intent.putExtra("type", 8);
			intent.putExtra("title", mContext.getString(R.string.text_feedback));
			Utils.startActivity(SettingInfoActivity.this, intent, false, false);
			break;
		default:
			break;
		}
	};

	/**
	 * Versions are compared by string equality, so any difference prompts an update. For example,
	 * server "1.2.1" against installed "1.2.0" shows the dialog, while "1.2.0" against "1.2.0"
	 * shows text_versions_new.
	 */
	private void showData(String version, final String downloadUrl){
		String old_version = Utils.getVersionName(mContext);
		if (!version.equals(old_version)) {
			showDownloadDialog(downloadUrl);
		} else {
			MyToast.showText(R.string.text_versions_new);
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. OK opens downloadUrl with an
	 * ACTION_VIEW intent, and Cancel only closes the dialog.
	 */
	private void showDownloadDialog(final String downloadUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
						intent.setAction("android.intent.action.VIEW");    
						Uri content_url = Uri.parse(downloadUrl);   
						intent.setData(content_url);                         
						startActivity(intent);
					}
				});
		builder.create().show();
	}

	private void showData(String version, final String downloadUrl, final boolean isUpgrade, String desc){
		String old_version = Utils.getVersionName(mContext);
		if (!version.equals(old_version)) {
			showDownloadDialog(version, downloadUrl, isUpgrade, desc);
		} else {
			MyToast.showText(R.string.text_versions_new);
		}
	}
	
	/**
	 * When isUpgrade is true no Cancel button is added, and since the dialog is not cancellable,
	 * OK is the only way out.
	 */
	private void showDownloadDialog(String version, final String downloadUrl, final boolean isUpgrade, String desc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		// The server's version string is formatted into the text_update title, and desc becomes
		// the body.
		builder.setTitle(getString(R.string.text_update, version));
		builder.setMessage(desc);

		if (!isUpgrade) {
			builder.setNegativeButton(getString(R.string.text_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (isUpgrade) {
								Utils.exit();
							}
						}
					});
		}

		builder.setPositiveButton(getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();    
						intent.setAction("android.intent.action.VIEW");    
						Uri content_url = Uri.parse(downloadUrl);   
						intent.setData(content_url);
						startActivity(intent);
					}
				});
		builder.create().show();
	}

	/**
	 * Shows whatever message it receives; parse failures in onComplete pass an empty string.
	 */
	@Override
	public void onError(String cmd, String message) {
		MyToast.showText(message);
		mCostomProgressDialog.dismissProgressDialog();
	}
	
	/**
	 * getString and getBoolean throw on a missing field, and a missing "data" object causes a null
	 * dereference; both end in onError with an empty message. The progress dialog is dismissed
	 * afterwards on every path.
	 */
	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "result upload img= " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");

			if (isSuccess) {
				if(cmd.equals(Utils.CmdAppVersion)) {//检查版本更新、

					JSONObject data = resultObj.optJSONObject("data");
					String version = data.getString("latest_version");
					String downloadUrl = data.getString("down_path");
					showData(version, downloadUrl);
				} else if (cmd.equals(Utils.CmdUpgradeChannel)) {//检查版本更新、
					JSONObject data = resultObj.optJSONObject("data");
					String version = data.getString("latest_version");
					String downloadUrl = data.getString("down_path");
					// must_upgrade decides whether the update dialog offers Cancel.
					boolean isUpgrade = data.getBoolean("must_upgrade");
					String desc = data.getString("desc");
					showData(version, downloadUrl, isUpgrade, desc);
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			onError(cmd, "");
		}
		mCostomProgressDialog.dismissProgressDialog();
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
