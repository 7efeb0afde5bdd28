/*
 * Shows three paged lists of purchasable items, one per query name in cmd, in a ViewPager with a
 * sliding underline cursor, plus a two-level dropdown menu that sets the category and area header
 * texts. showDetailList must run before anything else: it inflates the layout, builds the three
 * pages and their list adapters, then selects tab 0. Selecting a tab posts a delayed message whose
 * handler calls loadData, which sends a request through BeaconApplication.mWebService with this
 * view as the listener. onComplete and onError then fill the tab's list in allListData and switch
 * between the list, the no-data text and the load view. Every per-tab array shares the index 0 to
 * 2, and current names the tab that callbacks act on.
 */
package com.rentaren.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentaren.adapter.BuyAdapter;
import com.rentaren.adapter.ViewPagerAdapter;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.BuyDetailActivity;
import com.rentaren.beacon.BuyShopActivity;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.BuyItemPo;
import com.rentaren.utils.ImageManager2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CommonListener so each list response reaches onComplete or onError; the command
 * string carries the tab index back.
 */
public class BuyView extends RelativeLayout implements CommonListener {

	/**
	 * One item list per tab. The lists are cleared and refilled in place and never replaced,
	 * because each page's adapter is built over the list instance present at prepareData time.
	 */
	List<List<BuyItemPo>> allListData = new ArrayList<List<BuyItemPo>>();
	BuyAdapter[] allAdapter = new BuyAdapter[3];//三个列表的适配器
	PackageListView[] mListView = new PackageListView[3];
	TextView[] mTextNoData = new TextView[3];
	LoadView[] mLoadView = new LoadView[3];
	/**
	 * Server page requested next for each tab; pull-to-refresh resets it to 1 and load-more
	 * increments it before the request.
	 */
	int[] loadPage = {1, 1, 1}; //当前获取的列表的页数
	int pageCount = 4;   //列表加载数据的有多少页
	/**
	 * Set from is_the_end in each response; while true, load-more does nothing and showData passes
	 * the bare item count.
	 */
	boolean[] isEnd = new boolean[3];  //加载的结果是否到最后
	/**
	 * Updated by loadData, which runs 500 ms after a tab is selected, so it can lag behind
	 * currIndex during that window.
	 */
	int current = 0;  //当前viewpager选中是哪项
	View view;

	/**
	 * Query name per tab, sent first in the request; its order matches the tab titles and pages.
	 */
	String[] cmd = {"nearest", "hotest", "latest"};
	
	private ImageView cursor;// 动画图片
	private TextView t1, t2, t3;//页卡头标
	private int offset = 0;// 动画图片偏移量
	/**
	 * Tab the cursor underline sits on; onPageSelected animates from it and then updates it at
	 * once.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	ViewPager mViewPager;//页卡切换

	List<View> viewList;// 把需要滑动的页卡添加到这个list中
	ViewPagerAdapter viewPagerAdapter;// 填充ViewPager的数据适配器
	
	//menu
	LinearLayout mLayoutMenu;
	TextView mTextCategory;
	TextView mTextArea;
	LinearLayout mLayoutItemMenu1;
	LinearLayout mLayoutItemMenu2;
	ListView lv1;
	ListView lv2;
	
	String[] arrCategory1 = {"全部分类", "电影", "美食", "酒店", "休息娱乐", "旅游", "购物", "生活服务"};
	/**
	 * Must hold one entry per arrCategory1 item in the same order, since the menu looks
	 * sub-entries up by top-level position; an empty array makes that top-level entry a final
	 * choice on its own.
	 */
	List<String[]> listSubCategory1 = new ArrayList<String[]> ();
	String[] arrCategory2 = {"福田区", "罗湖区", "南山区", "宝安区", "龙岗区", "龙华新区", "盐田区", "光明新区"};
	/**
	 * Same position-for-position rule as listSubCategory1, here against arrCategory2.
	 */
	List<String[]> listSubCategory2 = new ArrayList<String[]> ();
	/**
	 * 1 while the category menu is open and 2 for the area menu; decides which header text a menu
	 * click writes to and which sub-entry table MenuAdapter1 checks for arrows.
	 */
	private int currentCategory = 1;
	
