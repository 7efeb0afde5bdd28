/*
 * Shows one shop's comments with their nested replies, and lets the user answer a comment or a
 * reply from an input bar. onCreate takes the shop id and a target comment id either from a push
 * extras JSON string or from plain intent extras. It then builds the views, requests the comment
 * list and registers a broadcast receiver. onComplete parses the fetch result into listData, which
 * the adapter shares, then shows the list and scrolls to the target record. onReply sets the
 * target fields and calls send; a successful submit makes sendSuccess append a local reply to the
 * row at currentItem, and pushed replies for the same shop are appended by updateList.
 */
package com.rentaren.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.adapter.BuyCommentReplyAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.BuyCommentPo;
import com.rentaren.po.BuyCommentReplyPo;
import com.rentaren.po.BuyReplyPo;
import com.rentaren.view.PackageListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCommentActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener,
		BtnResetLoadOnClickListener, BuyCommentReplyAdapter.ReplyListener {

	/**
	 * Broadcast action that onCreate registers the receiver for and that the receiver checks
	 * before handling a pushed reply.
	 */
	static String BuyReplyComment = "BuyReplyComment";

	private LinearLayout mListLayout;

	PackageListView mListView;

	private TextView mTextNoData;

	CostomProgressDialog mCostomProgressDialog;

	BuyCommentReplyAdapter adapter;

	/**
	 * Backing list handed to the adapter; it is only cleared and added to in place, so the adapter
	 * sees changes once notifyDataSetChanged is called.
	 */
	List<BuyCommentReplyPo> listData = new ArrayList<BuyCommentReplyPo>();

	private LinearLayout mLinearBar;

	private EditText mEditTextContent;

	/**
	 * Target record, user and shop ids are sent as strings in the submit request; onReply sets the
	 * first two before each send.
	 */
	private String targetRecordId = "";

	private String targetUserId = "";

	private String targetShopId = "";

	/**
	 * Record id from the launch intent that scrollList scrolls to; it is reset to 0 once found, so
	 * later refreshes scroll to the top instead.
	 */
	private int commentId = 0;

	/**
	 * Sent as currentCommentType in the submit request and used to pick the input hint:
	 * CommentType when answering a top-level comment, ReplyType when answering a reply.
	 */
	private int CommentType = 3;

	private int ReplyType = 2;

	private int currentCommentType = CommentType;

	String contString = "";

	BuyCommentPo currentCPo = null;

	BuyReplyPo currentRPo;

	/**
	 * Adapter row index that sendSuccess appends the new reply to.
	 */
	int currentItem = 0;

	/**
	 * Static flag, true only between onResume and onPause.
	 */
	public static boolean isShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.buy_comment_list);
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		BeaconLog.i(Utils.TAG, "b=" + b);
		if (b != null) {
			// Push-opened launch: the extras are a JSON string. A parse failure is swallowed, so
			// any field read before the failure keeps its new value and the rest keep their
			// defaults, for example a shop id with commentId still 0.
			String extras = b.getString(JPushInterface.EXTRA_EXTRA);
			BeaconLog.i(Utils.TAG, "extras=" + extras);
			if (extras != null) {
				try {
					JSONObject root = new JSONObject(extras);
					targetShopId = root.getString("target_shop_id");
					commentId = root.getInt("comment_id");
					BeaconLog.i(Utils.TAG, "commentId=" + targetShopId
							+ ",commentId=" + commentId);
				} catch (Exception e) {

				}
			} else {
				// Plain launch: the ids come straight from the intent extras, with commentId
				// defaulting to 0.
				targetShopId = getIntent().getStringExtra("shopid");
				commentId = getIntent().getIntExtra("comment_id", 0);
			}
		}
		BeaconLog.i(Utils.TAG, "shopid=" + targetShopId + ",commentId="
				+ commentId);
		// init must run before loadData, because loadData hides mListLayout and mTextNoData, which
		// init looks up.
		init();
		loadData(false);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BuyReplyComment);
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReplyReceiver, filter);
	}

	private void init() {
		mCostomProgressDialog = new CostomProgressDialog(this);
		mTabView.mTvTitle.setText(R.string.text_comment_record);
		mTabView.setmITabButtonOnClickListener(this);
		mTabView.mImgRight.setImageResource(R.drawable.icon_buy_write);
		mTabView.mImgRight.setVisibility(View.VISIBLE);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mTextNoData = (TextView) findViewById(R.id.textNoData);

		mListView = (PackageListView) this.findViewById(R.id.listView);

		adapter = new BuyCommentReplyAdapter(BuyCommentActivity.this, listData,
				this);
		mListView.setAdapter(adapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mListView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change closes an open keyboard, which also hides and clears the
				// input bar.
				if (mApplication.imm.isActive()) {
					hideSoftInput();
				}
			}
		});

		mListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads with isRefresh true, so the current list stays visible
				// until the result arrives.
				loadData(true);
			}

			@Override
			public void onLoadMoring() {
			}
		});

		mListLayout = (LinearLayout) this.findViewById(R.id.listLayout);

		mLinearBar = (LinearLayout) findViewById(R.id.linearBar);
		// The input bar stays hidden until showSoftInput opens it for a reply.
		mLinearBar.setVisibility(View.GONE);

		mEditTextContent = (EditText) findViewById(R.id.editSendMessage);

		mEditTextContent.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Only the key-up of Enter submits and is consumed; the key-down returns false and
				// passes through.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					send();
					flag = true;
				}
				return flag;
			}
		});

	}

	/**
	 * 加载数据
	 */
	public void loadData(boolean isRefresh) {
		// A first load or a retry hides the list and the no-data text and shows the loading view;
		// a refresh skips this.
		if (!isRefresh) {
			mLoadView.showProgress();
			mListLayout.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);
		}

		// The parameters are the shop id, the literal "shop" and the HTTP code. The reply comes
		// back through onComplete or onError with the same command.
		String[] arrData = { targetShopId, "shop", Utils.getHttpCode() };
		BeaconApplication.mWebService.getJson(Utils.CmdFetchShopComment,
				arrData, this);
	}

	public void onSend(View v) {
		send();
	}

	private void send() {
		contString = mEditTextContent.getText().toString();
		boolean isNotNull = false;
		// The text counts as empty unless it has a character other than a space. For example, "
		// " is rejected and " a" is sent; only the space character is checked.
		for (int i = 0; i < contString.length(); i++) {
			if (contString.charAt(i) != ' ') {
				isNotNull = true;
				break;
			}
		}
		if (contString.length() > 0 && isNotNull) {
			mCostomProgressDialog.showProgressDialog();
			BeaconLog.i(Utils.TAG, "targetShopId=" + targetShopId);
			String[] arrData = { mApplication.mUserInfo.getStrId(),
					targetShopId, targetRecordId, contString, targetUserId,
					currentCommentType + "", Utils.getHttpCode() };
			BeaconApplication.mWebService.getJson(Utils.CmdSubmitShopComment,
					arrData, this);

			// The field is cleared right away, but contString keeps the text so sendSuccess can
			// build the local reply.
			mEditTextContent.setText("");
			mListView.setSelection(0);
			hideSoftInput();
		}

	}

	/**
	 * Adds the sent reply locally with the server's new record id and an empty date, so the row
	 * updates without a refetch. A reply to a reply carries the replied-to user's name; a reply to
	 * a comment carries an empty name. If both targets are null, nothing is added.
	 */
	private void sendSuccess(int recordId) {
		if (currentRPo != null) {
			BuyReplyPo brPo = new BuyReplyPo(mApplication.mUserInfo.getId(),
					recordId, mApplication.mUserInfo.getName(), "", contString,
					currentRPo.getRecordId(), currentRPo.getCommentId(),
					currentRPo.getName());
			listData.get(currentItem).getListReply().add(brPo);
			listData.get(currentItem).setReplyCount(
					listData.get(currentItem).getReplyCount() + 1);
			adapter.notifyDataSetChanged();
		} else {
			if (currentCPo != null) {
				BuyReplyPo brPo = new BuyReplyPo(mApplication.mUserInfo.getId(),
						recordId, mApplication.mUserInfo.getName(), "",
						contString, currentCPo.getRecordId(), currentCPo
								.getCommentId(), "");
				listData.get(currentItem).getListReply().add(brPo);
				listData.get(currentItem).setReplyCount(
						listData.get(currentItem).getReplyCount() + 1);
				adapter.notifyDataSetChanged();
			}
		}

	}

	private String getDate() {
		// Current time in the default zone and locale, with the pattern yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return format.format(new Date());
	}

	private void showSoftInput() {
		mLinearBar.setVisibility(View.VISIBLE);
		// The hint is set in a posted runnable, after the calling onReply has finished setting
		// currentCommentType. For ReplyType it reads currentRPo's name, so currentRPo must be set
		// by then.
		mEditTextContent.post(new Runnable() {
			public void run() {
				BeaconLog.i(Utils.TAG, "first scroll");
				if (currentCommentType == CommentType) {
					mEditTextContent.setHint("评论:");
				}
				if (currentCommentType == ReplyType) {
					mEditTextContent.setHint("回复"
							+ currentRPo.getName() + ":");
				}
				mEditTextContent.requestFocus();
				mApplication.imm.showSoftInput(mEditTextContent,
						InputMethodManager.SHOW_FORCED);
			}
		});
	}

	private void hideSoftInput() {
		// The null check covers calls made before init has looked up the field; hiding also clears
		// any typed text.
		if (mEditTextContent != null) {
			mApplication.imm.hideSoftInputFromWindow(
					mEditTextContent.getWindowToken(), 0);
			mLinearBar.setVisibility(View.GONE);
			mEditTextContent.setText("");
		}
	}

	/**
	 * Used for network errors, unsuccessful results and JSON parse errors alike. It always
	 * switches to the reset-load view, and onResetLoadClick retries the fetch from there.
	 */
	@Override
	public void onError(String cmd, String message) {
		mCostomProgressDialog.dismissProgressDialog();
		mListLayout.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
		mLoadView.showResetLoad();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "found result = " + result);
		try {
			// The expected shape is {"result":{"success","message","data"}}; when success is
			// false, the message is passed to onError.
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdFetchShopComment)) {
					JSONObject objData = resultObj.optJSONObject("data");
					JSONArray dataArray = objData.optJSONArray("comment_list");
					// If comment_list is absent, listData is not cleared, and showData shows
					// whatever was loaded before.
					if (dataArray != null) {
						listData.clear();
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							// This local variable shadows the commentId field, so the scroll
							// target is unaffected; it holds the commenter's user id.
							int commentId = dataObj.getInt("comment_user_id");
							int recordId = dataObj.getInt("record_id");
							String nickName = dataObj.getString("nick_name");
							String commentContent = dataObj
									.getString("comment_content");
							String imgPath = dataObj
									.getString("heads_image_path");
							String date = dataObj.getString("comment_date");
							int replyCount = dataObj.getInt("reply_count");

							List<BuyReplyPo> listReply = new ArrayList<BuyReplyPo>();
							JSONArray replyArray = dataObj
									.optJSONArray("reply_content");
							if (replyArray != null) {
								for (int j = 0; j < replyArray.length(); j++) {
									JSONObject replyObj = replyArray
											.getJSONObject(j);

									int rCommentId = replyObj
											.getInt("comment_user_id");
									int rRecordId = replyObj
											.getInt("record_id");
									String rNickName = replyObj
											.getString("nick_name");
									String rCommentContent = replyObj
											.getString("comment_content");

									int rTargetCommentId = replyObj
											.getInt("target_comment_user_id");
									int rTargetRecordId = replyObj
											.getInt("target_record_id");
									String rTargetNickName = replyObj
											.getString("target_user_name");

									BuyReplyPo brPo = new BuyReplyPo(
											rCommentId, rRecordId, rNickName,
											"", rCommentContent,
											rTargetRecordId, rTargetCommentId,
											rTargetNickName);
									listReply.add(brPo);
								}
								// The replies of each comment are ordered by record id, ascending.
								Collections.sort(listReply, new FileComparator());
							}
							
							BuyCommentReplyPo biPo = new BuyCommentReplyPo(
									commentId, recordId, nickName, imgPath,
									commentContent, date, replyCount, listReply);
							listData.add(biPo);
						}
					}
					// Called even when comment_list is missing, so the empty or old state is still
					// shown.
					showData();
				} else if (cmd.equals(Utils.CmdSubmitShopComment)) {
					// The new record's id is read from the result; optInt gives 0 if it is absent.
					int recordId = resultObj.optInt("record_id");
					sendSuccess(recordId);
					mCostomProgressDialog.dismissProgressDialog();
				}
			} else {
				onError(cmd, message);
			}
		} catch (JSONException e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd, "");
		}
	}

	/**
	 * Orders replies by record id, smaller first.
	 */
	public class FileComparator implements Comparator<BuyReplyPo> {

		@Override
		public int compare(BuyReplyPo b1, BuyReplyPo b2) {
			return b1.getRecordId() < b2.getRecordId() ? -1 : 1;
		}

	}

	private void showData() {
		// With rows, the list is shown, the refresh is finished and the list scrolls to the
		// target; with none, only the no-data text shows.
		if (listData.size() > 0) {
			mListLayout.setVisibility(View.VISIBLE);
			mLoadView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);

			adapter.notifyDataSetChanged();
			mListView.onRefreshFinish(true, listData.size());
			scrollList();
		} else {
			mListLayout.setVisibility(View.GONE);
			mLoadView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
		// Opens the write-comment screen for the same shop id.
		Intent i = new Intent(this, WriteCommentActivity.class);
		i.putExtra("shopid", targetShopId);
		BeaconLog.i(Utils.TAG, "ccccdshopid=" + targetShopId);
		Utils.startActivity(this, i, false, false);
	}

	@Override
	public void onTitleClick() {

	}

	@Override
	public void onResetLoadClick() {
		// The retry button does a full reload with the loading view.
		loadData(false);
	}

	@Override
	public void onReply(BuyCommentPo cPo, int i) {
		showSoftInput();
		currentCommentType = CommentType;
		currentCPo = cPo;
		targetRecordId = cPo.getRecordId() + "";
		targetUserId = cPo.getCommentId() + "";
		currentItem = i;
		currentRPo = null;
		send();
	}

	@Override
	public void onReply(BuyReplyPo brPo, int i) {
		currentCPo = null;
		currentRPo = brPo;
		currentCommentType = ReplyType;
		targetRecordId = brPo.getRecordId() + "";
		targetUserId = brPo.getCommentId() + "";
		currentItem = i;

		showSoftInput();
		send();
	}

	private BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {
		private String action = null;

		// Handles a pushed reply only when its target_shop_id matches this screen's shop. The
		// content comes from EXTRA_MESSAGE and the other fields from the extras JSON. Any parse
		// failure is printed and the push is dropped.
		public void onReceive(Context context, android.content.Intent intent) {
			action = intent.getAction();
			if (BuyReplyComment.equals(action)) {

				Bundle b = intent.getExtras();
				if (b != null) {
					String extraValue = intent.getExtras().getString(
							JPushInterface.EXTRA_EXTRA);
					String rCommentContent = intent.getExtras().getString(
							JPushInterface.EXTRA_MESSAGE);
					JSONObject replyObj;
					try {
						replyObj = new JSONObject(extraValue);
						String shopId = replyObj.getString("target_shop_id");
						if (shopId.equals(targetShopId)) {

							int rCommentId = replyObj
									.getInt("comment_user_id");
							int rRecordId = replyObj.getInt("comment_id");
							String rNickName = replyObj
									.getString("nick_name");
							String rDate = replyObj
									.getString("comment_date");

							int rTargetCommentId = replyObj
									.getInt("tag_user_id");
							int rTargetRecordId = replyObj
									.getInt("target_record_id");
							String rTargetNickName = replyObj
									.getString("tag_nick_name");

							// The pushed comment_id becomes the reply's record id, which
							// updateList matches against.
							BuyReplyPo brPo = new BuyReplyPo(
									rCommentId, rRecordId, rNickName,
									rDate, rCommentContent,
									rTargetRecordId, rTargetCommentId,
									rTargetNickName);

							updateList(brPo);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		targetShopId = intent.getStringExtra("shopid");
		loadData(false);
	}

	/**
	 * Appends the reply to the first row whose own record id equals the reply's target record id,
	 * or else to a row that contains a reply with that record id.
	 */
	private void updateList(BuyReplyPo brPo) {
		for (int i = 0; i < listData.size(); i++) {
			boolean isHas = false;
			if (listData.get(i).getRecordId() == brPo.getTargetRecordId()) {
				listData.get(i).getListReply().add(brPo);
				adapter.notifyDataSetChanged();
				break;
			} else {
				if (isHas) {
					break;
				}
				List<BuyReplyPo> listPo = listData.get(i).getListReply();
				for (int j = 0; j < listPo.size(); j++) {
					if (listData.get(i).getListReply().get(j).getRecordId() == brPo
							.getTargetRecordId()) {
						listData.get(i).getListReply().add(brPo);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	private void scrollList() {
		// With a target id, the search is posted so that it runs after the adapter has laid out
		// the refreshed data.
		if (commentId != 0) {
			// scroll to the comment or reply named by the push message
			mListView.post(new Runnable() {

				@Override
				public void run() {
					loop: for (int i = 0; i < listData.size(); i++) {
						boolean isHas = false;
						List<BuyReplyPo> listPo = listData.get(i)
								.getListReply();
						BeaconLog.i(Utils.TAG, "comId="
								+ listData.get(i).getCommentId() + ",recordId="
								+ listData.get(i).getRecordId()
								+ ",listPoSize=" + listPo.size());
						for (int j = 0; j < listPo.size(); j++) {
							if (listPo.get(j).getRecordId() == commentId) {

								// When the target is a reply inside row i, the row is measured
								// unconstrained. One measured reply height is then subtracted for
								// each index from j to the end. For example, with 5 replies and a
								// match at j=3, two heights are removed.
								View mView = adapter.getView(i, null, mListView);
								mView.measure(View.MeasureSpec.makeMeasureSpec(0,
										View.MeasureSpec.UNSPECIFIED),
										View.MeasureSpec.makeMeasureSpec(0,
												View.MeasureSpec.UNSPECIFIED));
								int height = mView.getMeasuredHeight();
								ListView tempListView = (ListView) mView
										.findViewById(R.id.listView);
								ListAdapter tempAdapter = tempListView
										.getAdapter();

								for (int m = j; m < listPo.size(); m++) {
									View v = tempAdapter.getView(j, null,
											tempListView);
									v.measure(View.MeasureSpec.makeMeasureSpec(0,
											View.MeasureSpec.UNSPECIFIED),
											View.MeasureSpec.makeMeasureSpec(0,
													View.MeasureSpec.UNSPECIFIED));
									height -= v.getMeasuredHeight();
								}
								BeaconLog.i(Utils.TAG, "height= " + height);
								isHas = true;
								commentId = 0;
								// The list position passed is the data index plus one. A top
								// offset of -height + 20 pulls the row up, so a height of 400
								// places its top 380 px above the list top.
								mListView.setSelectionFromTop(i + 1, -height
										+ 20);
								break loop;
							}
						}
						// A top-level comment match puts its row at the top of the list.
						if (!isHas && listData.get(i).getRecordId() == commentId) {
							isHas = true;
							commentId = 0;
							mListView.setSelectionFromTop(i + 1, 0);
							break loop;
						} else {
							if (isHas) {
								break loop;
							}
						}
					}
				}
			});

		} else {
			// With no target, the list starts at the top.
			mListView.setSelectionFromTop(0, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on resume and cleared on pause, so isShow is true only while this screen is in the
		// foreground.
		isShow = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isShow = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		if (mReplyReceiver != null) {
			unregisterReceiver(mReplyReceiver);
		}
	}

}
