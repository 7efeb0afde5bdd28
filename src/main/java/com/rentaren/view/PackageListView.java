/*
 * Extends a list with pull-to-refresh at the top and load-more at the bottom. A header is kept
 * hidden by a negative top padding equal to its measured height. onTouchEvent pulls it into view,
 * steps currentState through Pull_Down, Release_Refresh and Refreshing, and calls onRefresh on
 * release. onScroll marks when the last row is visible and more items remain, and
 * onScrollStateChanged then shows the footer spinner and calls onLoadMoring. Callers end either
 * operation with onRefreshFinish, which either clears the load flags or slides the header away and
 * resets the state.
 */
package com.rentaren.view;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.R;
import com.rentaren.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PackageListView extends ListView implements AbsListView.OnScrollListener{

	private OnRefreshListener mOnRefreshListener;
	private View headerView;
	private Animation upAnim;
	private Animation downAnim;
	private TextView tvState;
	private TextView tvLastUpdateTime;
	private ProgressBar mProgressBar;
	public enum DisplayMode{
		Pull_Down,
		Release_Refresh,
		Refreshing
	}
	private DisplayMode currentState = DisplayMode.Pull_Down;
	private TextView textMore;
	private LinearLayout llLoadView;
	private LinearLayout llMoreView;
	/**
	 * Item count reported by the caller in onRefreshFinish; onScroll compares it with the rows
	 * held to decide whether more can be loaded.
	 */
	private int total;

	private boolean isScroll2Bottom = false;
	/**
	 * Set while a load-more request is outstanding, so a second scroll stop cannot fire
	 * onLoadMoring again; it also tells onRefreshFinish which operation is ending.
	 */
	private boolean isLoadMoving = false;
	private int downY;
	private int firstVisibleItemPosition;
	/**
	 * Static, so it is shared by every instance: true from the first move of a touch until the
	 * finger lifts.
	 */
	public static boolean isPull=false;

	public PackageListView(Context context,AttributeSet attrs) {
		super(context, attrs);
		initHeader();
		initFooter();
		setOnScrollListener(this);
	}

	private View footerView;
	private int footerViewHeight;
	/**
	 * 初始化脚布局的方法
	 */
	private void initFooter() {
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.activity_listview_refresh_footer, null);

		llLoadView = (LinearLayout) footerView.findViewById(R.id.llLoading);
		llMoreView = (LinearLayout) footerView.findViewById(R.id.llMore);
		textMore = (TextView) footerView.findViewById(R.id.textMore);

		measureView(footerView);
		footerViewHeight = footerView.getMeasuredHeight();
		// 隐藏加载控件
		showLoading(false);

		footerView.setPadding(0, 0, 0, 0);

		// 把脚布局添加到ListView上
		addFooterView(footerView);
	}
	/**
	 * 初始化头布局的方法
	 */
	private int headerViewHeight;
	private void initHeader() {
		headerView = LayoutInflater.from(getContext()).inflate(
				R.layout.activity_listview_refresh_header, null);
		mProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_listview_header_progress);
		tvState = (TextView) headerView.findViewById(R.id.tv_listview_header_state);
		tvLastUpdateTime = (TextView) headerView.findViewById(R.id.tv_listview_header_last_update_time);
		tvLastUpdateTime.setText(BeaconApplication.mContext.getString(R.string.text_last_update_time, getLastUpdateTime()));

		// 测量View
		measureView(headerView);
		// Measuring here gives the height before any layout pass; a negative top padding of that
		// size pushes the whole header above the list's top edge.
		headerViewHeight = headerView.getMeasuredHeight();
		Log.i("RefreshListView", "头布局的高度: " + headerViewHeight);
		// 隐藏头布局, paddingTop设为负的头布局高度
		headerView.setPadding(0, -headerViewHeight, 0, 0);

		// 把头布局加载到ListView上.
		addHeaderView(headerView);
	}

	/**
	 * 底部显示加载状态
	 * 
	 * @param isShowLoad
	 *            是否显示加载控件
	 */
	private void showLoading(boolean isShowLoad) {
		llLoadView.setVisibility(isShowLoad ? View.VISIBLE : View.GONE);
		// The loading row and the "more" row are exclusive: whenever one is visible the other is
		// gone.
		llMoreView.setVisibility(isShowLoad ? View.GONE : View.VISIBLE);
	}
	private void hideLoadMode(){
		llLoadView.setVisibility(View.GONE);
		llMoreView.setVisibility(View.GONE);
	}
	private String getLastUpdateTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	private void initAnimation(){
		upAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		upAnim.setDuration(500);
		upAnim.setFillAfter(true);
		downAnim = new RotateAnimation(-180.0f, -360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnim.setDuration(500);
		downAnim.setFillAfter(true);
	}

	/**
	 * 测量View
	 * @param child
	 */
	private void measureView(View child){
		// Views inflated with a null parent have no layout params, so full width and wrap content
		// are assumed. Width is resolved against an unconstrained parent spec. A positive fixed
		// height is measured exactly, and any other height is measured unconstrained, so
		// getMeasuredHeight returns the content's natural height.
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
				0 + 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec,childHeightSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean callToParent = true;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			isPull=true;
			if (currentState != DisplayMode.Refreshing) {
				int moveY = (int) ev.getY();
				int diffY = moveY - downY;
				// Padding follows half the finger travel. With a 120-pixel header and a 300-pixel
				// drag, padding is -120 + 150 = 30, which is above zero, so the state turns to
				// Release_Refresh. Dragging back under 240 pixels makes the padding negative again
				// and returns the state to Pull_Down.
				int paddingTop = -headerViewHeight + diffY / 2;
				// Acts only when the list is at its top row and the header would be partly shown;
				// otherwise the move goes to normal list scrolling.
				if (firstVisibleItemPosition == 0 && paddingTop > -headerViewHeight) {

					if (paddingTop > 0
							&& currentState == DisplayMode.Pull_Down) {
						currentState = DisplayMode.Release_Refresh;
						Log.i("RefreshListView", "松开刷新");
						refreshHeaderViewState();
					} else if (paddingTop < 0
							&& currentState == DisplayMode.Release_Refresh) {
						currentState = DisplayMode.Pull_Down;
						Log.i("RefreshListView", "下拉刷新");
						refreshHeaderViewState();
					}
					// Consuming the event keeps the list from scrolling while the header is being
					// pulled.
					callToParent = false;
					// 刚开始下拉刷新的时候, HeaderViewd的部分显示出来了!!
					headerView.setPadding(0, paddingTop, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			isPull=false;
			downY = -1;

			// A release short of the threshold snaps the header back out of view. A release past
			// it pins the header fully open at zero padding while the refresh runs.
			if (currentState == DisplayMode.Pull_Down) {
				// 回滚到下拉刷新的状态(默认状态)
				headerView.setPadding(0, -headerViewHeight, 0, 0);
			} else if (currentState == DisplayMode.Release_Refresh) {
				// 当前状态是松开刷新状态
				// 那么把当前状态设置成正在刷新
				headerView.setPadding(0, 0, 0, 0);
				currentState = DisplayMode.Refreshing;
				refreshHeaderViewState();

				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
				callToParent = false;
			}
			break;
		}
		// 自己进行消费
		return callToParent?super.onTouchEvent(ev):true;
	}

	public void onRefreshFinish(boolean hasData,int total){
		this.total=total;
		//刷新完成后执行
		hideHeader();
		// isLoadMoving tells whether this call ends a load-more or a pull refresh; only the pull
		// branch resets the header spinner, timestamp and state.
		if(isLoadMoving){
			isLoadMoving=false;
			isScroll2Bottom=false;
			showLoading(false);
		}else{
			mProgressBar.setVisibility(View.GONE);
			tvLastUpdateTime.setText(BeaconApplication.mContext.getString(R.string.text_last_update_time, getLastUpdateTime()));
			currentState=DisplayMode.Pull_Down;
		}
		if(!hasData){
			hideLoadMode();
		}
	}

	private Handler mHandler=new Handler() { 
		@Override 
		public void handleMessage(Message msg) { 
			// Each message raises scrollY by 10 and re-posts itself after 10 ms until scrollY
			// reaches the header height. A 120-pixel header therefore slides out in 12 steps over
			// about 120 ms, and the last step clamps to the exact height.
			if(scrollY<headerViewHeight)
				scrollY+=10;
			if(scrollY>=headerViewHeight)
				scrollY=headerViewHeight;
			headerView.setPadding(0,-scrollY, 0, 0);
			if(scrollY>=headerViewHeight)
				mHandler.removeMessages(0);
			else
				mHandler.sendEmptyMessageDelayed(0, 10);
		} 
	};

	int scrollY=0;

	private void hideHeader() {
		int top=headerView.getPaddingTop();
		// Skips the animation when the header is already fully hidden.
		if(top!=(-headerViewHeight)){
			scrollY=0;
			mHandler.sendEmptyMessage(0);
		}
	}

	private void refreshHeaderViewState() {
		if (currentState == DisplayMode.Pull_Down) {
			tvState.setText(R.string.text_pull_down_refresh);
		} else if (currentState == DisplayMode.Release_Refresh) {
			tvState.setText(R.string.text_release_refresh);
		} else if (currentState == DisplayMode.Refreshing) {
			mProgressBar.setVisibility(View.VISIBLE);
			tvState.setText(R.string.text_refreshing);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires once per arrival at the bottom: isScroll2Bottom comes from onScroll, and
		// isLoadMoving blocks repeats until onRefreshFinish clears it.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING)
				&& isScroll2Bottom && !isLoadMoving) {

			showLoading(true);// 显示加载的提示
			// Selecting the last position scrolls the new loading row in the footer into view.
			setSelection(getCount());
			isLoadMoving = true;
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onLoadMoring();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstVisibleItemPosition = firstVisibleItem;
		Log.i("RefreshListView",  "onScroll: "+firstVisibleItem+", "+visibleItemCount+", "+totalItemCount+",total="+total);
		// The bottom counts only when the last row is visible and the server total exceeds the
		// rows held (totalItemCount less the header and footer rows).
		if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 0 && total > totalItemCount - getHeaderViewsCount() - getFooterViewsCount()) {
			textMore.setVisibility(VISIBLE);
			isScroll2Bottom = true;
		} else {
			textMore.setVisibility(GONE);
			isScroll2Bottom = false;
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener){
		mOnRefreshListener = listener;
	}
}
