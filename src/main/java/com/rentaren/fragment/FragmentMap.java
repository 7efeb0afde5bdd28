/*
 * Fetches a map description from the web service, shows the map image, and on a tap of the nav
 * button estimates the user's position and draws a marker on the map. The map request is sent by
 * loadData, and onComplete parses the reply into scale, mapPath, beaId and point. showData then
 * asks ImageManager2 for the image, and updateImg reveals the layout once it arrives. A nav tap
 * starts a handler countdown that calls onNav once per tick; on the fifth tick the trilaterated
 * position goes to drawPoint. Utils.beacons is shared with other code and is locked while it is
 * read here.
 */
package com.rentaren.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.photoview.PhotoView;
import com.rentaren.utils.ImageManager2;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMap extends BaseFragment implements View.OnClickListener, CommonListener,
		BtnResetLoadOnClickListener, ImageManager2.UpdateListener {

	View view;
	RelativeLayout mapLayout;
	private ImageView imgChange, imgNav, imgPoint;
	private boolean isShowFull = true;
	/**
	 * Map units per thousandth of a beacon distance; onNav divides by it, so a distance of 2.5
	 * with scale 5 gives 500. It stays 1.0 until a reply is parsed.
	 */
	private double scale = 1.0;
	private String mapPath = "";
	private PhotoView imgv;
	/**
	 * Parallel to point: beaId[i] is matched against a beacon's major, and point[i] holds that
	 * beacon's parsed coordinate values.
	 */
	int[] beaId;
	double[][] point;
	/**
	 * Set in updateImg from the loaded map bitmap and used by drawPoint1; both are zero before any
	 * image arrives.
	 */
	int imgWidth = 0, imgHeight = 0;
	private int count = 0;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.map_view, container, false);
		mapLayout = (RelativeLayout) view.findViewById(R.id.mapLayout);
		imgv = (PhotoView) view.findViewById(R.id.photoView);
		imgPoint = (PhotoView) view.findViewById(R.id.pointView);
		imgChange = (ImageView) view.findViewById(R.id.imgChange);
		imgNav = (ImageView) view.findViewById(R.id.imgNav);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = getActivity();
		mTabView.mTvTitle.setText(R.string.text_map);
		mTabView.mImgLeft.setVisibility(View.GONE);
		mLoadView.setBtnResetLoadOnClickListener(this);

		imgChange.setOnClickListener(this);
		imgNav.setOnClickListener(this);
	}

	
	
	
	/**
	 * Hides the map behind the progress view and asks for CmdMapInfo; the reply comes back through
	 * onComplete or onError on this fragment.
	 */
	public void loadData() {
		mLoadView.showProgress();
		mapLayout.setVisibility(View.GONE);
		String[] arrData = { Utils.getMerchantId(), Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdMapInfo, arrData, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgNav:
			// Resetting the count and dropping queued ticks makes a second tap restart the
			// countdown instead of running two tick chains at once.
			count = 0;
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
			break;
		}
		// Runs for every click, imgChange included.
		isShowFull = isShowFull ? false : true;
	}
	
	
	
	
	// Ticks once per second; the position is drawn on the fifth tick
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			BeaconLog.i("FragmentMap", "draw map");
			// The "do not move, locating in 5 seconds" toast appears only on the first tick.
			if(count == 0){
				MyToast.showToast(mActivity, "请勿移动，5秒后定位");
			}
			count ++ ;
			
			onNav();
			// The first tick runs at once and ticks 2 to 5 follow at one-second gaps, so the fifth
			// comes about four seconds after the tap and ends the chain.
			if(count != 5){
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}
			
		}
		
	};
	

	
	private void onNav() {
		if (Utils.beacons != null){
			synchronized (Utils.beacons) {
				// Trilateration needs three beacons and three map points; with fewer, the tick
				// passes without drawing.
				if(Utils.beacons.size() > 2 && point != null && point.length >= 3){
				// 计算到前三个信标的距离并找到对应坐标
				int[] idSort = new int[3];
				double[] d = new double[3];
				for (int i = 0; i < 3; i++) {
					// Uses the first three entries of Utils.beacons and turns each distance into
					// map units.
					d[i] = Utils.beacons.get(i).getDistance() * 1000 / scale;
					for (int j = 0; j < beaId.length; j++) {
						if (Utils.beacons.get(i).getMajor() == beaId[j]) {
							BeaconLog.i("FragmentMap", "idSort[i]=" + j
									+ ",beaId[j]=" + beaId[j]);
							// If no beaId matches a beacon's major, idSort[i] keeps its default of
							// 0 and point[0] is used for that beacon.
							idSort[i] = j;
							break;
						}
					}
					BeaconLog.i("FragmentMap", "i=" + i + ",idSort[i]="
							+ idSort[i] + ",d[i]=" + d[i] + ",,point[idSort[i]][0]="+point[idSort[i]][0]);
					
				}

				// The result is read as x in test[0] and y in test[1].
				double[] test = Utils.trilateration(point[idSort[0]][0],
						point[idSort[0]][1], d[0], point[idSort[1]][0],
						point[idSort[1]][1], d[1], point[idSort[2]][0],
						point[idSort[2]][1], d[2]);

				BeaconLog.i("FragmentMap", "d[0]=" + test[0] + ",d[1]="
						+ test[1]);
				BeaconLog.i("FragmentMap", "test[0]=" + test[0] + ",test[1]="
						+ test[1]);

				if(count == 5){
				drawPoint(test);
				}
				}
			}
		}
	}

	private void drawPoint(double[] d) {
		// Falls back to the bundled map drawable when the cache holds no live bitmap for mapPath,
		// and caches it under that key.
		Bitmap bm = ImageManager2.from(mActivity).mMemoryCache.get(mapPath);
		if (bm == null || bm.isRecycled()) {
			BeaconLog.i("FragmentMap", "not map");
			bm = Utils.readBitMap(mActivity, R.drawable.ditu);
			ImageManager2.from(mActivity).mMemoryCache.put(mapPath, bm);
		}
		BeaconLog.i("FragmentMap", "bm.getWidth()=" + bm.getWidth()
				+ ",bm.getHeight()=" + bm.getHeight());
		// Draws only when x is below the bitmap's width and y is below its height.
		if(d[0] < bm.getWidth() && d[1] < bm.getHeight()){
		Bitmap point = ImageManager2.from(mActivity).mMemoryCache.get("point");
		if(point == null || point.isRecycled()){
			BeaconLog.i("FragmentMap", "point not map");
			point = Utils.readBitMap(mActivity, R.drawable.icon_point);
			ImageManager2.from(mActivity).mMemoryCache.put("point", point);
		}
    	// Draws into a new bitmap so the cached map stays unchanged. The marker is centred on the
    	// point: a 40x40 marker at (300, 200) is drawn from (280, 180).
    	Bitmap canvasBmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBmp);

		canvas.drawBitmap(bm, 0, 0, null);
		canvas.drawBitmap(point, (float) d[0] - point.getWidth()/2, (float) d[1] - point.getHeight()/2, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);

		canvas.restore();

		imgv.setImageBitmap(canvasBmp);

		}
	}
	
	private void drawPoint1(double[] d) {
		// Draws the marker alone on a transparent bitmap sized to the loaded map, for the imgPoint
		// overlay. Bitmap.createBitmap throws if imgWidth or imgHeight is still zero.
		Bitmap point = Utils.readBitMap(mActivity,R.drawable.icon_point);
    	Bitmap canvasBmp = Bitmap.createBitmap(imgWidth, imgHeight,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBmp);

		canvas.drawBitmap(point, (float) d[0] - point.getWidth()/2, (float) d[1] - point.getHeight()/2, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);

		canvas.restore();

		imgPoint.setImageBitmap(canvasBmp);
	}

	
	
	
	
	
	
	
	
	
	
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		BeaconLog.i("FragmentMap", "hidden="+hidden);
		// Hiding stops any running countdown. Showing warns with text_nav_local when beacons or
		// map points are missing or fewer than three.
		if(hidden){
			mHandler.removeMessages(0);
			return;
		}
		if(Utils.beacons != null && point != null){
			synchronized (Utils.beacons) {
			if(Utils.beacons.size() < 3 || point.length < 3){
				MyToast.showText(R.string.text_nav_local);
			}	
		}
		}else{
			MyToast.showText(R.string.text_nav_local);
		}
		
		
	}

	// 加载数据
	private void showData() {
		// Registers this fragment as the listener for mapPath before display, so updateImg is
		// called when that image arrives.
		ImageManager2.from(mActivity).clear();
		ImageManager2.from(mActivity).setImgListener(mapPath, this);
		ImageManager2.from(mActivity).displayImage(imgv, mapPath, -1);
	}

	@Override
	public void onError(String cmd, String message) {
		// An empty message, as passed from the parse catch, skips the toast but still shows the
		// reset button, whose click calls loadData.
		if (message != null && !message.equals(""))
			MyToast.showText(message);

		mLoadView.showResetLoad();
		mapLayout.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i("FragmentMap", "map result = " + result);
		try {
			// Any exception here, such as a missing result object or a non-numeric scale, ends in
			// onError with an empty message.
			JSONObject resultObj = new JSONObject(result).optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");

			if (isSuccess) {
				if (cmd.equals(Utils.CmdMapInfo)) {
					JSONObject objData = resultObj.optJSONObject("data");

					scale = Double.parseDouble(objData.optString("scale"));
					mapPath = objData.optString("map_file_path");
					JSONArray dataArray = objData.optJSONArray("map_detail");
					if (dataArray != null) {
						beaId = new int[dataArray.length()];
						point = new double[dataArray.length()][];
						

						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							beaId[i] = Integer.parseInt(dataObj
									.getString("beacon_id"));

							// A coordinate such as "120.5,80" becomes [120.5, 80.0]. An entry with
							// fewer than two values throws at the log below and is reported
							// through onError.
							String[] arrStr = dataObj
									.getString("coordinate").split(",");
							double[] p = new double[arrStr.length];
							for (int j = 0; j < arrStr.length; j++) {
								p[j] = Double
										.parseDouble(arrStr[j]);
							}
							point[i] = p;
							BeaconLog
									.i("FragmentMap", "beaId = " + beaId[i]
											+ ",p[0]=" + p[0] + ",p[1]=" + p[1]);
						}
					}
					// Also runs when map_detail is absent, in which case beaId and point keep
					// their earlier values.
					showData();
				}// cmdMapInfo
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

	@Override
	public void updateImg(String url, final Bitmap bitmap) {
		// Posted to the UI thread because the body changes view visibility.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BeaconLog.i("FragmentMap","width="+bitmap.getWidth()+",height="+bitmap.getHeight());
				imgWidth = bitmap.getWidth();
				imgHeight = bitmap.getHeight();
				mLoadView.setVisibility(View.GONE);
				mapLayout.setVisibility(View.VISIBLE);
				mHandler.removeMessages(0);
			}
		});
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Umeng page timing, paired with onPageStart in onResume.
		MobclickAgent.onPageEnd("Map Page");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Map Page");
	}
}