	private Context mContext;

	/**
	 * Creates the three empty tab lists and the sub-entry tables; no views exist until
	 * showDetailList is called.
	 */
	public BuyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		allListData.add(new ArrayList<BuyItemPo>());
		allListData.add(new ArrayList<BuyItemPo>());
		allListData.add(new ArrayList<BuyItemPo>());
		
		listSubCategory1.add(new String[]{});
		listSubCategory1.add(new String[]{});
		listSubCategory1.add(new String[]{"全部", "代金券", "蛋糕甜点", "火锅", "自助餐", "小吃快餐", "日韩料理", "川湘菜", "粤菜", "江浙菜"});
		listSubCategory1.add(new String[]{});
		listSubCategory1.add(new String[]{"全部","KTV","其他娱乐","温泉/洗浴","桌游/电玩","运动健身"});
		listSubCategory1.add(new String[]{"全部","周边游","境外游","景点门票","国内游"});
		listSubCategory1.add(new String[]{"全部","女装","男装","内衣","鞋靴","食品","家居日用","美妆"});
		listSubCategory1.add(new String[]{"全部","婚纱摄影","个性写真","亲子摄影","其他摄影","培训课程","其他生活","汽车服务"});
		
		listSubCategory2.add(new String[]{"全部","CBD中心区","香蜜湖","梅林","华强北","皇岗","车公庙","竹子林","市民中心","上沙/下沙"});
		listSubCategory2.add(new String[]{"全部","东门","水库","万象城","国贸","莲塘","笋岗","田贝/水贝","泥岗"});
		listSubCategory2.add(new String[]{});
		listSubCategory2.add(new String[]{});
		listSubCategory2.add(new String[]{});
		listSubCategory2.add(new String[]{});
		listSubCategory2.add(new String[]{});
		listSubCategory2.add(new String[]{});

	}
	
	/**
	 * InitImageView has to run before MyOnPageChangeListener is built, because that listener
	 * computes its cursor distances from offset and bmpW when constructed. setPage(current) then
	 * starts the first load of tab 0 after the usual delay.
	 */
	public void showDetailList() {
		view = LayoutInflater.from(mContext).inflate(R.layout.buy_info_view, null);
		initMenu();
		
		InitImageView();
		InitTextView(); 

		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		prepareData();
		viewPagerAdapter = new ViewPagerAdapter();
		viewPagerAdapter.setList(viewList);// 绑定适配器
		mViewPager.setAdapter(viewPagerAdapter);// 加载适配器
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		setPage(current);
		
		
		addView(view);
	}

	/**
	 * Empties the given tab's list, puts the current tab into its loading state and requests page
	 * again at its existing loadPage value.
	 */
	public void reloadData(int page, boolean isLoad) {
		allListData.get(page).clear();
		mLoadView[current].showProgress();
		mTextNoData[current].setVisibility(GONE);
		mListView[current].setVisibility(GONE);
		
		refreshLoad(page);
	}

	//根据页卡序号加载列表数据
	public void loadData(int page, boolean isLoad) {
		//已经加载过的不刷新
		if(allListData.get(page).size()!=0&&!isLoad&&current!=page){
			current = page;

			
		} else {
			current = page;
			
			if(allListData.get(page).size()==0||isLoad){
				mLoadView[current].showProgress();
				mTextNoData[current].setVisibility(GONE);
				mListView[current].setVisibility(GONE);
			}
			refreshLoad(page);
		}
		
	}
	
	/**
	 * Refreshes the location first so the request carries current longitude and latitude. The
	 * command is CmdDiscovery with the tab index appended, so tab 2 gives CmdDiscovery followed by
	 * "2", which onComplete strips to recover the index.
	 */
	private void refreshLoad(int page){
		Utils.getLocation(mContext);

		// Positional request fields: query name, city code, two empty fields, longitude, latitude,
		// page number as text and the HTTP code from Utils.
		String[] arrData = {cmd[page], Utils.currentCityCode, "", "", Utils.longitude, Utils.latitude, loadPage[page] + "", Utils.getHttpCode()};
		
		BeaconApplication.mWebService.getJson(Utils.CmdDiscovery+page, arrData, this);
	}
	
	/**
	 * The overlay itself and both header buttons share mOnClickListener, which tells them apart by
	 * view id.
	 */
	private void initMenu() {
		mLayoutMenu = (LinearLayout) view.findViewById(R.id.menuLayout);
		mLayoutItemMenu1 = (LinearLayout) view.findViewById(R.id.linearMenu1);
		mLayoutItemMenu2 = (LinearLayout) view.findViewById(R.id.linearMenu2);
		mTextCategory = (TextView) view.findViewById(R.id.textCategory);
		mTextArea = (TextView) view.findViewById(R.id.textArea);
		lv1 = (ListView) view.findViewById(R.id.listView1);
		lv2 = (ListView) view.findViewById(R.id.listView2);
		
		mLayoutMenu.setOnClickListener(mOnClickListener);
		mLayoutItemMenu1.setOnClickListener(mOnClickListener);
		mLayoutItemMenu2.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Opens the overlay with the top-level entries on the left and the sub-entries of entry 0 on
	 * the right. New adapters are made on every open, so earlier selections are not shown again.
	 */
	private void showMenu(final String[] arrCategory, final List<String[]> listSubCategory) {
		mLayoutMenu.setVisibility(View.VISIBLE);
		lv1.setAdapter(new MenuAdapter1(arrCategory));
		lv2.setAdapter(new MenuAdapter2(listSubCategory.get(0)));
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MenuAdapter1)lv1.getAdapter()).selectItem(position);
				// An entry with sub-entries only swaps the right-hand list and keeps the menu
				// open; an entry without them is the final choice, written to the header of the
				// open menu, after which the menu closes and both arrows point down again.
				if(listSubCategory.get(position).length>0) {
					lv2.setAdapter(new MenuAdapter2(listSubCategory.get(position)));
				} else {
					if(currentCategory == 1) {
						mTextCategory.setText(arrCategory[position]);
					} else if(currentCategory == 2) {
						mTextArea.setText(arrCategory[position]);
					}
					mLayoutMenu.setVisibility(View.GONE);
					mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
					mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				}
			}
		});
		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MenuAdapter2)lv2.getAdapter()).selectItem(position);
				// A sub-entry always ends the choice; its text replaces the header text of
				// whichever menu is open.
				if(currentCategory == 1) {
					mTextCategory.setText(((MenuAdapter2)lv2.getAdapter()).getItem(position));
				} else if(currentCategory == 2) {
					mTextArea.setText(((MenuAdapter2)lv2.getAdapter()).getItem(position));
				}
				mLayoutMenu.setVisibility(View.GONE);
				mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
			}
		});
	}

	/*** 初始化头标 */
	private void InitTextView() {
		t1 = (TextView) view.findViewById(R.id.text1);
		t2 = (TextView) view.findViewById(R.id.text2);
		t3 = (TextView) view.findViewById(R.id.text3);

		// Tab 0 starts highlighted; onPageSelected later resets all titles through setTitleNormal
		// and highlights only the selected one.
		t1.setTextColor(mContext.getResources().getColor(R.color.tab_normal_color));
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		t3.setOnClickListener(new MyOnClickListener(2));
	}

	/*** 初始化动画 */
	private void InitImageView() {
		cursor = (ImageView) view.findViewById(R.id.cursor);
		// The cursor is one third of the screen wide, so offset works out to zero: with a 1080 px
		// screen, bmpW is 360 and offset is (360 - 360) / 2 = 0.
		bmpW = Utils.getScreen(mContext)[0] / 3;
		int screenW = Utils.getScreen(mContext)[0];
		offset = (screenW / 3 - bmpW) / 2;
		// imgageview设置平移，使下划线平移到初始位置（平移一个offset）
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/*** 准备好列数据 */
	private void prepareData() {
		ImageManager2.from(mContext).clear();
		viewList = new ArrayList<View>();
		LinearLayout view;
		// Builds one page per tab; each page has its own list, no-data text and load view, stored
		// at the tab's index.
		for(int i=0;i<3;i++){
			view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.buy_list_view, null);
			mListView[i] = (PackageListView) view.findViewById(R.id.listview);
			mTextNoData[i] = (TextView) view.findViewById(R.id.textNoData);
			mLoadView[i] = (LoadView) view.findViewById(R.id.loadView);
			// The retry button on every page forces a load of the current tab through
			// loadData(current, true).
			mLoadView[i].setBtnResetLoadOnClickListener(mBtnResetLoadOnClickListener);
			
			allAdapter[i] = new BuyAdapter(mContext, allListData.get(i));
			mListView[i].setAdapter(allAdapter[i]);
			
			// Both callbacks work on current, not on the loop index, so they always affect the tab
			// whose state current names.
			mListView[i].setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh calls refreshLoad directly, so the list stays visible;
					// isRefresh makes onComplete clear the tab's items before adding the new first
					// page.
					CurrentRefresh = LoadHeaderRefresh;

					isRefresh[current] = true;
					loadPage[current] = 1;
					refreshLoad(current);
				}

				@Override
				public void onLoadMoring() {
					// Load-more stops once isEnd is set. With isRefresh false, the next page's
					// items are appended to the existing ones.
					if(!isEnd[current]){
						isRefresh[current] = false;
						CurrentRefresh = LoadFooterRefresh;
						
						loadPage[current]++;
						loadData(current, false);
					}
				}
			});
			mListView[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BeaconLog.i(Utils.TAG, "onclickitem");
					// Row 0 is not a data row, so rows are shifted by one: row 3 opens item 2 of
					// the current tab.
					if(position > 0) {
						Intent i = new Intent(mContext, BuyShopActivity.class);
						i.putExtra("shopid", allListData.get(current).get(position-1).getShopId()+"");
						// Both pages need the commodity id. Shops with several commodities open the
						// shop page; otherwise the same intent is redirected to the detail page.
						i.putExtra("commodityid", allListData.get(current).get(position-1).getCommodityId()+"");
						if(!allListData.get(current).get(position-1).isMoreCommodity()) {
							i.setClass(mContext, BuyDetailActivity.class);
						}
						Utils.startActivity(mContext, i, false, false);
					}
				}
			});
			
			viewList.add(view);
		}
		
	}

	BtnResetLoadOnClickListener mBtnResetLoadOnClickListener = new BtnResetLoadOnClickListener() {

		@Override
		public void onResetLoadClick() {
			loadData(current, true);
		}
	};

	/*** 定义点击事件监听 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Tapping a title only changes the pager's page; the cursor, title colours and loading
			// follow from onPageSelected.
			mViewPager.setCurrentItem(index);
		}
	}

	/*** 定义ViewPager的切换监听器 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed once when the listener is built, so bmpW and offset must already be set. With a
		 * 360 px cursor and zero offset, one is 360 and two is 720, the x positions of tabs 1 and
		 * 2.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			setTitleNormal();
			// Each case starts the cursor at the x position of the old tab (offset, one or two)
			// and ends it at the new tab's position.
			switch (position% viewList.size()) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				t1.setTextColor(mContext.getResources().getColor(R.color.tab_normal_color));
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				t2.setTextColor(mContext.getResources().getColor(R.color.tab_normal_color));
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				t3.setTextColor(mContext.getResources().getColor(R.color.tab_normal_color));
				break;
			}
			currIndex = position% viewList.size();
			// Only a move between two different tabs creates an animation. Selecting the tab that
			// is already current leaves animation null and the cursor where it is.
			if (animation != null) {
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				cursor.startAnimation(animation);
			}
			// Reaching the page also schedules its load through setPage.
			setPage(position);
		}

	}

	//根据页卡序号加载列表数据
	public void setPage(int page) {
		mViewPager.setCurrentItem(page);
		BeaconLog.i(Utils.TAG, "page="+page);
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.arg1 = page;
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Created with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructed this view; arg1 carries the tab index and what is not checked.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loadData(msg.arg1, false);
		}
	};
	

	/** 默认的头标文字颜色  */
	private void setTitleNormal() {
		t1.setTextColor(mContext.getResources().getColor(R.color.btn_color));
		t2.setTextColor(mContext.getResources().getColor(R.color.btn_color));
		t3.setTextColor(mContext.getResources().getColor(R.color.btn_color));
	}

	@Override
	public void onError(String cmd, String message) {
		// Always works on current, whatever cmd says, and swaps the list and no-data text for the
		// load view's retry state; message is not shown.
		mListView[current].setVisibility(View.GONE);
		mTextNoData[current].setVisibility(View.GONE);
		mLoadView[current].showResetLoad();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "buy result = "+ result);
		// Any parsing failure, including a missing result object or a missing field in an item,
		// lands in the catch and is reported as an error with an empty message.
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");

			// optBoolean yields false when success is absent, so such a response is treated as a
			// failure and passed on with its message.
			Boolean isSuccess = resultObj.optBoolean("success");

			String message = resultObj.optString("message");

			JSONObject objData, dataObj;
			JSONArray dataArray;

			if (isSuccess) {
				if (cmd.contains(Utils.CmdDiscovery)) {
					// Recovers the tab index from the digits after CmdDiscovery, as appended in
					// refreshLoad.
					int currentItem = Integer.valueOf(cmd.substring(Utils.CmdDiscovery.length()));
					objData = resultObj.optJSONObject("data");

					String area;
					String commodity_id;
					String cat_name;
					String price;
					String original_price;
					String commodity_name;
					String commodity_img;
					String distance;
					int sold_num;
					String shop_id;
					int is_more_commodity;
					int is_compareable;
				
					isEnd[currentItem] = objData.getInt("is_the_end")==1;
					dataArray = objData.optJSONArray("dataList");
					if (dataArray != null) {
						// Only a pull-to-refresh response replaces the items; every other response
						// appends. When dataList is missing nothing is cleared or added, but
						// showData still runs.
						if (isRefresh[currentItem]) {
							allListData.get(currentItem).clear();
						}

						for (int i = 0; i < dataArray.length(); i++) {
							dataObj = dataArray.getJSONObject(i);

							// getString and getInt throw when a key is missing, so one incomplete
							// item ends parsing there, keeping the items already added, and the
							// catch reports an error.
							area = dataObj.getString("area");
							commodity_id = dataObj.getString("commodity_id");
							cat_name = dataObj.getString("cat_name");
							price = dataObj.getString("price");
							original_price = dataObj.getString("original_price");
							commodity_name = dataObj.getString("commodity_name");
							commodity_img = dataObj.getString("commodity_img");
							distance = dataObj.getString("distance");
							sold_num = dataObj.getInt("sold_num");
							shop_id = dataObj.getString("shop_id");
							is_more_commodity = dataObj.getInt("is_more_commodity");
							is_compareable = dataObj.getInt("is_compareable");
							
							BuyItemPo biPo = new BuyItemPo(shop_id, commodity_id, commodity_name, commodity_img, price, original_price, area, cat_name, distance, sold_num, is_more_commodity, is_compareable);

							
							allListData.get(currentItem).add(biPo);
						}
					}
					showData(currentItem);
				}
			} else {
				onError(cmd, message);
			}

		} catch (Exception e) {
			onError(cmd, "");
		}
	}

	/**
	 * An empty result hides the progress view and shows the no-data text.
	 */
	private void showData(int page) {
		if (allListData.get(page).size() > 0) {
			mListView[page].setVisibility(View.VISIBLE);
			mTextNoData[page].setVisibility(View.GONE);
			mLoadView[page].setVisibility(GONE);
			allAdapter[page].notifyDataSetChanged();

			int total;
			// While more pages remain, the total passed to onRefreshFinish is three above the item
			// count: 10 items give 13, and once isEnd is set the same 10 give 10.
			if (!isEnd[page]) {
				total = allListData.get(page).size()
						+ 3;
			} else {
				total = allListData.get(page).size();
			}
			mListView[page].onRefreshFinish(true, total);
		} else {
			mLoadView[page].setVisibility(GONE);
			mTextNoData[page].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Left-hand menu list; i is the highlighted row, -1 until selectItem is called.
	 */
	class MenuAdapter1 extends BaseAdapter {
		int i = -1;
	
		String[] data = new String[]{};
		ViewHolder holder;

		public MenuAdapter1(String[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void selectItem(int i) {
			this.i = i;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item_1, null);

				holder.imgSub = (ImageView) convertView.findViewById(R.id.imgSub);
				holder.textName = (TextView) convertView.findViewById(R.id.textView1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The submenu arrow comes from the sub-entries of the menu this adapter is showing.
			if((currentCategory == 2 ? listSubCategory2 : listSubCategory1).get(position).length > 0 ) {
				holder.imgSub.setVisibility(View.VISIBLE);
			} else {
				holder.imgSub.setVisibility(View.INVISIBLE);
			}
			
			// The selected row gets an opaque light grey background; other rows are set to fully
			// transparent, which also clears a colour left on a recycled view.
			if(position == i) {
				convertView.setBackgroundColor(0xffeaeaea);
			} else {
				convertView.setBackgroundColor(0x00ffffff);
			}
				
			holder.textName.setText(data[position]);

			return convertView;
		}

		private class ViewHolder {
			TextView textName;
			ImageView imgSub;
		
		}

	}
	
	/**
	 * Right-hand menu list; the row at i shows the check image and all others hide it, with -1
	 * meaning none.
	 */
	class MenuAdapter2 extends BaseAdapter {
		int i = -1;
	
		String[] data = new String[]{};
		ViewHolder holder;

		public MenuAdapter2(String[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public String getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void selectItem(int i) {
			this.i = i;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item_2, null);

				holder.imgSelect = (ImageView) convertView.findViewById(R.id.imgSelect);
				holder.textName = (TextView) convertView.findViewById(R.id.textView1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

				
			holder.textName.setText(data[position]);
			
			if(position == i) {
				holder.imgSelect.setVisibility(View.VISIBLE);
			} else {
				holder.imgSelect.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView textName;
			ImageView imgSelect;
		
		}

	}

	/**
	 * Per tab: true after pull-to-refresh and false after load-more; tells onComplete whether to
	 * clear before adding. Starts false, so the first response appends to the empty list.
	 */
	boolean[] isRefresh = new boolean[3];

	private int CurrentRefresh = 1;
	private int LoadFooterRefresh = 1;
	private int LoadHeaderRefresh = 2;

	/**
	 * Opening a menu records which one is open in currentCategory before showMenu, because the
	 * item listeners read it to pick the header text. A tap on the overlay itself closes it and
	 * resets both arrows.
	 */
	OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.linearMenu1:
				currentCategory = 1;
				mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_up, 0);
				showMenu(arrCategory1, listSubCategory1);
				break;
			case R.id.linearMenu2:
				currentCategory = 2;
				mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_up, 0);
				showMenu(arrCategory2, listSubCategory2);
				break;
			case R.id.menuLayout:
				v.setVisibility(View.GONE);
				mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				break;
			default:
				break;
			}
		}
	};
};
