/*
 * A three-tab day/week/month panel: once showDetailList runs, it inflates a layout holding a
 * ViewPager, builds three list pages each bound to a ConstellationDetailAdapter, and adds the
 * layout to itself. Tab clicks move the pager. Each selected page slides a cursor image under the
 * tabs, highlights that tab's label and resizes the pager to that page's cached list height. The
 * listeners read the fields that showDetailList fills (view, cursor, tabs, viewList, listHeight),
 * and they are only attached inside it.
 */
package com.rentaren.view;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentaren.adapter.ConstellationDetailAdapter;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.utils.ImageManager2;

import java.util.ArrayList;
import java.util.List;

public class ConstellationView extends RelativeLayout {

	private Context mContext;
	List<String[]> mWeekList = new ArrayList<String[]>();
	List<String[]> mTodayList = new ArrayList<String[]>();
	List<String[]> mMonthList =  new ArrayList<String[]>();
	private ViewPager mViewPager;//页卡内容
	/**
	 * One cached height per page, in the order today, week, month; prepareData fills it and
	 * updatePageHeight reads it.
	 */
	int[] listHeight = new int[3];
	private ImageView cursor;// 动画图片
	private TextView dayTab, weekTab, monthTab;// 今日,本周,本月
	private List<LinearLayout> viewList;// Tab页面列表
	private View view;// 各个页卡

	/**
	 * InitImageView sets this; with the cursor a third of the screen wide it works out to 0, e.g.
	 * screen 1080 gives bmpW 360 and (360 - 360) / 2 = 0.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Index of the page last selected, 0 to 2, which onPageSelected uses to choose where the
	 * cursor slide starts.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度

	public ConstellationView(Context context, AttributeSet attrs) {
		super( context, attrs );
		mContext = context;
		
	}

	/**
	 * The order matters: view must be inflated before the Init methods and findViewById use it,
	 * and prepareData must fill viewList and listHeight before the adapter is built and setPage(0)
	 * reads listHeight. Each call inflates and adds one more layout to this view.
	 */
	public void showDetailList(List<String[]> list1, List<String[]> list2, List<String[]> list3) {
		mTodayList = list1;
		mWeekList = list2;
		mMonthList = list3;
		view = LayoutInflater.from( mContext ).inflate(
				R.layout.constellation_info_view, null );
		InitImageView();
		InitTextView();
		mViewPager = (ViewPager) view.findViewById( R.id.viewpager );
		prepareData();
		ViewPagerAdapter adapter = new ViewPagerAdapter( viewList );
		mViewPager.setAdapter( adapter );
		mViewPager.setOnPageChangeListener( new MyOnPageChangeListener() );
		setPage( 0 );
		this.addView( view );
	}

	/**
	 * 初始化Tab题头
	 */
	private void InitTextView() {
		dayTab = (TextView) view.findViewById( R.id.text1 );
		weekTab = (TextView) view.findViewById( R.id.text2 );
		monthTab = (TextView) view.findViewById( R.id.text3 );
		// The today tab starts highlighted to match page 0.
		dayTab.setTextColor( mContext.getResources().getColor(
				R.color.tab_normal_color ) );
		dayTab.setOnClickListener( new MyOnClickListener( 0 ) );
		weekTab.setOnClickListener( new MyOnClickListener( 1 ) );
		monthTab.setOnClickListener( new MyOnClickListener( 2 ) );
	}

