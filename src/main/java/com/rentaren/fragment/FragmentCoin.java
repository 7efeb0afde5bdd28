/*
 * Shows the user's coin page: avatar and nickname, total coins, a seven-day streak strip with
 * connector lines, and two task lists (daily and general) that open other screens. Loading starts
 * in loadData, which sends the score request to the web service with this fragment as the
 * callback. onComplete parses the reply into score, seriesCount, scoreRange and the two task
 * lists, then showData paints them. Any failure goes to onError, which hides the content and shows
 * the retry view. The adapters wrap the same list objects that onComplete clears and refills, so
 * notifying them is enough to refresh.
 */
package com.rentaren.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.adapter.TaskAdapter;
import com.rentaren.beacon.BeaFragmentActivity;
import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.ClockInActivity;
import com.rentaren.beacon.LotteryActivity;
import com.rentaren.beacon.MyToast;
import com.rentaren.beacon.PersonalActivity;
import com.rentaren.beacon.R;
import com.rentaren.beacon.SignInFirstActivity;
import com.rentaren.beacon.Utils;
import com.rentaren.beacon.WaitActivity;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.po.TaskInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CommonListener to receive the web service reply, and BtnResetLoadOnClickListener so
 * the inherited load view's retry button calls back into loadData.
 */
public class FragmentCoin extends BaseFragment implements
        CommonListener, BtnResetLoadOnClickListener {

    View view;
    LinearLayout layoutContent;
    private ImageView mImgHead;
    private TextView mTextNickName;
    TextView textCoin, textCurrentDay, textAllDay;
    LinearLayout layoutLottery, layoutShopping;
    ListView mEveryList, mGeneralList;
    TaskAdapter everyAdapter, generalAdapter;
    /**
     * Both values are replaced by each successful reply; seriesCount is the number of streak cells
     * drawn as filled.
     */
    int score = 0, seriesCount = 0;
    /**
     * Per-day reward labels, one per streak cell, until the server's comma-separated score_range
     * replaces them; showData indexes this by cell, so it needs at least as many entries as
     * arrViewId.
     */
    String[] scoreRange = {"5", "5", "5", "5", "5", "5", "5"};
    /**
     * Owned here and shared with the adapters; onComplete clears and refills these in place rather
     * than replacing them, which keeps the adapters pointing at current data.
     */
    List<TaskInfo> everyList = new ArrayList<TaskInfo>();
    List<TaskInfo> generalList = new ArrayList<TaskInfo>();

    /**
     * Seven cell views, filled in showData by resolving the resource names from the coin_day
     * array; that array must not be longer than this one.
     */
    TextView[] arrTextView = new TextView[7];
    String[] arrViewId;

    /**
     * Six connector views, one between each pair of neighbouring cells, resolved from the
     * coin_line names the same way.
     */
    TextView[] arrLineView = new TextView[6];
    String[] arrLineId;

    /**
     * Only looks up views; listeners and adapters are attached in onActivityCreated, once the
     * activity is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.coin_view, container, false);
        mImgHead = (ImageView) view.findViewById(R.id.imgHead);
        mTextNickName = (TextView) view.findViewById(R.id.textNickName);
        textCoin = (TextView) view.findViewById(R.id.textCoin);
        textCurrentDay = (TextView) view.findViewById(R.id.textCurrentDay);
        textAllDay = (TextView) view.findViewById(R.id.textAllDay);
        layoutLottery = (LinearLayout) view.findViewById(R.id.layoutLottery);
        layoutShopping = (LinearLayout) view.findViewById(R.id.layoutShopping);
        layoutContent = (LinearLayout) view.findViewById(R.id.layoutContent);
        mEveryList = (ListView) view.findViewById(R.id.listEveryTask);
        mGeneralList = (ListView) view.findViewById(R.id.listGeneralTask);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mTabView.mTvTitle.setText(R.string.text_coin_all);
        mTabView.mImgLeft.setVisibility(View.GONE);
        mLoadView.setBtnResetLoadOnClickListener(this);
        layoutLottery.setOnClickListener(mOnClickListener);
        layoutShopping.setOnClickListener(mOnClickListener);
        everyAdapter = new TaskAdapter(mActivity, everyList);
        generalAdapter = new TaskAdapter(mActivity, generalList);
        mEveryList.setAdapter(everyAdapter);
        mGeneralList.setAdapter(generalAdapter);
        mEveryList.setOnItemClickListener(mOnItemClickListener);
        mGeneralList.setOnItemClickListener(mOnItemClickListener);
        // These hold view names, not ids; showData turns each name into an id when it draws.
        arrViewId = getResources().getStringArray(R.array.coin_day);
        arrLineId = getResources().getStringArray(R.array.coin_line);

        // Default before any reply, so the strip starts fully filled; series_count from the server
        // overwrites it.
        seriesCount = 7; //显示7个格子并显示7
    }

    /**
     * Fills the avatar and nickname from local data, hides the content behind the progress view,
     * then fires the asynchronous score request, whose result arrives at onComplete or onError.
     */
    private void loadData() {
        Bitmap bm = Utils.getHead();
        if (bm != null) {
            mImgHead.setImageBitmap(Utils.createCircleImage(bm));
        } else {
            // Without a stored head bitmap, the bundled default portrait is cropped to a circle
            // the same way.
            mImgHead.setImageBitmap(Utils.createCircleImage(Utils.readBitMap(mActivity, R.drawable.default_portrait)));
        }
        mTextNickName.setText(mApplication.mUserInfo.getName());
        mLoadView.showProgress();
        layoutContent.setVisibility(View.GONE);
        // Request arguments in order: user id, then the HTTP code from Utils.
        String[] arrData = new String[]{mApplication.mUserInfo.getStrId(), Utils.getHttpCode()};
        BeaconApplication.mWebService.getJson(Utils.CmdMyScore, arrData, this);
    }


    /**
     * 显示数据
     */
    private void showData() {
        // Cell i is filled when i < seriesCount: seriesCount 3 fills cells 0 to 2 and leaves 3 to
        // 6 plain, and 0 fills none.
        for (int i = 0; i < arrViewId.length; i++) {
            arrTextView[i] = (TextView) view.findViewById(Utils.getViewId(mActivity, arrViewId[i]));
            if (i <= seriesCount - 1) {
                arrTextView[i].setBackgroundResource(R.drawable.coin_pressed);
            } else {
                arrTextView[i].setBackgroundResource(R.drawable.coin_normal);
            }
            arrTextView[i].setText(getString(R.string.text_rmb_price, scoreRange[i]));
        }

        if (seriesCount == 7) { //显示7时不显示文字
            textAllDay.setVisibility(View.GONE);
        } else {
            textAllDay.setVisibility(View.VISIBLE);
        }

        // The left padding moves the current-day label under the last filled cell, 52 dip per
        // cell: seriesCount 3 gives (3-1)*52 = 104 dip, seriesCount 1 or 0 gives 0.
        textCurrentDay.setPadding(Utils.dip2px(Math.max(seriesCount - 1, 0) * 52 , mActivity), 0, 0, 0); //设定padding
        textCurrentDay.setText(mActivity.getString(R.string.text_series_day, seriesCount));

        // Connector i joins cells i and i+1, so it is filled only when both ends are: seriesCount
        // 3 fills connectors 0 and 1, and seriesCount 1 fills none.
        for (int i = 0; i < arrLineId.length; i++) {
            arrLineView[i] = (TextView) view.findViewById(Utils.getViewId(mActivity, arrLineId[i]));
            if (i <= seriesCount - 2) { //去掉7后面的一个   //link 指现在位置到它位置之间的空格;2个位置之间一个空格
                arrLineView[i].setBackgroundResource(R.color.coin_pressed_color);
            } else {
                arrLineView[i].setBackgroundResource(R.color.coin_normal_color);
            }
        }


        // Shows the score from the reply; onResume shows the cached user-info score instead, so
        // the two can differ until the next load.
        textCoin.setText(getString(R.string.text_coin, score));
        everyAdapter.notifyDataSetChanged();
        generalAdapter.notifyDataSetChanged();
        // Runs after notifyDataSetChanged so the height helper works on the refreshed rows.
        Utils.getTotalHeightofListView(mEveryList);
        Utils.getTotalHeightofListView(mGeneralList);

        // Only a successful paint brings the content back into view; every failure path leaves it
        // hidden.
        mLoadView.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
    }

    /**
     * An empty message, as sent by the exception path in onComplete, skips the toast but still
     * shows the retry view.
     */
    @Override
    public void onError(String cmd, String message) {
        if (!message.equals("")) {
            MyToast.showText(message);
        }
        mLoadView.showResetLoad();
        layoutContent.setVisibility(View.GONE);
    }

    @Override
    public void onComplete(String cmd, String result) {
        BeaconLog.i(Utils.TAG, result);
        try {
            JSONObject root = new JSONObject(result);
            // Expected shape: result holds success, message and data; data holds total_score,
            // series_count, score_range and missions. A missing result or data object throws, and
            // the catch below handles it.
            JSONObject resultObj = root.optJSONObject("result");
            Boolean isSuccess = resultObj.optBoolean("success");
            String message = resultObj.optString("message");
            if (isSuccess) {
                JSONObject objData = resultObj.optJSONObject("data");
                score = objData.optInt("total_score");
                seriesCount = objData.optInt("series_count");
                // getString throws when score_range is absent, so unlike the opt reads this field
                // is required; "10,20" becomes two labels.
                scoreRange = objData.getString("score_range").split(",");
                JSONArray objArray = objData.optJSONArray("missions");
                // Without a missions array, the lists from the previous load are kept as they are.
                if (objArray != null) {
                    everyList.clear();
                    generalList.clear();
                    for (int i = 0; i < objArray.length(); i++) {
                        JSONObject objTask = objArray.getJSONObject(i);
                        String key = objTask.getString("key");
                        String name = objTask.getString("name");
                        int pay = objTask.getInt("pay");
                        boolean isFinish;
                        // Only is_finished 1 marks a task done; any other value counts as open.
                        if (objTask.getInt("is_finished") == 1) {
                            isFinish = true;
                        } else {
                            isFinish = false;
                        }
                        int mode = objTask.getInt("mission_type");
                        // mission_type 1 goes to the general list; every other type goes to the
                        // daily list.
                        if (mode == 1) {
                            generalList.add(new TaskInfo(key, name, pay, isFinish));
                        } else {
                            everyList.add(new TaskInfo(key, name, pay, isFinish));
                        }
                    }
                }
                // showData runs inside the try, so an exception while painting, such as
                // score_range shorter than the day cells, also ends in onError with an empty
                // message.
                showData();
            } else {
                // When success is false, the server's message is passed on and shown as a toast.
                onError(cmd, message);
            }
        } catch (Exception e) {
            onError(cmd, "");
        }
    }

    /**
     * Paired with onPageStart in onResume under the same page name so the analytics library can
     * time the visit.
     */
    @Override
    public void onPause() {
        super.onPause();
        //页面结束调用
        MobclickAgent.onPageEnd("Discount Page");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only the coin text from cached user info; the rest of the page waits for the
        // next loadData.
        textCoin.setText(getString(R.string.text_coin, mApplication.mUserInfo.getScore()));
        //在界面显示时调用
        MobclickAgent.onPageStart("Discount Page");
    }

    @Override
    public void onResetLoadClick() {
        loadData();
    }

    /**
     * loadData is called here (when the fragment is shown again) and on retry, but not from this
     * class's creation callbacks.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            loadData();
        }
    }

    /**
     * Serves both task lists: the adapter is taken from the clicked list. Finished tasks and the
     * daily login task do nothing; otherwise the task's image name picks the target, after logging
     * an analytics event.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            TaskAdapter adapter = (TaskAdapter) parent.getAdapter();
            TaskInfo ti = adapter.getItem(position);
            if (ti.isFinish() == true || ti.getImgName().equals("login_every_day")) {
                //今日签到 每天第一次登陆
            } else if (ti.getImgName().equals("clock_every_day")) {
                //每日一打卡
                MobclickAgent.onEvent(mActivity, "infocenter_mycoin_workcard");
                Utils.startActivity(mActivity, ClockInActivity.class, false, false);
            } else if (ti.getImgName().equals("publish_commment")) {
                //评论
                MobclickAgent.onEvent(mActivity, "infocenter_mycoin_sendcontent");
                Utils.startActivity(mActivity, SignInFirstActivity.class, false, false);
            } else if (ti.getImgName().equals("upload_photo")) {
                //上传照片
                MobclickAgent.onEvent(mActivity, "infocenter_mycoin_uploadimage");
                // Switches the host activity to its map through its static reference instead of
                // starting a new screen.
                BeaFragmentActivity.mBeaconActivity.setOnMap(); //跳转地图
            } else if (ti.getImgName().equals("complete_info")) {
                MobclickAgent.onEvent(mActivity, "infocenter_mycoin_writeinfo");
                Utils.startActivity(mActivity, PersonalActivity.class, false, false);
            } else if (ti.getImgName().equals("attend_activity")) {
                //参加活动 跳转到等待
                mActivity.startActivity(new Intent(mActivity,
                        WaitActivity.class));
                // A fade replaces the default transition for the wait screen.
                mActivity.overridePendingTransition(
                        R.anim.alphal_in_anim, R.anim.alphal_out_anim);
            } else if (ti.getImgName().equals("top_tree_every_day")) {
            }
        }
    };

    /**
     * Handles the lottery and shopping blocks by view id; the shopping block opens the same wait
     * screen with the same fade transition.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.layoutShopping: //放出等待页
                    MobclickAgent.onEvent(mActivity, "infocenter_mycoin_gift");
                    mActivity.startActivity(new Intent(mActivity, WaitActivity.class));
                    mActivity.overridePendingTransition(
                            R.anim.alphal_in_anim, R.anim.alphal_out_anim);
                    break;

                case R.id.layoutLottery:
                    MobclickAgent.onEvent(mActivity, "infocenter_mycoin_lottery");
                    Utils.startActivity(mActivity, LotteryActivity.class, false, false);
                    break;

                default:
                    break;
            }
        }
    };
}
