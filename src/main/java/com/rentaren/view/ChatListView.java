/*
 * A ListView that puts an inflated top view above its rows; the top view holds a pull-to-refresh
 * header and three rank slots, each with a name, a time and an avatar. Touch events drive a
 * three-state machine. Dragging down while the first row is visible grows the header's top
 * padding, and letting go after the header is fully shown calls the listener's onRefresh. Reaching
 * the last row while scrolling stops calls onLoadMoring instead. The caller then calls
 * onRefreshFinish, which ends whichever operation was active, collapses the header through a
 * Handler loop, and fills the slots.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.RankInfo;
import com.rentaren.utils.ImageManager2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatListView extends ListView implements AbsListView.OnScrollListener {
	
	public enum DisplayMode {
		Pull_Down, Release_Refresh, Refreshing
	}

	/**
	 * Only ACTION_UP moves the state to Refreshing, and only the pull-refresh path of
	 * onRefreshFinish moves it back to Pull_Down.
	 */
	private DisplayMode currentState = DisplayMode.Pull_Down;
	private LinearLayout llLoadView;
	private LinearLayout llMoreView;
	/**
	 * Measured once in initHeader: a top padding of -headerViewHeight hides the header completely,
	 * and a padding of 0 shows all of it.
	 */
	private int headerViewHeight;
	private View headerView;
	private View footerView;
	private int footerViewHeight;
	private int downY;
	private ProgressBar mProgressBar;

	private TextView tvState;
	private TextView tvLastUpdateTime;
	private TextView tvLockTime;

	private OnRefreshListener mOnRefreshListener;

	private Animation upAnim;
	private Animation downAnim;
	private TextView []tvName = new TextView[3];
	private TextView []tvTime = new TextView[3];
	private ImageView []imgHead = new ImageView[3];

	/**
	 * Set by onScroll whenever the last row is on screen; isLoadMoving stops onLoadMoring from
	 * firing again until onRefreshFinish clears it.
	 */
	private boolean isScroll2Bottom = false;
	private boolean isLoadMoving = false;
	private int topViewHeight;
	/**
	 * Kept up to date by onScroll; a pull is accepted only while this is 0.
	 */
	private int firstVisibleItemPosition;
	private View topView;

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initHeader();
		initFooter();
		// 滑动监听器
		setOnScrollListener(this);
	}

	private void initFooter() {
		footerView = LayoutInflater.from(getContext()).inflate(
				R.layout.activity_listview_refresh_footer, null);
		llLoadView = (LinearLayout) footerView.findViewById(R.id.llLoading);
		llMoreView = (LinearLayout) footerView.findViewById(R.id.llMore);
		// Measured by hand because no layout pass has run yet in the constructor.
		measureView(footerView);
		footerViewHeight = footerView.getMeasuredHeight();
		showLoading(false);
		footerView.setPadding(0, 0, 0, 0);
		this.addFooterView(footerView);
	}

	private void initHeader() {
		topView = LayoutInflater.from(getContext()).inflate(R.layout.sign_in_first_top,null);

		tvLockTime = (TextView) topView.findViewById(R.id.textTime);
		tvName[0] = (TextView) topView.findViewById(R.id.textName1);
		tvTime[0] = (TextView) topView.findViewById(R.id.textTime1);
		imgHead[0] = (ImageView) topView.findViewById(R.id.imgHead1);

		tvName[1] = (TextView) topView.findViewById(R.id.textName2);
		tvTime[1] = (TextView) topView.findViewById(R.id.textTime2);
		imgHead[1] = (ImageView) topView.findViewById(R.id.imgHead2);

		tvName[2] = (TextView) topView.findViewById(R.id.textName3);
		tvTime[2] = (TextView) topView.findViewById(R.id.textTime3);
		imgHead[2] = (ImageView) topView.findViewById(R.id.imgHead3);
		
		// Only this inner header is collapsed through its padding, so the three rank slots in
		// topView stay on screen.
		this.headerView = topView.findViewById(R.id.headerView);
		mProgressBar = (ProgressBar) headerView
				.findViewById(R.id.pb_listview_header_progress);
		tvState = (TextView) headerView
				.findViewById(R.id.tv_listview_header_state);
		tvLastUpdateTime = (TextView) headerView
				.findViewById(R.id.tv_listview_header_last_update_time);
		// Until the first refresh finishes, the construction time is shown as the last update
		// time.
		tvLastUpdateTime.setText(BeaconApplication.mContext.getString(R.string.text_last_update_time, getLastUpdateTime()));
		measureView(headerView);
		headerViewHeight = headerView.getMeasuredHeight();
		Log.i("RefreshListView", "头布局的高度: " + headerViewHeight);
		
		// topView is measured before the header is hidden, so topViewHeight includes the full
		// header height.
		measureView(topView);
		topViewHeight = topView.getMeasuredHeight();
		Log.i("RefreshListView", "topview height: " + topViewHeight);
		
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		this.addHeaderView(topView);
	}

	private void showLoading(boolean isShowLoad) {
		llLoadView.setVisibility(View.GONE);
		llMoreView.setVisibility(View.GONE);
	}

	private void hideLoadMode() {
		llLoadView.setVisibility(View.GONE);
		llMoreView.setVisibility(View.GONE);
	}

	/**
	 * 返回最后刷新的时间字符串
	 */
	private String getLastUpdateTime() {
		// Produces a 19-character local timestamp; onRefreshFinish later cuts lockTime at the same
		// positions.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	/**
	 * 初始化向上和向下动画
	 */
	private void initAnimation() {
		// upAnim turns from 0 to -180 degrees and downAnim from -180 to -360, both about the view
		// centre, so playing both brings the arrow back to its start; fillAfter keeps the final
		// angle.
		upAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		upAnim.setDuration(500);
		upAnim.setFillAfter(true);

		downAnim = new RotateAnimation(-180, -360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnim.setDuration(500);
		downAnim.setFillAfter(true);
	}

	/**
	 * 测量指定View的高度和宽度
	 * 
	 * @param child
	 */
	private void measureView(View child) {
		// A view with no layout params is measured as match-parent width and wrap-content height.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is UNSPECIFIED with size 0, so no parent width constrains the child.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a fixed positive height is measured EXACTLY; WRAP_CONTENT (-2) and MATCH_PARENT
		// (-1) fall to UNSPECIFIED, which lets the content pick its height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			// If the list is partly scrolled, topView's top is negative and shortens the pull by
			// that amount.
			topHeight = topView.getTop();
			break;
		case MotionEvent.ACTION_MOVE:
			if (currentState == DisplayMode.Refreshing) {
				break;
			}
			int moveY = (int) ev.getY();
			int diffY = moveY - downY;
			// The drag is halved to give resistance. Example: headerViewHeight 100, topHeight 0,
			// diffY 300 gives -100 + 0 + 150 = 50, which is above 0, so the state becomes
			// Release_Refresh.
			int paddingTop = -headerViewHeight + topHeight + diffY / 2;
			BeaconLog.i(Utils.TAG, "paddingTop=" + paddingTop + ",moveY=" + moveY + ",downY=" + downY + ",diffY=" + diffY + ",topHeight=" + topHeight +
					",scrollHeight=" + getHeight() + ",headerViewHeight=" + headerViewHeight + ",topViewHeight=" + topViewHeight +
					",firstVisibleItemPosition=" + firstVisibleItemPosition);
			// Moves that happen when the view is not at the top, or that expose none of the
			// header, fall through to normal ListView scrolling.
			if (firstVisibleItemPosition != 0
					|| paddingTop <= -headerViewHeight) {
				break;
			}

			// The switch happens when paddingTop crosses 0, that is, when the whole header has
			// come into view.
			if (paddingTop > 0 && currentState == DisplayMode.Pull_Down) {
				// 进入到松开刷新的状态
				Log.i("RefreshListView", "松开刷新");
				currentState = DisplayMode.Release_Refresh;
				refreshHeaderViewState();
			} else if (paddingTop < 0
					&& currentState == DisplayMode.Release_Refresh) {
				// 进入到下拉刷新的状态
				Log.i("RefreshListView", "下拉刷新");
				currentState = DisplayMode.Pull_Down;
				refreshHeaderViewState();
			}
			if (paddingTop > -headerViewHeight) {
				// Returning true keeps the ListView from scrolling while the header is being
				// pulled.
				headerView.setPadding(0, paddingTop, 0, 0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			// Letting go in Pull_Down snaps the header shut. Letting go in Release_Refresh pins it
			// open and starts a refresh. In Refreshing nothing changes until onRefreshFinish.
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
	 * Ends a load-more if one is running, otherwise a pull refresh. rankList must not be null and
	 * must hold at most three entries, one per slot, and each lockTime needs at least 16
	 * characters.
	 */
	public void onRefreshFinish(List<RankInfo> rankList, boolean hasData) {
		if(isLoadMoving) {
			isLoadMoving = false;
			isScroll2Bottom = false;
			showLoading(false);
		} else {
			hideHeader();
			mProgressBar.setVisibility(View.GONE);
			tvLastUpdateTime.setText(BeaconApplication.mContext.getString(R.string.text_last_update_time, getLastUpdateTime()));
			currentState = DisplayMode.Pull_Down;
		}

		BeaconLog.i(Utils.TAG, "rankLength=" + rankList.size());
		// Hides the unused slots. With one entry, this loop fills slots 1 and 2 with the default
		// portrait and hides their text.
		for (int i = 0; i < 3-rankList.size(); i++) {
			tvName[rankList.size() + i].setVisibility(View.GONE);
			tvTime[rankList.size() + i].setVisibility(View.GONE);
			imgHead[rankList.size() + i].setImageResource(R.drawable.default_portrait);
			imgHead[rankList.size() + i].setTag("");
		}

		for (int i = 0; i < rankList.size(); i++) {
			tvName[i].setVisibility(View.VISIBLE);
			tvTime[i].setVisibility(View.VISIBLE);
			imgHead[i].setImageResource(R.drawable.default_portrait);
			imgHead[i].setTag("");
			String time = rankList.get(i).getLockTime();
			tvName[i].setText(rankList.get(i).getNickName());
			// Characters 11 to 15 of lockTime; with the yyyy-MM-dd HH:mm:ss layout used above,
			// these are the HH:mm part.
			tvTime[i].setText(time.substring(11, 16));
			BeaconLog.i(Utils.TAG, "headUrl=" + rankList.get(i).getHeadUrl());
			ImageManager2.from(getContext()).displayImage(imgHead[i], rankList.get(i).getHeadUrl(), -1);
		}
		if (rankList.size() > 0) {
			String time = rankList.get(0).getLockTime();
			// The date part, the first ten characters, is taken once from entry 0 and shown for
			// the whole list.
			tvLockTime.setText(time.substring(0, 10));
			tvLockTime.setVisibility(View.VISIBLE);
		} else {
			tvLockTime.setVisibility(View.GONE);
		}
		if (!hasData) {
			hideLoadMode();
		} else {
			showLoading(false);
		}
	}
	
	private void hideHeader() {
		// The collapse starts from scrollY 0, which is padding 0 (fully shown), no matter what the
		// current padding is. It runs only if the header is not already hidden.
		int top = headerView.getPaddingTop();
		if (top != -headerViewHeight) {
			scrollY = 0;
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * 根据当前的状态刷新HeaderView头布局的内容
	 */
	private void refreshHeaderViewState() {
		if (currentState == DisplayMode.Pull_Down) {
			tvState.setText(R.string.text_pull_down_refresh);
		} else if (currentState == DisplayMode.Release_Refresh) {
			tvState.setText(R.string.text_release_refresh);
		} else if (currentState == DisplayMode.Refreshing) {
			// The progress bar is shown only here and is hidden again by onRefreshFinish.
			mProgressBar.setVisibility(View.VISIBLE);
			tvState.setText(R.string.text_refreshing);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// setSelection(getCount()) jumps to the footer row, and isLoadMoving is set before the
		// callback so the next idle or fling event cannot fire it again.
		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE ||
				scrollState == OnScrollListener.SCROLL_STATE_FLING) && isScroll2Bottom && !isLoadMoving) {
			showLoading(true);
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
		Log.i("RefreshListView", "onScroll: " + firstVisibleItem + ", " + visibleItemCount + ", " + totalItemCount);
		// Header and footer rows count in totalItemCount. Example: first 5 + visible 5 >= total 10
		// counts as the bottom; an empty list (total 0) never does.
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > 0) {
			isScroll2Bottom = true;
		} else {
			isScroll2Bottom = false;
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}
	
	/**
	 * topHeight is shared between ACTION_DOWN and ACTION_MOVE, and scrollY between hideHeader and
	 * mHandler.
	 */
	int topHeight = 0;
	int scrollY = 0;
	// 逐步收起头布局
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(scrollY < headerViewHeight) {
				scrollY += 10;
			}
			if(scrollY >= headerViewHeight) {
				scrollY = headerViewHeight;
			}
			headerView.setPadding(0, -scrollY, 0, 0);
			if(scrollY >= headerViewHeight) {
				// Clears any step still queued once the header is fully hidden.
				mHandler.removeMessages(0);
			} else {
				mHandler.sendEmptyMessageDelayed(0, 10);
			}
		};
	};

}
