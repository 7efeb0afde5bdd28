/*
 * Shows the signed-in user's own comments in a paged list that grows as the user scrolls. The
 * first request goes out from onCreate with an empty boderTime. Each later page is requested with
 * the send date of the last loaded comment. Every reply comes back through onComplete or onError,
 * which append rows to the list the adapter holds or switch to the reset-load view. Tapping a row
 * opens BuyCommentActivity for that shop and comment.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rentaren.adapter.CommentAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.listener.OnRefreshListener;
import com.rentaren.po.CommentPo;
import com.rentaren.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements
		ITabButtonOnClickListener, CommonListener,
		BtnResetLoadOnClickListener {
	RefreshListView mListView;
	TextView mTextNoData;
	CommentAdapter adapter;
	/**
	 * The adapter is built on this same list object, so appending here and calling
	 * notifyDataSetChanged shows the new rows. The list is never cleared, so pages accumulate.
	 */
	List<CommentPo> listData = new ArrayList<CommentPo>();
	/**
	 * Empty for the first page. After that it holds the send date of the last comment loaded, and
	 * it is sent as the second request parameter.
	 */
	String boderTime = "";
	/**
	 * Set from each reply's is_the_end flag and read in showData to work out the total passed to
	 * the list view.
	 */
	boolean isEnd;
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.comment_list_view);
		super.onCreate(savedInstanceState);
		init();
		loadData(true);
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_my_comment);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mTextNoData = (TextView) findViewById(R.id.textNoData);
		mListView = (RefreshListView) findViewById(R.id.listView);
		adapter = new CommentAdapter(this, listData);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMoring() {
				// next page starts after the last loaded comment
				boderTime = listData.get(listData.size() - 1).getSendDate();
				loadData(false);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				BeaconLog.i(Utils.TAG, "commentActivity commentId=" + listData.get(position).getCommentId());
				Intent i = new Intent(mContext,BuyCommentActivity.class);
				i.putExtra("shopid", listData.get(position).getShopId());
				i.putExtra("comment_id", listData.get(position).getCommentId());
				Utils.startActivity(mContext, i, false, false);
			}
		});
	}

	/**
	 * isFirst only decides whether the progress view replaces the list. The request itself is the
	 * same either way and uses whatever boderTime currently holds.
	 */
	public void loadData(boolean isFirst) {
		if (isFirst) {
			mLoadView.showProgress();
			mListView.setVisibility(View.GONE);
			mTextNoData.setVisibility(View.GONE);
		}

		String[] arrData = { mApplication.mUserInfo.getStrId(), boderTime,
				Utils.getHttpCode() };
		// This activity is passed as the callback, so the reply arrives in onComplete or onError
		// with cmd set to Utils.CmdMyComment.
		BeaconApplication.mWebService.getJson(Utils.CmdMyComment, arrData, this);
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

	@Override
	public void onError(String cmd, String message) {
		// Parse failures call this with an empty message, so they show the reset view without a
		// toast.
		if (message != null && !message.equals("")) {
			MyToast.showText(message);
		}
		// Both the list and the no-data text are hidden, leaving only the reset-load control
		// visible.
		mLoadView.showResetLoad();
		mListView.setVisibility(View.GONE);
		mTextNoData.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "buy result = " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			// If "result" is missing, resultObj is null and the next call throws, which the catch
			// below turns into onError. A missing success flag reads as false.
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				if (cmd.equals(Utils.CmdMyComment)) {
					JSONObject objData = resultObj.optJSONObject("data");
					// getInt throws when is_the_end is absent, so such a reply goes to the catch
					// and adds no rows.
					if (objData.getInt("is_the_end") == 1) {
						isEnd = true;
					} else {
						isEnd = false;
					}
					JSONArray dataArray = objData.optJSONArray("dataList");
					if (dataArray != null) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							String shop_id = dataObj.getString("shop_id");
							int comment_id = dataObj.getInt("comment_id");
							String create_time = dataObj
									.getString("create_time");
							String comment_content = dataObj
									.getString("comment_content");
							String shop_name = dataObj.getString("shop_name");

							// Rows are appended in the order the server sent them, after any rows
							// from earlier pages.
							listData.add(new CommentPo(shop_name, create_time,
									comment_content, shop_id, comment_id));
						}
					}
					showData();
				}
			} else {
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd, "");
		}
	}

	private void showData() {
		BeaconLog.i(Utils.TAG, "attention Show Data");
		synchronized (listData) {
			mLoadView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			int total = 0;
			// When more pages remain, the total is two above the row count. For example, 10 rows
			// give 12 while pages remain and 10 once the end is reached.
			if (isEnd) {
				total = listData.size();
			} else {
				total = listData.size() + 2;
			}

			if (listData.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				mTextNoData.setVisibility(View.GONE);
				mListView.onRefreshFinish(true, total);
			} else {
				mListView.setVisibility(View.GONE);
				mTextNoData.setVisibility(View.VISIBLE);
				mListView.onRefreshFinish(false, total);
			}
		}
	}

	@Override
	public void onResetLoadClick() {
		// The current boderTime is kept, so a reset after a failed next-page load asks for that
		// same page again.
		loadData(false);
		mLoadView.showProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
