package com.rentaren.beacon;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;

import com.rentaren.po.UserInfo;
import com.rentaren.sqlite.SqlHandler;
import com.rentaren.webservice.WebService;

import java.io.File;

/**
 * The application: holds the context, the web service, the local database and the signed-in user.
 */
public class BeaconApplication extends Application {

	public static Context mContext;
	public static WebService mWebService;
	public static SqlHandler mSqlHandler;

	/** The signed-in user; null until a login succeeds and after logout. */
	public UserInfo mUserInfo;
	public InputMethodManager imm;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: WebService reads it while it is built.
		mContext = getApplicationContext();
		mWebService = new WebService();
		// Built after mContext and the web service are set.
		mSqlHandler = new SqlHandler(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Files under getFilesDir stay until the app's data is cleared. The temporary head picture
		// goes under getCacheDir, which the system may empty when storage runs low.
		Utils.headPath = new File(getFilesDir(), "head.png").getPath();
		Utils.startPath = new File(getFilesDir(), "start.png").getPath();
		Utils.tempHeadPath = new File(getCacheDir(), "head_temp.png").getPath();
		// Where the camera is told to write its photo (the screens pass external storage/temp.jpg).
		Utils.tempPath = new File(Environment.getExternalStorageDirectory(), "temp.jpg").getPath();
	}
}
