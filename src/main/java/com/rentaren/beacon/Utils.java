package com.rentaren.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.rentaren.po.CommodityCatagory;
import com.rentaren.po.PushInfo;
import com.rentaren.po.ZoneInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings, command names, shared state and small helpers.
 */
public class Utils {

	public static final String TAG = "beacon";

	/** The app's backend: a setting (system property "webservice.url"), this machine's replacement server by default. */
	public static final String WebServiceUrl = System.getProperty("webservice.url", "http://127.0.0.1:18080");

	/** The horoscope service: a setting (system property "astro.url"), served by the same replacement server by default. */
	public static final String AstroUrl = System.getProperty("astro.url", WebServiceUrl + "/astro/astro.http.php");

	/**
	 * Each value is sent as it stands, so it must match the backend's command name exactly,
	 * spelling included. Some constant names differ from their values (CmdLog is "favouriteLog",
	 * CmdTodayInfo is "day"), so search by the string.
	 */
	public static final String CmdAddComment = "addComment";
	public static final String CmdAddScore = "addScore";
	public static final String CmdAppVersion = "appVersion";
	public static final String CmdBeaconInfo = "beaconInfo";
	public static final String CmdBeaconTrace = "beaconTrace";
	public static final String CmdCategory = "category";
	public static final String CmdCheckIfInvited = "checkIfInvited";
	public static final String CmdClock = "clock";
	public static final String CmdClockGroupList = "clockGroupList";
	public static final String CmdClockList = "clockList";
	public static final String CmdCommodityCatagory = "commodityCatagory";
	public static final String CmdComodityByShop = "comodityByShop";
	public static final String CmdComodityDetail = "comodityDetail";
	public static final String CmdDetail = "detail";
	public static final String CmdDiscovery = "discovery";
	public static final String CmdEntrance = "entrance";
	public static final String CmdEntranceGuard = "entranceGuard";
	public static final String CmdFetchShopComment = "fetchShopComment";
	public static final String CmdFindCommodity = "findCommodity";
	public static final String CmdFindPwd = "findPwd";
	public static final String CmdFrontpageImage = "frontpageImage";
	public static final String CmdGetContent = "getContent";
	public static final String CmdGetMessage = "getMessage";
	public static final String CmdHomePage = "homePage";
	public static final String CmdHomePageCommodityList = "homePageCommodityList";
	public static final String CmdInvite = "invite";
	public static final String CmdLog = "favouriteLog";
	public static final String CmdLogin = "login";
	public static final String CmdLottery = "lottery";
	public static final String CmdLotteryHistory = "lotteryHistory";
	public static final String CmdLotteryResult = "lotteryResult";
	public static final String CmdMapInfo = "mapInfo";
	public static final String CmdModifyPwd = "modifyPwd";
	public static final String CmdMonthInfo = "month";
	public static final String CmdMsgDetail = "msgDetail";
	public static final String CmdMsgList = "msgList";
	public static final String CmdMyComment = "myComment";
	public static final String CmdMyEntrance = "myEntrance";
	public static final String CmdMyScore = "myScore";
	public static final String CmdNavTrace = "navTrace";
	public static final String CmdNewAward = "newAward";
	public static final String CmdNewCommentInfo = "newCommentInfo";
	public static final String CmdNewPackage = "newPackage";
	public static final String CmdOldAward = "oldAward";
	public static final String CmdOldCommentInfo = "oldCommentInfo";
	public static final String CmdOldPackage = "oldPackage";
	public static final String CmdOnline = "online";
	public static final String CmdOtherLogin = "otherLogin";
	public static final String CmdPrepairLottery = "prepairLottery";
	public static final String CmdPrepareClock = "prepareClock";
	public static final String CmdQueryCouponinfo = "queryCouponinfo";
	public static final String CmdQueryShop = "queryShop";
	public static final String CmdRecommendInfo = "recommendInfo";
	public static final String CmdRegedit = "regedit";
	public static final String CmdResetPwd = "resetPwd";
	public static final String CmdShopZone = "shopZone";
	public static final String CmdSignIn = "signIn";
	public static final String CmdStartPage = "startPage";
	public static final String CmdSubmitComment = "submitComment";
	public static final String CmdSubmitShopComment = "submitShopComment";
	public static final String CmdTodayInfo = "day";
	public static final String CmdUpdateUserInfo = "updateUserInfo";
	public static final String CmdUpgradeChannel = "upgradeChannel";
	public static final String CmdUploadImg = "uploadImg";
	public static final String CmdVerifyReceiver = "verifyReceiver";
	public static final String CmdVeryficationcode = "veryficationcode";
	public static final String CmdVeryficode = "veryficode";
	public static final String CmdWeekInfo = "week";