	/**
	 * 初始化动画，这个就是页卡滑动时，下面的横线也滑动的效果，在这里需要计算一些数据
	 */
	private void InitImageView() {
		cursor = (ImageView) view.findViewById( R.id.cursor );
		// Element 0 of Utils.getScreen is used as the screen width, and the cursor gets one third
		// of it, one slot per tab.
		bmpW = Utils.getScreen( mContext )[0] / 3;// 获取图片宽度
		int screenW = Utils.getScreen( mContext )[0];// 获取分辨率宽度

		offset = (screenW / 3 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate( offset, 0 );
		cursor.setImageMatrix( matrix );// 设置动画初始位置
	}

	/**
	 * 填充数据
	 */
	private void prepareData() {
		ImageManager2.from( mContext ).clear();
		viewList = new ArrayList<LinearLayout>(); // 将要分页显示的View装入数组中
		LinearLayout lsv1 = (LinearLayout) LayoutInflater.from( mContext )
				.inflate( R.layout.detail_list_view, null );
		ListView listView = (ListView) lsv1.findViewById( R.id.listDetail );
		// The three page blocks differ only in the Utils command constant and the list passed to
		// the adapter.
		ConstellationDetailAdapter adapter = new ConstellationDetailAdapter(
				Utils.CmdTodayInfo,mContext, mTodayList );
		listView.setAdapter( adapter );
		LinearLayout llWeek = (LinearLayout) LayoutInflater.from( mContext )
				.inflate( R.layout.detail_list_view, null );
		ListView listViewLs = (ListView) llWeek.findViewById( R.id.listDetail );
		ConstellationDetailAdapter adapter2 = new ConstellationDetailAdapter(
				Utils.CmdWeekInfo,mContext, mWeekList );
		listViewLs.setAdapter( adapter2 );
		LinearLayout llmonth = (LinearLayout) LayoutInflater.from( mContext )
				.inflate( R.layout.detail_list_view, null );
		ListView listViewLsmonth = (ListView) llmonth
				.findViewById( R.id.listDetail );
		ConstellationDetailAdapter adaptermonth = new ConstellationDetailAdapter(
				Utils.CmdMonthInfo,mContext,mMonthList);
		listViewLsmonth.setAdapter( adaptermonth );
		// Heights are measured once, after each adapter is set, and cached so that page switches
		// only look them up.
		listHeight[0] = Utils.getTotalHeightofListView( listView );
		listHeight[1] = Utils.getTotalHeightofListView( listViewLs );
		listHeight[2] = Utils.getTotalHeightofListView( listViewLsmonth );
		// Add order fixes the page indices (0 today, 1 week, 2 month), which must match listHeight
		// and the tab listener indices.
		viewList.add( lsv1 );
		viewList.add( llWeek );
		viewList.add( llmonth );
	}

	/**
	 * Called once on setup and again from onPageSelected; index must be 0 to 2, or listHeight
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setPage(int index) {
		mViewPager.setCurrentItem( index );
		updatePageHeight( index );
	}

	private void updatePageHeight(int index) {

		Log.i( Utils.TAG, "height=" + listHeight[index] );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT );
		// An explicit height replaces WRAP_CONTENT: 60 pixels are added to the measured list, e.g.
		// 840 becomes 900. New params replace whatever the pager had.
		params.height = listHeight[index] + 60;

		mViewPager.setLayoutParams( params );
		mViewPager.invalidate();
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// This only moves the pager; tab colours and the cursor change in onPageSelected.
			mViewPager.setCurrentItem( index );
		}
	};

	/**
	 * Resets all three labels so that onPageSelected can then highlight only the selected one.
	 */
	private void setTitleNormal() {
		dayTab.setTextColor( mContext.getResources().getColor(
				R.color.btn_color ) );
		weekTab.setTextColor( mContext.getResources().getColor(
				R.color.btn_color ) );
		monthTab.setTextColor( mContext.getResources().getColor(
				R.color.btn_color ) );
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Set when the listener is created in showDetailList, after InitImageView, so offset and
		 * bmpW are already computed; e.g. bmpW 360 and offset 0 give one = 360 and two = 720.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			setTitleNormal();
			// The modulo maps position into 0 to 2; with exactly three pages it leaves position
			// unchanged.
			switch (position % viewList.size()) {
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation( one, 0, 0, 0 );
				} else if (currIndex == 2) {
					animation = new TranslateAnimation( two, 0, 0, 0 );
				}
				dayTab.setTextColor( mContext.getResources().getColor(
						R.color.tab_normal_color ) );
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation( offset, one, 0, 0 );
				} else if (currIndex == 2) {
					animation = new TranslateAnimation( two, one, 0, 0 );
				}
				weekTab.setTextColor( mContext.getResources().getColor(
						R.color.tab_normal_color ) );
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation( offset, two, 0, 0 );
				} else if (currIndex == 1) {
					animation = new TranslateAnimation( one, two, 0, 0 );
				}
				monthTab.setTextColor( mContext.getResources().getColor(
						R.color.tab_normal_color ) );
				break;
			}
			// Updated only after the switch, because the switch needs the previous page to pick
			// the slide's start point.
			currIndex = position % viewList.size();
			// setFillAfter keeps the cursor at its end position after the 300 ms slide instead of
			// jumping back.
			animation.setFillAfter( true );
			animation.setDuration( 300 );
			cursor.startAnimation( animation );
			// Resizes the pager to the newly selected page's list height.
			setPage( position );
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * 定义适配器
	 */
	class ViewPagerAdapter extends PagerAdapter {

		private List<LinearLayout> views;

		/**
		 * The adapter keeps the prebuilt page list itself, and destroyItem does nothing, so pages
		 * are never removed once added.
		 */
		public ViewPagerAdapter(List<LinearLayout> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * 是否是生成的这个view
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view as its key, so an identity comparison is
			// enough.
			return view == object;
		}

		/**
		 * 销毁
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * 实例化
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).removeView( views.get( position ) );
			((ViewPager) container).addView( views.get( position ), 0 );
			// The view was removed and then re-added at index 0 just above, so calling this again
			// for a page already in the pager never adds a child that still has a parent.
			return views.get( position );
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			super.restoreState( state, loader );
		}

	}
}
