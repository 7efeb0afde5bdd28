/*
 * Shows a floor-plan image that the user can pan and pinch-zoom, and places a position marker
 * computed from ranged beacon distances. loadData asks the web service for map info, and
 * onComplete parses the scale, image path and beacon ids and coordinates into parallel arrays. The
 * image loader's updateImg callback paints beacon dots and posts message 1, which scales the
 * bitmap to cover the frame and builds the IndoorMap locator. Positioning runs on mHandler
 * messages: 0 averages trilateration fixes over six ticks, 2 repeats locator fixes every second,
 * and 4 animates the marker in ten steps. Ball reads the background matrix's translation to place
 * the marker, and accepted points are uploaded in batches by runCollect.
 */
package com.rentaren.beacon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.ImageManager2;

import district.DynLocateManager;
import district.Guide;
import district.IndoorMap;
import district.SpaceCoordinate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback target for web-service results (onComplete/onError), the reload button,
 * image-load completion, tab buttons, the two toolbar images and touches on the background image.
 */
public class IndoorMapActivity extends BaseActivity implements View.OnClickListener,CommonListener,BtnResetLoadOnClickListener, ImageManager2.UpdateListener,ITabButtonOnClickListener,
		View.OnTouchListener {
	private RelativeLayout mapLayout;
	private ImageView imgChange,imgNav;
	// UI组件
	private FrameLayout mFrameLayout;
	// 加载资源
	ImageView backgroundImgView;
	ImageView foregroundImgView;

	/**
	 * Each pair holds the live matrix and a copy taken when a gesture starts, so every MOVE event
	 * reapplies the total offset from the gesture start instead of adding to the previous event's
	 * result.
	 */
	private Matrix bgMatrix = new Matrix();
	private Matrix bgSavedMatrix = new Matrix();
	private Matrix fgMatrix = new Matrix();
	private Matrix fgSavedMatrix = new Matrix();
	private Matrix buildingMatrix = new Matrix();
	private Matrix markersMatrix = new Matrix();

	/**
	 * Size in pixels of the scaled bitmap from generateBackgroundBmp; multiplied by the matrix
	 * scale and reduced by the frame size, it gives the furthest the map may be scrolled.
	 */
	private int mapWidth = 0;
	private int mapHeight = 0;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * DRAG after one finger goes down, ZOOM once a second finger is at least 10 px away, NONE
	 * after lifting.
	 */
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the zoom began; the zoom factor is always the current spacing divided by
	 * this value.
	 */
	private float oldDist = 1f;
	private float d = 0f;
	private float newRot = 0f;
	private float[] lastEvent = null;
	
	/**
	 * Read from the map info "scale"; beacon distance ×1000 ÷ scale gives a distance in the same
	 * units as the beacon coordinates, and the locator result is divided by it too.
	 */
	private float scale = 0;
	/**
	 * Converts image pixels to displayed-bitmap pixels. generateBackgroundBmp replaces it with the
	 * larger of the frame/image height and width ratios.
	 */
	private float showScale = 0.65f;
	int imgWidth = 0;
	int imgHeight = 0;

	/**
	 * Bounding box of the beacon coordinates, filled by showData; onNav only draws averages that
	 * fall inside it.
	 */
	double minX = 0;
	double maxX = 0;
	double minY = 0;
	double maxY = 0;

	// 百度地图相关
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	private Marker mMarkerA;
	
	double hScale = 1.2;
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_marka);
	double longitude = 0;
	double latitude = 0;

	/**
	 * Sent with each trace upload to identify the map.
	 */
	int picId = 0;
	String mapPath;
	// Empty until the map info names its beacons.
	double[][] point = new double[0][];
	/**
	 * Entries have the form uuid,major,minor and are compared case-insensitively with detected
	 * beacons; index i matches point[i] and beaconHeight[i].
	 */
	String[] beaId = new String[0];
	/**
	 * onComplete sets every entry to 1000; loadIndoorMap passes it to the locator with each
	 * beacon.
	 */
	double[] beaconHeight = new double[0];
	
	/**
	 * Lets initOverlay run only on the first updateUI call that finds too few beacons.
	 */
	private boolean isShowDialog = true;
	
	/**
	 * When true, the next fix is accepted as the new displayed position. It becomes false after
	 * each acceptance and is set again by the calibrate button or by three consistent far fixes.
	 */
	private boolean isCheckPoint = true;
	/**
	 * Count and running sums of the valid fixes that onNav averages on tick 6.
	 */
	int m = 0;
	double[] value = { 0, 0 };
	/**
	 * Buffer of candidate fixes that lie far from the shown point, used to confirm a real move
	 * before jumping.
	 */
	private List<double[]> listLive = new ArrayList<double[]>();
	/**
	 * showPoint is the last accepted position in image pixels; oldShowPoint is the one before,
	 * from which the move animation starts.
	 */
	private double[] showPoint;
	private double[] oldShowPoint;
	int x =0,y=0;
	Ball ball;
	Drawable drawable;
	int alpha = 100;
	boolean isAdd = false;
	Bitmap bmPoint;
	/**
	 * Pulse loop: every 200 ms alpha moves by 10 between 0 and 130 and the marker drawable is
	 * redrawn. Starting from 100 it goes 90, 80 … 0, then isAdd flips and it climbs 10 … 130
	 * before falling again.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!isAdd){
				if(alpha>=10){
					alpha -=10;
				}
			}
			if(isAdd){
				if(alpha<130){
					alpha += 10;
				}
			}
			if(alpha==0){
				isAdd = true;
			}
			if(alpha==130){
				isAdd = false;
			}
			drawable.invalidateSelf();
			// Removing pending ticks before re-posting keeps a single pulse loop even when
			// drawPoint restarts it repeatedly.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, 200);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_indoor_map);
		super.onCreate(savedInstanceState);
		// mService is static on BeaFragmentActivity and may be absent; ranging is flagged only
		// when Bluetooth was enabled through it.
		if(BeaFragmentActivity.mService!=null){
			BeaFragmentActivity.mService.enableBT();
			Utils.isRunRanging= true;
		}
		// Placeholder base coordinates until drawPoint gives the marker a real position.
		ball = new Ball(900,900);
		mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
		imgChange = (ImageView) findViewById(R.id.imgChange);
		imgNav  = (ImageView) findViewById(R.id.imgNav);
		mTabView.mTvTitle.setText(R.string.text_map);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		imgChange.setOnClickListener(this);
		imgNav.setOnClickListener(this);
		mFrameLayout = (FrameLayout) findViewById(R.id.mapView);
		backgroundImgView = (ImageView) findViewById(R.id.backgroundImageView);
		backgroundImgView.setOnTouchListener(this);
		// MATRIX scale type is required for setImageMatrix to move and zoom the image.
		backgroundImgView.setScaleType(ImageView.ScaleType.MATRIX);
		foregroundImgView = (ImageView) findViewById(R.id.foregroundImageView);
		bmPoint = Utils.readBitMap(IndoorMapActivity.this, R.drawable.icon_point);
		// Thin wrapper that delegates drawing to ball; drawPoint installs it in the foreground
		// view and invalidating it repaints the marker.
		drawable = new Drawable() {

			@Override
			public void setColorFilter(ColorFilter cf) {
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public int getOpacity() {
				return 0;
			}

			@Override
			public void draw(Canvas canvas) {
				ball.draw(canvas);
			}
		};
		loadData();
	}

	/**
	 * Hides the map behind a progress view and requests map info; the reply arrives in onComplete
	 * or onError because this activity is passed as the listener.
	 */
	public void loadData() {
		mLoadView.showProgress();
		mapLayout.setVisibility(View.GONE);
		String[] arrData = new String[] { "5", Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdMapInfo, arrData, this);
	}

	/**
	 * Computes one trilateration fix from the first three detected beacons that match configured
	 * ids, in detection order. It is called once per message-0 tick, and ticks 4 to 6 are
	 * averaged.
	 */
	private void onNav() {
		if(Utils.beacons==null){
			return;
		}
		synchronized (Utils.beacons) {
			// Needs at least three detected beacons and three mapped points; the matching below
			// can still find fewer than three.
			if (Utils.beacons.size() > 2 && point.length >= 3) {
				int n = 0;
				int[] idSort = new int[Utils.beacons.size()];
				double[] d = new double[Utils.beacons.size()];
				// Each detected beacon matches at most one id because of the break, so n never
				// exceeds the array sizes.
				for (int i = 0; i < Utils.beacons.size(); i++) {
					for (int j = 0; j < beaId.length; j++) {
						String beaconId = Utils.beacons.get(i).getProximityUUID()+","+Utils.beacons.get(i).getMajor()+","+Utils.beacons.get(i).getMinor();
						Log.i("FragmentMap", "beaconId=" + beaconId+",beaId[j]="+beaId[j]);
						if (beaconId.toLowerCase().equals(beaId[j].toLowerCase())) {
							d[n] = Utils.beacons.get(i).getDistance() * 1000 / scale;
							idSort[n] = j;
							n++;
							break;
						}
					}
				}
				Log.i("FragmentMap", "n=" + n);
				if (n >= 3) {
					Log.i("FragmentMap", "d[0]=" + d[0]+",d[1]="+d[1]+",d[2]="+d[2]);
					// Turns the measured distance into a horizontal one with a fixed height of
					// 1200/scale: h = sqrt(d² − height²). Distances below the height are raised to
					// 1300/scale so the root stays real. With scale 10, the height is 120 and d =
					// 100 becomes 130, giving sqrt(16900 − 14400) = 50.
					for (int i = 0; i < 3; i++) {
						if(d[i]<1200/scale){
							d[i]=1300/scale;
						}
						d[i] = (Math.sqrt(d[i] * d[i] - (1200/scale) * (1200/scale)));
					}
					double[] test = Utils.trilateration(point[idSort[0]][0],
							point[idSort[0]][1], d[0], point[idSort[1]][0],
							point[idSort[1]][1], d[1], point[idSort[2]][0],
							point[idSort[2]][1], d[2]);
					Log.i("FragmentMap", "d[0]=" + d[0]+",d[1]="+d[1]+",d[2]="+d[2]);
					Log.i("FragmentMap", "test[0]=" + test[0]+",test[1]="+test[1]);
					// count is mHandler's tick counter; only fixes from ticks 4 to 6 that are not
					// NaN add to the sums.
					if(count>=4&&(!Double.isNaN(test[0]))&&(!Double.isNaN(test[1]))){
						m++;
						value[0] +=test[0];
						value[1] += test[1];
						Log.i("FragmentMap", "avalue[0]=" + value[0]+",avalue[1]="+value[1]);
					}
					// On the last tick the sums become an average. If no fix was valid, m is 0,
					// 0/0 gives NaN, every range comparison fails and nothing is drawn.
					if(count==6){
						value[0] = value[0]/m;
						value[1] = value[1]/m;
						Log.i("FragmentMap", "value[0]=" + value[0]+",value[1]="+value[1]+",m="+m);
						if(value[0]>=minX&&value[0]<=maxX&&value[1]>=minY&&value[1]<=maxY){
							drawPoint(value);
						}
					}
				}else{
					MyToast.showText(R.string.text_nav_local);
				}
			}else {
				MyToast.showText(R.string.text_nav_local);
			}
		}

	}
	
	/**
	 * Same distance preparation as onNav, but it keeps only fixes inside the beacon polygon and
	 * passes them through the jump filter and move animation.
	 */
	private void onNav1() {
		if(Utils.beacons==null){
			return;
		}
		
		synchronized (Utils.beacons) {
			
			if (Utils.beacons.size() > 2 && point.length >= 3) {
				int n = 0;
				int[] idSort = new int[Utils.beacons.size()];
				double[] d = new double[Utils.beacons.size()];
				for (int i = 0; i < Utils.beacons.size(); i++) {
					for (int j = 0; j < beaId.length; j++) {
							String beaconId = Utils.beacons.get(i).getProximityUUID()+","+Utils.beacons.get(i).getMajor()+","+Utils.beacons.get(i).getMinor();
							if (beaconId.toLowerCase().equals(beaId[j].toLowerCase())) {
									d[n] = Utils.beacons.get(i).getDistance() * 1000 / scale;
									idSort[n] = j;
									n++;
									break;
							}
						}
				}
				Log.i("FragmentMap", "n=" + n);
				if (n >= 3) {
					for (int i = 0; i < 3; i++) {
						if(d[i]<1200/scale){
							d[i]=1300/scale;
						}
						d[i] = (Math.sqrt(d[i] * d[i] - (1200/scale) * (1200/scale)));
					}
					double[] test = Utils.trilateration(point[idSort[0]][0],
							point[idSort[0]][1], d[0], point[idSort[1]][0],
							point[idSort[1]][1], d[1], point[idSort[2]][0],
							point[idSort[2]][1], d[2]);
					// Fixes outside the polygon formed by the beacon points, in map_detail order,
					// are dropped without being counted for upload.
					if(contains(test)){
						runCollect();
						// While a point is shown, fixes within 150 of it are ignored. Farther ones
						// are buffered, and if the two newest differ by more than 100 the oldest
						// is dropped. Three buffered fixes confirm the move. For example, shown
						// (0,0) and fixes (200,0), (220,0), (240,0) give a buffer of three and an
						// accepted average of (220,0).
						if(!isCheckPoint){
							if(Math.sqrt(Math.abs(test[0]-showPoint[0])*Math.abs(test[0]-showPoint[0])+Math.abs(test[1]-showPoint[1])*Math.abs(test[1]-showPoint[1]))>150){
								listLive.add(test);
								if(listLive.size()>1){
									double[] t1 = listLive.get(listLive.size()-1);
									double[] t2 = listLive.get(listLive.size()-2);
									if(Math.sqrt(Math.abs(t1[0]-t2[0])*Math.abs(t1[0]-t2[0])+Math.abs(t1[1]-t2[1])*Math.abs(t1[1]-t2[1]))>100){
										listLive.remove(0);
									}
									if(listLive.size()>2){
										isCheckPoint = true;
									}
								}
							}
						}
						// Acceptance averages the buffer, or just the current fix when the buffer
						// is empty, records the previous point, logs a timestamped MapPoint for
						// upload, and either draws directly or starts the ten-frame animation.
						if(isCheckPoint){
							if(listLive.size()==0){
								listLive.add(test);
							}
							double[] tempPoitn = new double[2];
							for(int i=0;i<listLive.size();i++){
								tempPoitn[0] +=listLive.get(i)[0];
								tempPoitn[1] += listLive.get(i)[1];
							}
							tempPoitn[0] = tempPoitn[0]/listLive.size();
							tempPoitn[1] = tempPoitn[1]/listLive.size();
							isCheckPoint = false;
							if(showPoint!=null){
								oldShowPoint = showPoint;
							}else{
								oldShowPoint = tempPoitn;
							}
							showPoint = tempPoitn;
							String time = Utils.date2Str(new Date(System.currentTimeMillis()));
							listPoint.add(new MapPoint(showPoint[0],showPoint[1], time));
							// Each animation frame advances one tenth of the displacement; zero
							// displacement skips the animation.
							stepX = (showPoint[0]-oldShowPoint[0])/10;
							stepY = (showPoint[1]-oldShowPoint[1])/10;
							if(stepX==0&&stepY==0){
								drawPoint(showPoint);
							}else{
								mHandler.sendEmptyMessage(4);
							}
							listLive.clear();
						}
					}
				}
			}else {
				MyToast.showText(R.string.text_nav_local);
			}
		}
	}
	
	/**
	 * Coordinates arrive in image pixels and are multiplied by showScale into displayed-bitmap
	 * pixels before the marker and scroll use them.
	 */
	private void drawPoint(double[] d){
		handler.removeMessages(0);
		// Resetting the pulse before restarting it keeps only one 200 ms loop running.
		ball.setInit((int)(d[0]*showScale),(int)(d[1]*showScale));
		foregroundImgView.setImageDrawable(drawable);
		handler.sendEmptyMessage(0);
		move((int)(d[0]*showScale),(int)(d[1]*showScale));
	}

	/**
	 * Scrolls so that (x,y), in displayed-bitmap pixels, lands at the frame centre, clamped to the
	 * map edges. value[0] is the matrix scale, and value[2] and value[5] are the x and y
	 * translations.
	 */
	private void move(int x, int y) {
		float[] value = new float[9];
		bgMatrix.getValues(value);
		int maxScrollX = (int) (mapWidth * value[0] - mFrameLayout.getWidth());
		int maxScrollY = (int) (mapHeight * value[0] - mFrameLayout
				.getHeight());
		// Target translation is −(x·scale − half frame). Values of zero or less mean the point is
		// near the left or top edge, so the translation is reset to 0.
		float scrollX = x*value[0] - mFrameLayout.getWidth() / 2;
		float scrollY = y*value[0] - mFrameLayout.getHeight() / 2;
		Log.i("FragmentMap", "scrollX=" + scrollX+",scrollY="+scrollY+",maxScrollX="+maxScrollX+",maxScrollY="+maxScrollY+",x="+value[2]+",y="+value[5]
				+",value[0]=" + value[0]+",value[4]="+value[4]);
		float dx = 0,dy=0;
		if(scrollX<=0){
			dx = -value[2];
		}else{
			if(value[2]==0){
				dx = -scrollX;
			}else{
				dx = -value[2]-scrollX;
			}
		}
		if(scrollY<=0){
			dy = -(value[5]);
		}else{
			if(value[5]==0){
				dy = -scrollY;
			}else{
				dy = -value[5]-scrollY;
			}
		}
		// Keeps the right and bottom edges from passing the frame. For example, with a frame 1000
		// wide, scale 1, a map 3000 wide and x = 2800: scrollX is 2300, maxScrollX is 2000 and dx
		// from 0 is clamped to −2000.
		if (-(value[2] + dx) > maxScrollX&&dx<0) {
			dx = -(value[2] + maxScrollX);
		}
		if (-(value[5] + dy) > maxScrollY&&dy<0) {
			dy = -(value[5] + maxScrollY);
		}
		Log.i("FragmentMap", "dx="+dx+",dy="+dy);
		bgMatrix.postTranslate(dx, dy);
		fgMatrix.postTranslate(dx, dy);
		// Folds any pending pinch factor into the marker's scale; after drawPoint it is already 1,
		// so the factor is unchanged.
		ball.setFinalTouchScaleFactor();
		backgroundImgView.setImageMatrix(bgMatrix);
		float[] matrixVal = new float[9];
		bgMatrix.getValues(matrixVal);
		ball.x = matrixVal[2];
		ball.y = matrixVal[5];
		drawable.invalidateSelf();
		foregroundImgView.setImageMatrix(fgMatrix);
	}

	/**
	 * Requires bm to be set and the frame laid out. Taking the larger ratio makes the bitmap cover
	 * the frame in both directions, so one axis scrolls. With a frame of 1080×1920 and an image of
	 * 2000×1000, the ratios are 0.54 and 1.92, and 1.92 is used.
	 */
	public Bitmap generateBackgroundBmp() {
		float scaleH = (float) mFrameLayout.getHeight()
				/ (float) imgHeight;
		float scaleW = (float) mFrameLayout.getWidth() / (float) imgWidth;
		showScale = scaleH > scaleW ? scaleH : scaleW;
		Log.i("FragmentMap", "showScale=" + showScale + ",scaleH=" + scaleH
				+ ",scaleW=" + scaleW);
		Matrix matrix = new Matrix();
		matrix.postScale(showScale, showScale);

		Bitmap resizeBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), matrix, true);
		mapWidth = resizeBmp.getWidth();
		mapHeight = resizeBmp.getHeight();
		return resizeBmp;
	}

	Bitmap bm;

	@SuppressLint("FloatMath")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Saving both matrices here lets DRAG rebuild from this state on each move.
		case MotionEvent.ACTION_DOWN:
			bgSavedMatrix.set(bgMatrix);
			fgSavedMatrix.set(fgMatrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			lastEvent = null;
			break;
		// Zoom starts only if the fingers are more than 10 px apart, which keeps the later
		// division by oldDist away from tiny values.
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				bgSavedMatrix.set(bgMatrix);
				fgSavedMatrix.set(fgMatrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			lastEvent = new float[4];
			lastEvent[0] = event.getX(0);
			lastEvent[1] = event.getX(1);
			lastEvent[2] = event.getY(0);
			lastEvent[3] = event.getY(1);
			break;
		// After a zoom the map is snapped back inside the frame. The left and top checks run last,
		// so they win when the map is narrower than the frame and maxScroll is negative.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == ZOOM) {
				float dx = 0,dy=0;
				float[] value = new float[9];
				bgMatrix.getValues(value);
				int maxScrollX = (int) (mapWidth * value[0] - mFrameLayout.getWidth());
				int maxScrollY = (int) (mapHeight * value[0] - mFrameLayout.getHeight());
				if(-value[2]>maxScrollX){
					dx = -(value[2]+maxScrollX);
				}
				if(-value[5]>maxScrollY){
					dy = -(value[5]+maxScrollY);
				}
				if(value[2]>0){
					dx = -value[2];
				}
				if(value[5]>0){
					dy = -value[5];
				}
				bgMatrix.postTranslate(dx, dy);
				fgMatrix.postTranslate(dx, dy);
				ball.setFinalTouchScaleFactor();
			}
			mode = NONE;
			lastEvent = null;
			break;
		case MotionEvent.ACTION_MOVE:	
			// Translation is kept within [−maxScroll, 0] on each axis. For example, at translation
			// −50 a finger move of +80 is cut to +50, ending at 0.
			if (mode == DRAG) {
				bgMatrix.set(bgSavedMatrix);
				fgMatrix.set(fgSavedMatrix);
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				
				float[] value = new float[9];
				bgMatrix.getValues(value);
				
				// At a translation of exactly 0, moving further right or down is blocked.
				if(value[2]==0&&dx>0){
					dx = 0;
				}
				if(value[5]==0&&dy>0){
					dy = 0;
				}
				if(value[2]<0&&dx>-(value[2])){
					dx = -(value[2]);
				}
				if(value[5]<0&&dy>-(value[5])){
					dy = -(value[5]);
				}
				
				int maxScrollX = (int) (mapWidth * value[0] - mFrameLayout.getWidth());
				int maxScrollY = (int) (mapHeight * value[0] - mFrameLayout
						.getHeight());

				// At exactly the far limit, moving further left or up is blocked; the next two
				// checks clamp overshoot from other starting points.
				if(-(value[2])==maxScrollX&&dx<0){
					dx = 0;
				}
				if(-(value[5])==maxScrollY&&dy<0){
					dy = 0;
				}
				
				if (-(value[2] + dx) > maxScrollX&&dx<0) {
					dx = -(value[2] + maxScrollX);
				}
				if (-(value[5] + dy) > maxScrollY&&dy<0) {
					dy = -(value[5] + maxScrollY);
				}

				Log.i("IndoorMap",
						"dx="+dx+",dy="+dy+",maxScrollX="+maxScrollX+",maxScrollY="+maxScrollY+",x="+value[2]+",y="
								+value[5]+",value[0]="+value[0]+",value[4]="+value[4]);

				bgMatrix.postTranslate(dx, dy);
				fgMatrix.postTranslate(dx, dy);
				
			} else if (mode == ZOOM) {
				
				// Only bgMatrix is scaled; Ball applies the same factor to the marker itself.
				float newDist = spacing(event);
				if (newDist > 10f) {
					bgMatrix.set(bgSavedMatrix);
					fgMatrix.set(fgSavedMatrix);
					float[] value = new float[9];
					bgMatrix.getValues(value);
					float newScale = newDist / oldDist;
					Log.i("IndoorMap", "newScale=" + newScale + ",value[0]="+value[0]);
					// Zooming out is stopped at matrix scale 1. For example, a saved scale of 1.2
					// pinched by 0.5 would give 0.6, so the factor becomes 1/1.2 and the result is
					// exactly 1.
					if(value[0]*newScale<1&&newScale<1){
						newScale = 1/value[0];
					}
					// Zooming in is refused once the saved scale is already above 3, so a single
					// pinch can still pass 3.
					if(value[0]>3&&newScale>1){
						newScale = 1;
					}
					Log.i("IndoorMap", "newScale1=" + newScale);
					bgMatrix.postScale(newScale, newScale, mid.x, mid.y);
					// Replaces rather than multiplies the live factor, because newScale is always
					// relative to the gesture's saved matrix.
					ball.setOnTouchRealTimeScaleFactor(newScale);
				}
				if (lastEvent != null && event.getPointerCount() == 3) {
					newRot = rotation(event);
				}
				
			}
			
			break;

		}
		
		backgroundImgView.setImageMatrix(bgMatrix);
		float[] matrixVal = new float[9];
		bgMatrix.getValues(matrixVal);
		ball.x = matrixVal[2];
		ball.y = matrixVal[5];
		drawable.invalidateSelf();
		foregroundImgView.setImageMatrix(fgMatrix);
		return true;
	}
	
	/**
	 * Moves the marker's base coordinates 100 px right and down per call; it does not itself
	 * invalidate the drawable.
	 */
	public void onChange(View v){
		x+=100;
		y+=100;
		ball.setInit(x,y);
	}

	/**
	 * Distance between the first two pointers; callers require two pointers to be down.
	 */
	@SuppressLint("FloatMath")
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, used as the zoom pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Angle of the line from pointer 1 to pointer 0, in degrees within (−180, 180].
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Registers this activity for the image callback before starting the display, so updateImg
	 * receives the loaded bitmap.
	 */
	private void showData() {
		ImageManager2.from(mContext).clear();
		ImageManager2.from(mContext).setImgListener(mapPath, this);
		ImageManager2.from(mContext).displayImage(backgroundImgView, mapPath, -1);
        
		// The bounding box of the beacon points limits where onNav may draw. It assumes each
		// entry has at least two values.
		if (point.length > 0) {
			minX = point[0][0];
			maxX = minX;
			minY = point[0][1];
			maxY = minY;
			for (int i = 0; i < point.length; i++) {
				if (minX > point[i][0]) {
					minX = point[i][0];
				}
				if (maxX < point[i][0]) {
					maxX = point[i][0];
				}
				if (minY > point[i][1]) {
					minY = point[i][1];
				}
				if (maxY < point[i][1]) {
					maxY = point[i][1];
				}
			}
		}
		
	}

	/**
	 * Even-odd ray test: each polygon edge that straddles test's y and crosses to the right of
	 * test flips the result. Horizontal edges fail the straddle check, so their division never
	 * runs. For the square (0,0),(10,0),(10,10),(0,10), the point (5,5) crosses only the x = 10
	 * edge and is inside.
	 */
	public boolean contains(double[] test) {
		int i;
		int j;
		boolean result = false;
		for (i = 0, j = point.length - 1; i < point.length; j = i++) {
			if ((point[i][1] > test[1]) != (point[j][1] > test[1])
					&& (test[0] < (point[j][0] - point[i][0]) * (test[1] - point[i][1])
							/ (point[j][1] - point[i][1]) + point[i][0])) {
				result = !result;
			}
		}
		return result;
	}

	/**
	 * Any non-empty message is shown; only a map-info failure switches to the retry view, and
	 * trace upload failures only show the message.
	 */
	@Override
	public void onError(String cmd, String message) {
		Log.i("FragmentMap", "map error");
		if(message!=null&&!message.equals("")){
			MyToast.showText(message);
		}
		
		if(cmd.equals(Utils.CmdMapInfo)){
			mLoadView.showResetLoad();
			mapLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Any exception while parsing, including a missing result object or nav_pic_id, goes to
	 * onError with an empty message.
	 */
	@Override
	public void onComplete(String cmd, String result) {
		Log.i("FragmentMap", "map result = " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean success = resultObj.optBoolean("success");
			String message = resultObj.optString("message");

			if (success) {
				if(cmd.equals(Utils.CmdMapInfo)){
					JSONObject objData = resultObj.optJSONObject("data");
					
					String strScale = objData.optString("scale");
					if (!strScale.equals("")) {
						// An empty scale leaves the previous value, initially 0.
						scale = Float.parseFloat(strScale);
					}
					picId = objData.getInt("nav_pic_id");
					mapPath = objData.optString("map_file_path");
					
					JSONArray dataArray = objData.optJSONArray("map_detail");
					if (dataArray != null && dataArray.length() > 0) {

						// All three arrays are replaced together, so an index always refers to the
						// same beacon. An empty or missing map_detail keeps the previous arrays.
						beaId = new String[dataArray.length()];
						point = new double[dataArray.length()][];
						beaconHeight = new double[dataArray.length()];
						
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							// Built in the same uuid,major,minor order that onNav uses for
							// detected beacons.
							beaId[i] = dataObj.getString("uuid")+","+dataObj.getString("major")+","+dataObj.getString("minor");
							beaconHeight[i] = 1000;							
							String coordinate = dataObj.getString("coordinate");
							String[] arrStr = coordinate.split(",");
							double[] p = new double[arrStr.length];
							for (int j = 0; j < arrStr.length; j++) {
								p[j] = Double.parseDouble(arrStr[j]);
							}
							point[i] = p;
							Log.i("FragmentMap", "beaId = " + beaId[i]+",p[0]="+p[0]+",p[1]="+p[1]);
						}
					}
					
					// Runs even when no beacons were listed, so the image still loads.
					showData();
				}else if(cmd.equals(Utils.CmdNavTrace)){
					// A successful trace upload clears the filtered upload list.
					listUploadPoint.clear();
				}
				
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			onError(cmd, "");
		}
	}

	@Override
	public void onResetLoadClick() {
		loadData();
	}
	
	/** 信标不足时显示百度地图 */
	private void updateUI(){
		// With three or more beacons the indoor view stays and no further check is posted.
		// Otherwise the check reposts itself every second through message 3. linearBDMap is
		// assigned in initBaiDuMap.
		if(Utils.beacons!=null&&Utils.beacons.size()>2){
			linearBDMap.setVisibility(View.GONE);
			return;
		}else{
			mapLayout.setVisibility(View.GONE);
			linearBDMap.setVisibility(View.VISIBLE);
			if(isShowDialog){
				isShowDialog = false;
				initOverlay();
			}
			mHandler.sendEmptyMessageDelayed(3, 1000);
		}
		
	}
	
	/**
	 * The work is posted to the UI thread because it touches views and image sizes.
	 */
	@Override
	public void updateImg(String url, final Bitmap bitmap) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				imgWidth = bitmap.getWidth();
				imgHeight = bitmap.getHeight();
				mLoadView.setVisibility(View.GONE);
				mapLayout.setVisibility(View.VISIBLE);
				
                 // Copies the image onto a white RGB_565 bitmap and marks each beacon with a red
                 // circle of radius 10 at its coordinates in image pixels.
                 Bitmap canvasBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565); 
    			 Canvas canvas = new Canvas(canvasBmp); 
    			 // 画布背景为白色 
    			 canvas.drawRGB(255, 255, 255);

    			// 画底图 
   			 canvas.drawBitmap(bitmap, 0, 0, null);

		    	Paint p = new Paint(); 
    			 // 在每个信标位置画红点 
    			 p.setColor(Color.RED);
    			 for(int i=0;i<point.length;i++){
    				 canvas.drawCircle((float) point[i][0], (float) point[i][1], 10, p);
    			 }

    			 p.setAntiAlias(true);

    			 // 重新设定底图 
    			 bm = canvasBmp;
    			 // Cancels any pending message-0 ticks and then triggers scaling and locator setup
    			 // with the new bitmap.
    			 mHandler.removeMessages(0);
    			 mHandler.sendEmptyMessage(1);
 
			}
		});
		
	}
	
	/**
	 * Message-0 tick counter: the first tick shows the keep-still hint, and re-posting stops after
	 * the sixth.
	 */
	private int count = 0;
	/**
	 * Animation frame index 1 to 10 for message 4, reset to 0 after the last frame.
	 */
	private int moveCount = 0;
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
            case 0:
                if (count == 0) {
                    MyToast.showText(R.string.text_not_move);
                }
                count++;
                onNav();
                if (count != 6) {
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
                break;
	        // Must follow updateImg, because it needs bm and the image size for
	        // generateBackgroundBmp and loadIndoorMap.
	        case 1:
	        	backgroundImgView.setImageBitmap(generateBackgroundBmp());
	        	loadIndoorMap();
	            break;
            // Locator loop started from the nav button; it keeps re-posting every second until
            // onPause removes it.
            case 2:
            	onNav2();
                mHandler.sendEmptyMessageDelayed(2, 1000);
                break;
            case 3:
            	Log.i("FragmentMap", "update ui");
            	updateUI();
                break;
            // Frame k draws oldShowPoint + k·step, so frame 10 reaches showPoint. For example,
            // from (100,100) to (200,150) the step is (10,5) and frame 3 draws (130,115).
            case 4:
            	moveCount++;
            	if(moveCount<=10){
            		double[] d = new double[]{oldShowPoint[0]+stepX*moveCount,oldShowPoint[1]+stepY*moveCount};
            		drawPoint(d);
            		mHandler.sendEmptyMessageDelayed(4, 100);
            	}else{
            		moveCount = 0;
            		mHandler.removeMessages(4);
            	}
            	
            	break;
	        default:
	            break;
	        }
	    };
	};

	/**
	 * Stops the locating ticks, the beacon-count check and the pulse while the activity is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(0);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
		handler.removeMessages(0);
	}
	
	/**
	 * Warns when fewer than three beacons are detected or fewer than three are mapped, once map
	 * data exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(Utils.beacons!=null&&point.length>0){
			synchronized (Utils.beacons) {
				if (Utils.beacons.size() < 3 || point.length < 3) {
					MyToast.showText(R.string.text_nav_local);
				}
			}
			
		}
		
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

	/**
	 * The calibrate image clears the candidate buffer and forces the next fix to be accepted at
	 * once; the nav image starts the message-2 locator loop.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgChange:
			MyToast.showText("校准");
			listLive.clear();
			isCheckPoint= true;
			break;
		case R.id.imgNav:
			mHandler.sendEmptyMessage(2);
			break;
		}
	}
	
	/**
	 * One tenth of the last accepted displacement, per animation frame.
	 */
	double stepX,stepY;
	LinearLayout linearBDMap;
	/**
	 * Builds a Baidu MapView without zoom or scale controls, fills the linearMap container with it
	 * and sets zoom level 18.
	 */
	private void initBaiDuMap(){
		BaiduMapOptions options = new BaiduMapOptions();
		options.zoomControlsEnabled(false);
		options.scaleControlEnabled(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mMapView = new MapView(mContext, options);
		linearBDMap = (LinearLayout) findViewById(R.id.linearMap);
		linearBDMap.addView(mMapView, params);
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
		mBaiduMap.setMapStatus(msu);
	}

	/**
	 * 初始化覆盖物
	 */
	@SuppressWarnings("deprecation")
	public void initOverlay() {
		// 设置普通marker
		latitude = Double.parseDouble(Utils.latitude);
		// Utils.latitude and Utils.longitude must hold numeric strings, or parseDouble throws. The
		// marker is placed there, the camera animates to it and a notice dialog is shown.
		longitude = Double.parseDouble(Utils.longitude);
		LatLng llA = new LatLng(Double.parseDouble(Utils.latitude),
				Double.parseDouble(Utils.longitude));
		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
				.zIndex(9).draggable(true);
		// 在地图上添加Marker，并显示
		mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));

		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(bdA);

		mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
			public void onMarkerDrag(Marker marker) {
			}

			public void onMarkerDragEnd(Marker marker) {
			}

			public void onMarkerDragStart(Marker marker) {
			}
		});
		LatLng ll = new LatLng(latitude, longitude);
		
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.animateMapStatus(u);
		showMapDialog("周边没有室内导航场所，推荐您去离您最近的万象城");
	}
	
	/**
	 * Plain notice with one neutral button, whose handler does nothing beyond the default dismiss.
	 */
	public void showMapDialog(String text) {
		new AlertDialog.Builder(IndoorMapActivity.this)
					.setMessage(text)
					.setNeutralButton(R.string.text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
	}
	
	/**
	 * Number of fixes counted toward the next trace upload.
	 */
	private int times = 0;
	/**
	 * On every 60th call, serializes the accepted points as {"dataList":[…]} with MapPoint's field
	 * names as keys, clears them and sends them with the user id, picId and http code. Counting
	 * happens per fix, not per accepted point.
	 */
	private void runCollect() {
		times++;
		if (times > 59) {
			Gson gson = new Gson();
			String jsonData = gson.toJson(listPoint);
			listPoint.clear();
			jsonData = "{\"dataList\":" + jsonData + "}";
			Log.i(Utils.TAG, "jsonData = "+jsonData);
			String[] arrData = new String[] { mApplication.mUserInfo.getStrId(),picId+"", jsonData,Utils.getHttpCode() };
			BeaconApplication.mWebService.getJson(Utils.CmdNavTrace, arrData, this);
			times = 0;
		}
	}
	
	/**
	 * Each interior point is added, then removed again when Utils.isAbandon rejects its two
	 * neighbouring legs and the direct span between the neighbours. The first and last points are
	 * never added, and lists shorter than three add nothing.
	 */
	private void updatePoint(){
		for(int i=1;i<listPoint.size()-1;i++){
			listUploadPoint.add(listPoint.get(i));
			double l1 = Utils.getDistance(listPoint.get(i-1).position_x,listPoint.get(i-1).position_y,listPoint.get(i).position_x,listPoint.get(i).position_y);
			double l2 = Utils.getDistance(listPoint.get(i).position_x,listPoint.get(i).position_y,listPoint.get(i+1).position_x,listPoint.get(i+1).position_y);
			double l3 = Utils.getDistance(listPoint.get(i-1).position_x,listPoint.get(i-1).position_y,listPoint.get(i+1).position_x,listPoint.get(i+1).position_y);
			boolean isAbandon = Utils.isAbandon(l1, l2, l3);
			if (isAbandon) {
				listUploadPoint.remove(listUploadPoint.get(listUploadPoint.size()-1));
			}
		}
		Log.i(Utils.TAG, "listUploadPoint ="+listUploadPoint.size());
	}
	
	/**
	 * Field names become the JSON keys of the trace upload.
	 */
	class MapPoint{
		double position_x;
		double position_y;
		String trace_time;
		
		public MapPoint(double x,double y,String time) {
			this.position_x = x;
			this.position_y = y;
			this.trace_time = time;
		}
	}
	
	private List<MapPoint> listUploadPoint = new ArrayList<MapPoint>();
	private List<MapPoint> listPoint = new ArrayList<MapPoint>();
	IndoorMap indoorMap;
	Picture pictureMarkers;
	Picture pictureBuilding;
	/**
	 * Needs imgWidth and imgHeight from updateImg. Beacons are registered with underscore-joined
	 * ids, which match the Guide ids from getPoint, and with coordinates truncated to ints.
	 */
	private void loadIndoorMap() {
		Log.i("getPoint", "imgWidth="+imgWidth+",imgHeight="+imgHeight+",scale="+scale);
		indoorMap = new IndoorMap(mapPath, imgWidth, imgHeight,scale);
        
		for (int i = 0; i < beaId.length; i++) {
			indoorMap.setPoint(beaId[i].replace(",", "_"), (int) this.point[i][0], (int) this.point[i][1],
					beaconHeight[i]);
		}
	}
	
	/**
	 * Like onNav1, but the fix comes from the IndoorMap locator without a polygon check; a null
	 * fix is skipped before it is counted for upload.
	 */
	private void onNav2() {
		if(Utils.beacons==null){
			return;
		}
		synchronized (Utils.beacons) {
			
			if (Utils.beacons.size() > 2 && point.length >= 3) {
				double[] test = getPoint();
				if(test==null){
					return;
				}
				runCollect();
				// Same jump filter as onNav1: far fixes must repeat three times close together
				// before the shown point moves.
				if(!isCheckPoint){
					if(Math.sqrt(Math.abs(test[0]-showPoint[0])*Math.abs(test[0]-showPoint[0])+Math.abs(test[1]-showPoint[1])*Math.abs(test[1]-showPoint[1]))>150){
						listLive.add(test);
						if(listLive.size()>1){
							double[] t1 = listLive.get(listLive.size()-1);
							double[] t2 = listLive.get(listLive.size()-2);
							if(Math.sqrt(Math.abs(t1[0]-t2[0])*Math.abs(t1[0]-t2[0])+Math.abs(t1[1]-t2[1])*Math.abs(t1[1]-t2[1]))>100){
								listLive.remove(0);
							}
							if(listLive.size()>2){
								isCheckPoint = true;
							}
						}
					}
				}
				if(isCheckPoint){
					if(listLive.size()==0){
						listLive.add(test);
					}
					double[] tempPoitn = new double[2];
					for(int i=0;i<listLive.size();i++){
						tempPoitn[0] +=listLive.get(i)[0];
						tempPoitn[1] += listLive.get(i)[1];
					}
					tempPoitn[0] = tempPoitn[0]/listLive.size();
					tempPoitn[1] = tempPoitn[1]/listLive.size();
					isCheckPoint = false;
					if(showPoint!=null){
						oldShowPoint = showPoint;
					}else{
						oldShowPoint = tempPoitn;
					}
					showPoint = tempPoitn;
					String time = Utils.date2Str(new Date(System.currentTimeMillis()));
					listPoint.add(new MapPoint(showPoint[0],showPoint[1], time));
					stepX = (showPoint[0]-oldShowPoint[0])/10;
					stepY = (showPoint[1]-oldShowPoint[1])/10;
					if(stepX==0&&stepY==0){
						drawPoint(showPoint);
					}else{
						mHandler.sendEmptyMessage(4);
					}
					listLive.clear();
				}
			}
		}
	}
	
	/**
	 * Builds a new locator for each call and passes one Guide per detected beacon that matches a
	 * configured id, with distance ×1000. The number of guides is not checked here.
	 */
	private double[] getPoint(){
		double[] temp = null;
		DynLocateManager locateManager = new DynLocateManager(indoorMap);
		ArrayList<Guide> guides = new ArrayList<Guide>();
		
		for (int i = 0; i < Utils.beacons.size(); i++) {
			for (int j = 0; j < beaId.length; j++) {
				String beaconId = Utils.beacons.get(i).getProximityUUID()+","+Utils.beacons.get(i).getMajor()+","+Utils.beacons.get(i).getMinor();
				if (beaconId.toLowerCase().equals(beaId[j].toLowerCase())) {
					String id = Utils.beacons.get(i).getProximityUUID()+"_"+Utils.beacons.get(i).getMajor()+"_"+Utils.beacons.get(i).getMinor();
					Log.i("getPoint", "beaconId=" + id+",distance ="+Utils.beacons.get(i).getDistance() * 1000);
					guides.add(new Guide(id, Utils.beacons.get(i).getDistance() * 1000));
				}
			}
		}
			try {
				SpaceCoordinate coordinate = locateManager.locateToCoordinate(guides);
				// The locator's result is divided by scale to return to map pixel units. If
				// locating throws, there is no point and null is returned.
				temp = new double[]{coordinate.getX()/scale,coordinate.getY()/scale};
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			Log.i("getPoint", "x=" + temp[0]+",y="+temp[1]);
			return temp;
	}

	/**
	 * The marker sits at its base coordinates (displayed-bitmap pixels) times the accumulated
	 * zoom, plus the background translation. For example, base (200,100), committed zoom 2, pinch
	 * 1.5 and translation (−100,−50) centre it at (500,250).
	 */
	private class Ball extends Drawable {
		private float old_final_scale_factor = 1.0f;
		private float real_time_scale_factor = 1.0f;
		public float x = 0,y = 0;
		private float init_x, init_y;
		private float scaled_init_x, scaled_init_y;

		public Ball(int x, int y) {
			super();
			this.init_x = x;
			this.init_y = y;
			this.scaled_init_x = this.init_x;
			this.scaled_init_y = this.init_y;
		}

		/**
		 * Committed zoom and in-progress pinch factor multiplied onto the base coordinates.
		 */
		private final void setScaledInitCoords() {
			scaled_init_x = init_x * old_final_scale_factor
					* real_time_scale_factor;
			scaled_init_y = init_y * old_final_scale_factor
					* real_time_scale_factor;
		}

		public void setInit(int x, int y) {
			this.init_x = x;
			this.init_y = y;
			setScaledInitCoords();
		}

		/**
		 * Called on each zoom MOVE with the factor relative to the gesture start.
		 */
		public void setOnTouchRealTimeScaleFactor(float factor) {
			this.real_time_scale_factor = factor;
			setScaledInitCoords();
		}

		/**
		 * Commits the pinch when a gesture ends or a scroll is applied, so later pinches build on
		 * it.
		 */
		public void setFinalTouchScaleFactor() {
			old_final_scale_factor *= real_time_scale_factor;
			real_time_scale_factor = 1.0f;
			setScaledInitCoords();
		}

		/**
		 * Centres the point bitmap on the computed position with a fixed alpha of 100 out of 255.
		 */
		@Override
		public void draw(Canvas canvas) {
			Paint paintMarkers = new Paint();
			paintMarkers.setAlpha(100);
			canvas.drawBitmap(bmPoint, scaled_init_x + x - bmPoint.getWidth() / 2,
					scaled_init_y + y - bmPoint.getHeight() / 2, paintMarkers);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public int getOpacity() {
			return 0;
		}
	}

}