	/** WeChat app id: a placeholder, the WeChat stand-in accepts any id. */
	public static final String WXAPPID = "wx0000000000000000";

	// ---- shared state ----
	/** Chosen city: its name, code (sent as "city") and numeric id (sent as "city_id"). */
	public static String currentCity = "";
	public static String currentCityCode = "";
	public static String currentCityID = "";
	/** City that the location fix reverse-geocodes to. */
	public static String locationCity = "";
	/** Last known position, as strings, "" until a fix arrives. */
	public static String latitude = "";
	public static String longitude = "";
	/** A push screen to open on the next resume (package and class name), "" when none. */
	public static String pkgName = "";
	public static String cName = "";
	/** Files the app keeps; BeaconApplication.onCreate points them into the app's own dirs. */
	public static String headPath = "";
	public static String tempHeadPath = "";
	public static String tempPath = "";
	public static String startPath = "";
	public static boolean isBackgrounder = false;
	public static boolean isNotify = false;
	public static boolean isFirstLoad = true;
	/** Offer to switch to the located city once. */
	public static boolean isFirstSetCity = true;
	public static boolean isLoadClockData = false;
	public static boolean isRunRanging = true;
	public static boolean isCollect = false;
	public static boolean isShowPush = false;
	/** Beacons of the latest scan, nearest first; null before the first scan. */
	public static List<Beacon> beacons;
	public static Beacon currentBeacon;
	/** The push screen open now, closed before another opens. */
	public static Activity instance;
	/**
	 * These lists are shared by every screen. They start empty and are never null here.
	 */
	public static List<PushInfo> mDataList = new ArrayList<PushInfo>();
	public static List<CommodityCatagory> listCatagory = new ArrayList<CommodityCatagory>();
	public static List<ZoneInfo> listZone = new ArrayList<ZoneInfo>();

	/** The design width in pixels that getWidth scales from. */
	private static final int DESIGN_WIDTH = 720;

	// ---- screens ----
	public static void startActivity(Context context, Class<?> cls, boolean finish, boolean clearTop) {
		startActivity(context, new Intent(context, cls), finish, clearTop);
	}

