/*
 * A list view whose single header holds an ad carousel, a voucher row, a three-menu filter bar and
 * a hidden pull-to-refresh panel, and whose footer holds a load-more row. Touch handling drives
 * the panel's top padding through the DisplayMode states and calls the refresh listener when the
 * finger is lifted. The host must then call onRefreshFinish, which animates the panel closed
 * through a handler and resets the state. Scroll callbacks record the first visible row and ask
 * the menu listener to show or hide a floating filter bar. When the last row shows and the stored
 * total exceeds the row count, load-more is armed and fires once scrolling stops or flings.
 */
package com.rentaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentaren.beacon.BeaFragmentActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.beacon.VoucherActivity;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.ADInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BuyHomeListView extends ListView implements AbsListView.OnScrollListener {
	private View topView;
	private View headerView;

	private int headerViewHeight;
	private int downY;

	/**
	 * Moves from Pull_Down to Release_Refresh and back during a drag, to Refreshing on release,
	 * and back to Pull_Down in onRefreshFinish after a refresh.
	 */
	private DisplayMode currentState = DisplayMode.Pull_Down; // 当前刷新状态

	private LinearLayout filterBar;

	private OnRefreshListener mOnRefreshListener;
	private UpdateMenuListener mUpdateMenuListener;
	private UpdateMenuDataListener mUpdateMenuDataListener;

	private Animation upAnim;
	private Animation downAnim;

	private ProgressBar mProgressBar;
	private TextView tvState;
	private TextView tvLastUpdateTime;

	private View footerView;
	private int footerViewHeight;
	/**
	 * Set by onScroll while the last row is visible and more rows remain; onScrollStateChanged
	 * reads it to start load-more.
	 */
	private boolean isScroll2Bottom = false;
	/**
	 * Stays true from the start of a load-more until onRefreshFinish, so a second load-more cannot
	 * start meanwhile.
	 */
	private boolean isLoadMoving = false;
	private int total = 0;

	private int filterBarHeight = 0;
	public boolean isClick = false;
	private ImageView imgLoading;
	private AnimationDrawable animationDrawable = null;
	public int showTopHeight = 0;
	
	/**
	 * Static, so every instance shares it; true from the first move of a drag until the finger
	 * lifts.
	 */
	public static boolean isPull = false;

	public BuyHomeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The header is built first, so the top view comes before any rows and the footer comes
		// after them.
		initHeader();
		initFooter();
		setOnScrollListener(this);
	}

	private void initFooter() {
		footerView = LayoutInflater.from(getContext()).inflate(
				R.layout.activity_listview_refresh_footer, null);
		llLoadView = (LinearLayout) footerView.findViewById(R.id.llLoading);
		llMoreView = (LinearLayout) footerView.findViewById(R.id.llMore);
		textMore = (TextView) footerView.findViewById(R.id.textMore);
		// Measured before being attached, so its natural height is known up front.
		measureView(footerView);
		footerViewHeight = footerView.getMeasuredHeight();
		showLoading(false);
		footerView.setPadding(0, 0, 0, 0);
		addFooterView(footerView);
	}

	private void initHeader() {
		topView = LayoutInflater.from(getContext()).inflate(
				R.layout.buy_home_top_view, null);
		mAdView = (ScrollImgView) topView.findViewById(R.id.topScrollImg);
		headerView = topView.findViewById(R.id.headerView);
		imgLoading = (ImageView) headerView.findViewById(R.id.imgLoading);
		// Two frames of 100 ms each, looped; started only when the state becomes Refreshing.
		animationDrawable = new AnimationDrawable();
		animationDrawable.addFrame(
				getResources().getDrawable(R.drawable.img_load1), 100);
		animationDrawable.addFrame(
				getResources().getDrawable(R.drawable.img_load2), 100);
		animationDrawable.setOneShot(false);
		imgLoading.setImageDrawable(animationDrawable);
		mProgressBar = (ProgressBar) headerView
				.findViewById(R.id.pb_listview_header_progress);
		tvState = (TextView) headerView
				.findViewById(R.id.tv_listview_header_state);
		tvLastUpdateTime = (TextView) headerView
				.findViewById(R.id.tv_listview_header_last_update_time);

		tvLastUpdateTime.setText(BeaconApplication.mContext.getString(
				R.string.text_last_update_time, getLastUpdateTime()));

		measureView(headerView);

		headerViewHeight = headerView.getMeasuredHeight();
		Log.i("RefreshListView", "头布局的高度: " + headerViewHeight);
		// Measured while the panel still has no negative padding, so topViewHeight includes the
		// full panel height.
		measureView(topView);
		topViewHeight = topView.getMeasuredHeight();
		Log.i("RefreshListView", "topview height: " + topViewHeight);

		// A top padding of minus the panel height hides it completely; hideHeader and onTouchEvent
		// treat this value as the hidden position.
		headerView.setPadding(0, -headerViewHeight, 0, 0);

		// Visible height of the top area with the panel hidden, e.g. top 400, panel 80 gives 320.
		showTopHeight = topViewHeight - headerViewHeight;

		filterBar = (LinearLayout) topView.findViewById(R.id.filterBar);
		measureView(filterBar);
		filterBarHeight = filterBar.getMeasuredHeight();

		mLayoutVoucher = (LinearLayout) topView.findViewById(R.id.layoutVoucher);
		mLayoutTakeOut = (LinearLayout) topView.findViewById(R.id.layoutTakeOut);
		mTextVoucher = (TextView) topView.findViewById(R.id.textVoucher);
		mTextEconomize = (TextView) topView.findViewById(R.id.textEconomize);
		
		mLayoutItemMenu1 = (LinearLayout) filterBar
				.findViewById(R.id.linearCatagory);
		mLayoutItemMenu2 = (LinearLayout) filterBar
				.findViewById(R.id.linearArea);
		mLayoutItemMenu3 = (LinearLayout) filterBar
				.findViewById(R.id.linearFilter);

		mLayoutVoucher.setOnClickListener(mOnClickListener);
		mLayoutTakeOut.setOnClickListener(mOnClickListener);
		mLayoutItemMenu1.setOnClickListener(mOnClickListener);
		mLayoutItemMenu2.setOnClickListener(mOnClickListener);
		mLayoutItemMenu3.setOnClickListener(mOnClickListener);

		mTextCategory = (TextView) filterBar.findViewById(R.id.textCategory);
		mTextArea = (TextView) filterBar.findViewById(R.id.textArea);
		mTextFilter = (TextView) filterBar.findViewById(R.id.textFilter);

		addHeaderView(topView);
	}

	LinearLayout mLayoutVoucher;
	LinearLayout mLayoutTakeOut;
	private TextView mTextVoucher;
	private TextView mTextEconomize;
	LinearLayout mLayoutItemMenu1;
	LinearLayout mLayoutItemMenu2;
	LinearLayout mLayoutItemMenu3;
	private TextView mTextCategory;
	private TextView mTextArea;
	private TextView mTextFilter;
	/**
	 * isClick is set first so onScroll stops toggling the floating bar while a menu is open; the
	 * voucher and take-out rows clear it again.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			isClick = true;
			switch (v.getId()) {
			case R.id.layoutVoucher:
				isClick = false;
				Intent intent = new Intent(BeaFragmentActivity.mBeaconActivity,
						VoucherActivity.class);
				// Concatenating with "" turns a null name into the text "null".
				intent.putExtra("couponName", couponName + "");
				Utils.startActivity(BeaFragmentActivity.mBeaconActivity,
						intent, false, false);
				break;
			case R.id.layoutTakeOut:
				isClick = false;
				break;
			case R.id.linearCatagory:
				currentCategory = 1;
				if (mUpdateMenuListener != null) {
					// The offset works out to minus the filter bar's position inside the list,
					// e.g. top 400, bar 50, panel 80 and topView.getTop() -100 give
					// -(400-50-80-100) = -170.
					mUpdateMenuListener
							.showSub(
									true,
									-(topViewHeight - filterBarHeight
											- headerViewHeight + topView
											.getTop()), currentCategory);
				}
				break;
			case R.id.linearArea:
				currentCategory = 2;
				if (mUpdateMenuListener != null) {
					mUpdateMenuListener
							.showSub(
									true,
									-(topViewHeight - filterBarHeight
											- headerViewHeight + topView
											.getTop()), currentCategory);
				}
				break;
			case R.id.linearFilter:
				currentCategory = 3;
				if (mUpdateMenuListener != null) {
					mUpdateMenuListener
							.showSub(
									true,
									-(topViewHeight - filterBarHeight
											- headerViewHeight + topView
											.getTop()), currentCategory);
				}
				break;

			default:
				break;
			}
		}
	};

	/** 模式启用LoadMore */
	private LinearLayout llLoadView;
	private LinearLayout llMoreView;
	private TextView textMore;

	/**
	 * 根据当前处于的状态,刷新View内容
	 */
	private void refreshHeaderViewState() {
		// Only the Refreshing branch shows the progress bar and starts the animation;
		// onRefreshFinish hides and stops them.
		if (currentState == DisplayMode.Pull_Down) {
			tvState.setText(R.string.text_pull_down_refresh);
		} else if (currentState == DisplayMode.Release_Refresh) {
			tvState.setText(R.string.text_release_refresh);
		} else if (currentState == DisplayMode.Refreshing) {
			mProgressBar.setVisibility(View.VISIBLE);
			tvState.setText(R.string.text_refreshing);
			animationDrawable.start();
		}
	}

	/**
	 * 获取当前时间的方法
	 */
	private String getLastUpdateTime() {
		// A new formatter is made on every call, so the text uses the device's current time and
		// time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	 * 初始化往上和往下的动画
	 */
	private void initAnimation() {
		// Both rotations turn about the view's centre over 500 ms, and fill-after keeps the final
		// angle once they finish.
		upAnim = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		upAnim.setDuration(500);
		upAnim.setFillAfter(true);

		downAnim = new RotateAnimation(-180f, -360f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnim.setDuration(500);
		downAnim.setFillAfter(true);
	}

	/**
	 * Measures a view that has no parent yet; the width spec is built from an unspecified parent
	 * size of 0.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; wrap_content and match_parent are measured
		// unbounded and report their natural height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	int topHeight = 0;
	private int firstVisibleItemPosition;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// While isLoading is true every touch is consumed, so the list cannot scroll either.
		if (isLoading) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			// The top view's offset at press time is added to the padding, so a drag that starts
			// with the header partly scrolled off does not jump.
			topHeight = topView.getTop();
			break;
		case MotionEvent.ACTION_MOVE:
			isPull = true;
			// downY is -1 after a lift; if the press event was not seen, the first move becomes
			// the anchor.
			if (downY == -1) {
				downY = (int) ev.getY();
				topHeight = topView.getTop();
			}

			if (currentState == DisplayMode.Refreshing) {
				break;
			}

			int moveY = (int) ev.getY();
			int diffY = moveY - downY;
			// The drag counts at half rate, e.g. panel 80, topHeight 0 and a 200 px drag give
			// -80+0+100 = 20, so the panel shows fully and the state becomes Release_Refresh.
			int paddingTop = -headerViewHeight + topHeight + diffY / 2; // -头布局的高度+偏移量
			// paddingTop=-头布局高度 完全隐藏
			// -头布局高度<paddingTop<0 部分显示
			// paddingTop>=0 显示完整

			if (firstVisibleItemPosition != 0
					|| paddingTop <= -headerViewHeight) {// 完全隐藏
				break;
			} else if (paddingTop > 0
					&& currentState == DisplayMode.Pull_Down) { // 完整显示
				Log.i("RefreshListView", "松开刷新");
				currentState = DisplayMode.Release_Refresh;// 松开刷新
				refreshHeaderViewState();
			} else if (paddingTop < 0
					&& currentState == DisplayMode.Release_Refresh) {// 下拉刷新
				Log.i("RefreshListView", "下拉刷新");
				currentState = DisplayMode.Pull_Down;
				refreshHeaderViewState();
			}

			// Returning true consumes the move, so the list does not scroll while the panel is
			// being pulled.
			if (paddingTop > -headerViewHeight) {
				headerView.setPadding(0, paddingTop, 0, 0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			isPull = false;
			downY = -1;
			// A short pull snaps the panel closed; a full pull pins it at padding 0 and starts the
			// refresh. A lift while already Refreshing falls through to the list.
			if (currentState == DisplayMode.Pull_Down) {
				headerView.setPadding(0, -headerViewHeight, 0, 0);
			} else if (currentState == DisplayMode.Release_Refresh) {
				headerView.setPadding(0, 0, 0, 0);
				currentState = DisplayMode.Refreshing;
				refreshHeaderViewState();

				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
				return true;
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * 隐藏headerview
	 */
	private void hideHeader() {
		// Animates only when the panel is not already hidden; scrollY restarts at 0, so the
		// animation starts from padding 0 even if the panel was stretched further.
		int top = headerView.getPaddingTop();
		if (top != -headerViewHeight) {
			scrollY = 0;
			mHandler.sendEmptyMessage(0);
		}
	}

	int scrollY = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message adds 10 px, clamps at the panel height and posts again after 10 ms,
			// e.g. a panel of 80 closes in 8 steps.
			if (scrollY < headerViewHeight) {
				scrollY += 10;// 10为每次移动的差值
			}
			if (scrollY >= headerViewHeight) {
				scrollY = headerViewHeight;
			}
			headerView.setPadding(0, -scrollY, 0, 0);
			if (scrollY >= headerViewHeight) {
				mHandler.removeMessages(0);
			} else {
				mHandler.sendEmptyMessageDelayed(0, 10);
			}
		};
	};

	public void onUpdateMenu(String catagory, String area, String filter) {
		mTextCategory.setText(catagory);
		mTextArea.setText(area);
		mTextFilter.setText(filter);
	}

	/**
	 * Category 1 to 3 matches the currentCategory values set by the filter bar clicks; any other
	 * value changes nothing.
	 */
	public void onUpdateMenu(String text, int category) {
		switch (category) {
		case 1:
			mTextCategory.setText(text);
			break;
		case 2:
			mTextArea.setText(text);
			break;
		case 3:
			mTextFilter.setText(text);
			break;
		default:
			break;
		}
	}

	/**
	 * Ends either a pull refresh or a load-more, told apart by isLoadMoving; the total is kept so
	 * onScroll can tell whether more rows remain.
	 */
	public void onRefreshFinish(boolean needShowLoad, int total) {
		isLoading = false;
		this.total = total;
		hideHeader();

		// After a load-more the refresh panel's text and state are left as they are; only the
		// footer goes back to the "more" row.
		if (isLoadMoving) {
			isLoadMoving = false;
			isScroll2Bottom = false;
			showLoading(false);
		} else {
			mProgressBar.setVisibility(View.GONE);
			animationDrawable.stop();

			tvLastUpdateTime.setText(BeaconApplication.mContext.getString(
					R.string.text_last_update_time, getLastUpdateTime()));

			currentState = DisplayMode.Pull_Down;
		}

		// With needShowLoad false, both footer rows are hidden, so nothing more can be requested
		// visually.
		if (!needShowLoad) {
			hideLoadMode();
		} else {
			showLoading(false);
		}

	}

	/** 是否正在刷新 */
	public boolean isLoading = false;
	public ScrollImgView mAdView;
	private int currentCategory = 1;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when load-more is armed and scrolling stops or flings; setSelection(getCount())
		// jumps to the footer so its loading row can be seen.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING)
				&& isScroll2Bottom && !isLoadMoving) {
			showLoading(true);
			setSelection(getCount());
			isLoadMoving = true;
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onLoadMoring();
			}
		}
	}

	/** 显示LoadMode */
	private void showLoading(boolean isShowLoad) {
		llLoadView.setVisibility(isShowLoad ? View.VISIBLE : View.GONE);
		llMoreView.setVisibility(isShowLoad ? View.GONE : View.VISIBLE);
	}

	/** 隐藏LoadMode */
	private void hideLoadMode() {
		llLoadView.setVisibility(View.GONE);
		llMoreView.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView parent, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Kept for onTouchEvent, which stretches the panel only while this is 0.
		firstVisibleItemPosition = firstVisibleItem;
		if (firstVisibleItem != 0) {
			// Once the top view has scrolled off, its top is set to the panel-hidden position so
			// the check below treats the filter bar as scrolled past.
			topView.setTop(-(topViewHeight - headerViewHeight));
		}

		// With top 400, bar 50 and panel 80 the limit is -270; while the top view's top stays at
		// or above it, the inline bar still shows and the floating bar is hidden.
		if (firstVisibleItem == 0
				&& topView.getTop() >= -(topViewHeight - filterBarHeight - headerViewHeight)) {
			if (mUpdateMenuListener != null && !isClick) {
				mUpdateMenuListener.showSub(false, 0, 0);
			}
		} else {
			if (mUpdateMenuListener != null && !isClick) {
				Log.i(Utils.TAG, "Show bar");
				mUpdateMenuListener.showSub(true, 0, 0);
			}
		}

		// More rows exist only when the total from onRefreshFinish is larger than the list's item
		// count, which includes the header and footer.
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > 0) {
			if (total > totalItemCount) {
				textMore.setVisibility(View.VISIBLE);
				isScroll2Bottom = true;
			} else {
				textMore.setVisibility(View.GONE);
				isScroll2Bottom = false;
			}
		} else {
			textMore.setVisibility(View.GONE);
			isScroll2Bottom = false;
		}
	}

	private int topViewHeight;
	int couponCount = 0;
	String couponName = "";

	/**
	 * The name is kept for the voucher click, and the counts are formatted into the voucher and
	 * savings texts together with Utils.currentCity.
	 */
	public void showCouponinfo(int couponCount, int count, String name) {
		this.couponCount = couponCount;
		this.couponName = name;
		mTextVoucher.setText(getResources().getString(
				R.string.text_voucher_content, Utils.currentCity, couponCount));
		mTextEconomize.setText(getResources().getString(
				R.string.text_voucher_economize, count));
	}

	/**
	 * 刷新状态类型
	 */
	public enum DisplayMode {
		Pull_Down, Release_Refresh, Refreshing
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setUpdateMenuListener(UpdateMenuListener listener) {
		mUpdateMenuListener = listener;
	}

	public void setUpdateMenuDataListener(UpdateMenuDataListener listener) {
		mUpdateMenuDataListener = listener;
	}

	// 菜单栏
	public interface UpdateMenuListener {
		/**
		 * Scroll callbacks pass an offset and a category of 0; filter bar clicks pass the bar's
		 * offset and a category from 1 to 3.
		 */
		public void showSub(boolean isShow, int offset, int category);
	}

	public interface UpdateMenuDataListener {
		public void uptateText(String str, int category, int item);
	}

	/**
	 * Hands the ads to the carousel in the top view.
	 */
	public void showADList(List<ADInfo> mADList) {
		mAdView.showADList(mADList);
	}
}
