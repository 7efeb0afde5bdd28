/*
 * Extends a list with load-more at the bottom only; no header is added, and touch handling just
 * records and clears the down position. onScroll marks when the last row is visible and the
 * caller's total exceeds the item count. onScrollStateChanged then shows the footer spinner and
 * calls onLoadMoring, and onRefreshFinish ends the load and restores or hides the footer.
 */
package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener{

	private OnRefreshListener mOnRefreshListener;
	private ImageView ivArrow;
	private TextView tvLastUpdateTime;
	private TextView tvState;
	private Animation upAnim;
	private Animation downAnim;
	private ProgressBar mProgressBar;
	public enum DisplayMode{
		Pull_Down,
		Release_Refresh,
		Refreshing
	}
	private DisplayMode currentState = DisplayMode.Pull_Down;
	private View footerView;
	private TextView textMore;
	private LinearLayout llLoadView;
	private LinearLayout llMoreView;
	private int footerViewHeight;
	/**
	 * Total item count last reported through onRefreshFinish. It is zero until then, so the "more"
	 * row stays hidden before the first result.
	 */
	int total;

	private boolean isScroll2Bottom = false;
	private boolean isLoadMoving = false;
	private int headerViewHeight;
	private int downY;
	private int firstVisibleItemPosition;

	public RefreshListView(Context context,AttributeSet attrs) {
		super(context, attrs);
		initFooter();
		setOnScrollListener(this);
	}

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
		footerView.setFocusable(false);
		// 把脚布局添加到ListView上
		addFooterView(footerView);
	}

	/**
	 * 底部显示加载状态
	 * 
	 * @param isShowLoad
	 *            是否显示加载控件
	 */
	private void showLoading(boolean isShowLoad) {
		llLoadView.setVisibility(isShowLoad ? View.VISIBLE : View.GONE);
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

	/**
	 * 测量View
	 * @param child
	 */
	private void measureView(View child){
		// Missing params default to full width and wrap content, and a non-positive height is
		// measured unconstrained, so the natural content height is obtained before layout.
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
		// Only the down position is tracked; every event, moves included, goes on to the list's
		// own handling.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;

			DisplayMode mode = DisplayMode.Pull_Down;
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void onRefreshFinish(boolean hasData,int total){
		this.total=total;

		//刷新完成后执行
		if(isLoadMoving){
			isLoadMoving=false;
			isScroll2Bottom=false;
			showLoading(false);
		}

		// With data the "more" row is shown again; without data both footer rows are hidden.
		if(!hasData){
			hideLoadMode();
		}else
			showLoading(false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs at most once per arrival at the bottom, because isLoadMoving stays true until
		// onRefreshFinish clears it.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING)
				&& isScroll2Bottom && !isLoadMoving) {
			showLoading(true);// 显示加载的提示
			footerView.setPadding(0, 0, 0, 0);
			// Selecting the last position brings the loading row into view.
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
		BeaconLog.i(Utils.TAG,  "total="+total+",totalItemCount="+totalItemCount);
		// totalItemCount includes the footer row. With 20 data rows it is 21, so the "more" row
		// appears only when total is at least 22.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 0 && total > totalItemCount) {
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