	/**
	 * Opens a screen. finish: close the calling activity. clearTop: if the screen is already in
	 * the back stack, return to that instance and close the ones above it.
	 */
	public static void startActivity(Context context, Intent intent, boolean finish, boolean clearTop) {
		if (clearTop) {
			// SINGLE_TOP with CLEAR_TOP hands the intent to the existing instance through
			// onNewIntent instead of recreating it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-activity context, such as a service or the
			// application, needs NEW_TASK or startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		// A non-activity context is never finished.
		if (finish && context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/** Closes the main screen and ends the process. */
	public static void exit() {
		if (BeaFragmentActivity.mBeaconActivity != null) {
			BeaFragmentActivity.mBeaconActivity.finish();
		}
		// The whole process ends at once, so other activities and services get no onDestroy.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// ---- network and app info ----
	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null with no network. Only a connected network counts, not one
		// still connecting.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The request code ("idcode") sent with most commands: a digest of today's date. */
	public static String getHttpCode() {
		// Locale.US keeps the digits ASCII whatever the device language. The date uses the
		// device's time zone, so the code changes at local midnight.
		return MD5(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}

	/** This app's merchant on the backend. */
	public static String getMerchantId() {
		return "5";
	}

	/** Fills latitude/longitude from the last known fix while the map SDK has not set them yet. */
	public static void getLocation(Context context) {
		// Once both are set they are kept, even if old; this only fills them in.
		if (!latitude.equals("") && !longitude.equals("")) {
			return;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		try {
			// Only enabled providers are tried. The first one with a stored fix wins, so that fix
			// may be old or coarse.
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null) {
					latitude = String.valueOf(loc.getLatitude());
					longitude = String.valueOf(loc.getLongitude());
					return;
				}
			}
		} catch (SecurityException e) {
			// Without location permission the fields stay "".
			BeaconLog.e(TAG, "no location permission");
		}
	}

	/** A meta-data value from the manifest's application element, "" when absent. */
	public static String getAppMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// A numeric-looking manifest value is stored as a number and comes back in its
			// String.valueOf form.
			if (ai.metaData != null && ai.metaData.get(key) != null) {
				return String.valueOf(ai.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The version as shown to the user, e.g. "V1.0". */
	public static String getVersion(Context context) {
		return "V" + getVersionName(context);
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	// ---- images ----
	/** The saved head image, or null. */
	public static Bitmap getHead() {
		return readFile(headPath);
	}

	/** The saved splash image, or null. */
	public static Bitmap getStart() {
		return readFile(startPath);
	}

	private static Bitmap readFile(String path) {
		// An empty path has not been set yet. decodeFile also gives null for a file that is not an
		// image.
		return path.equals("") || !new File(path).exists() ? null : BitmapFactory.decodeFile(path);
	}

	/** Downloads url to path on a background thread; the file is replaced only by a complete copy. */
	public static void saveImg(Context context, final String url, final String path) {
		if (url == null || url.equals("") || path == null || path.equals("")) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The download goes to a ".part" file beside the target, so a reader of path never
				// sees a half-written image.
				File tmp = new File(path + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Each timeout is 15 s, for the connect and for each read; a stalled server
					// ends in an IOException.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					// Any other status writes nothing and leaves the existing file as it is.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						copy(conn.getInputStream(), new FileOutputStream(tmp));
						// The rename stays in one directory, so path switches to the new file in
						// one step.
						tmp.renameTo(new File(path));
					}
					conn.disconnect();
				} catch (IOException e) {
					BeaconLog.e(TAG, "saveImg " + url + ": " + e);
					// A partial download is removed so the next attempt starts clean.
					tmp.delete();
				}
			}
		}.start();
	}

	public static void copy(String src, String dst) {
		// Errors are only logged; the caller gets nothing to check.
		try {
			copy(new FileInputStream(src), new FileOutputStream(dst));
		} catch (IOException e) {
			BeaconLog.e(TAG, "copy " + src + ": " + e);
		}
	}

	/**
	 * Closes both streams, even when a read or write fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** The largest centred circle of the bitmap, transparent outside. */
	public static Bitmap createCircleImage(Bitmap source) {
		if (source == null) {
			return null;
		}
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the source only where the circle was already drawn, so the circle must be
		// drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// For a 300 x 200 source the circle is 200 across and the source is drawn 50 pixels to the
		// left, so their centres line up.
		canvas.drawBitmap(source, (size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f, paint);
		return target;
	}

	/** A drawable's pixels as stored, without density scaling (map coordinates are in these pixels). */
	public static Bitmap readBitMap(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- resources by name ----
	/** The drawable of that resource name, or null. */
	public static Drawable getDrawable(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier gives 0 for an unknown name.
		return id == 0 ? null : context.getResources().getDrawable(id);
	}

	/** The view id of that name (R.id), 0 when none. */
	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name);
	}

	public static String[] arrayString(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}

	// ---- layout ----
	public static int dip2px(float dp, Context context) {
		// Adding 0.5 rounds to the nearest pixel: 1 dp at density 1.5 gives 2, not 1.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** {width, height} of the screen in pixels. */
	public static int[] getScreen(Context context) {
		return new int[] { context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels };
	}

	/** A width from the 720-pixel design, scaled to this screen's width. */
	public static int getWidth(Context context, int designWidth) {
		// Multiplying before dividing keeps integer precision. A design width of 360 on a
		// 1080-pixel screen gives 540.
		return designWidth * getScreen(context)[0] / DESIGN_WIDTH;
	}

	/** Gives a list inside a scroll view the full height of its rows, and returns that height. */
	public static int getTotalHeightofListView(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		}
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built without a recycled view and measured with no size limit.
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		// n rows have n - 1 dividers; an empty adapter adds nothing.
		total += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params != null) {
			params.height = total;
			listView.setLayoutParams(params);
		}
		return total;
	}

	// ---- misc ----
	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String MD5(String text) {
		try {
			// Every Java platform provides MD5 and UTF-8, so a failure here is wrapped in an
			// unchecked exception.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff makes the byte unsigned, so %02x always prints two digits; -1 becomes
				// "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The sign for a birthday, one of R.array.constellation_name (0 = Aries, its dates in
	 * R.array.constellation_time).
	 */
	public static String getAstro(int month, int day) {
		// The day of each month on which the next sign begins (January 20 Aquarius ... December 22 Capricorn).
		int[] start = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };
		// month must be 1 to 12, or the array index throws. March 21 gives (3 + 9) % 12 = 0,
		// Aries; March 20 gives (3 + 8) % 12 = 11, Pisces.
		int index = (month + (day >= start[month - 1] ? 9 : 8)) % 12;
		return BeaconApplication.mContext.getResources().getStringArray(R.array.constellation_name)[index];
	}

	public static boolean isEmail(String text) {
		// Null gives false. At least two letters must follow the last dot.
		return text != null && text.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	public static String date2Str(Date date) {
		// Formatted in the device's time zone, with ASCII digits.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	/** Opens the dialler with the number. */
	public static void call(Context context, String tel) {
		// ACTION_DIAL only fills in the number in the dialler, so no call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// ---- geometry ----
	/**
	 * The point at distances r1, r2, r3 from three beacons: subtracting the first circle's
	 * equation from the other two leaves two linear equations in x and y. {NaN, NaN} when the
	 * beacons are in one line.
	 */
	public static double[] trilateration(double x1, double y1, double r1, double x2, double y2, double r2,
			double x3, double y3, double r3) {
		// Example: beacons at (0,0), (10,0) and (0,10) with r1 = 5, r2 = sqrt 65, r3 = sqrt 45
		// give det = 400 and the point (3, 4).
		double a1 = 2 * (x2 - x1), b1 = 2 * (y2 - y1);
		double c1 = r1 * r1 - r2 * r2 + x2 * x2 - x1 * x1 + y2 * y2 - y1 * y1;
		double a2 = 2 * (x3 - x1), b2 = 2 * (y3 - y1);
		double c2 = r1 * r1 - r3 * r3 + x3 * x3 - x1 * x1 + y3 * y3 - y1 * y1;
		double det = a1 * b2 - a2 * b1;
		// Only an exact zero is caught here; nearly collinear beacons give very large coordinates.
		if (det == 0) {
			return new double[] { Double.NaN, Double.NaN };
		}
		return new double[] { (c1 * b2 - c2 * b1) / det, (a1 * c2 - a2 * c1) / det };
	}

	public static double getDistance(double x1, double y1, double x2, double y2) {
		// hypot avoids overflow in the intermediate squares.
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Whether a trace point is a jump to drop: l1 and l2 are its distances to the points before
	 * and after it, l3 theirs to each other. The point is dropped when the path turns back
	 * sharply there (an acute angle at the point: l1^2 + l2^2 > l3^2).
	 */
	public static boolean isAbandon(double l1, double l2, double l3) {
		// With l1 = 3 and l2 = 4, l3 = 5 is a right angle and keeps the point (25 > 25 is false);
		// l3 = 4 drops it.
		return l1 * l1 + l2 * l2 > l3 * l3;
	}
}
