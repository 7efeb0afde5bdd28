/*
 * Shows the user's total score and two task lists, general and daily, fetched from the web
 * service, along with the avatar and nickname, and sends taps on tasks and on the lottery and shop
 * tiles to other screens. init wires the views and two adapters over everyList and generalList,
 * and loadData requests the data. onComplete fills score and splits missions between the lists by
 * mission_type, then showData refreshes the adapters, sizes the lists and reveals the content.
 * onStart reloads on each start, and onNewIntent can overwrite the shown score from an intent
 * extra.
 */
package com.rentaren.beacon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.adapter.TaskAdapter;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.TaskInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的豆豆
 */
public class MyCoinActivity extends BaseActivity implements ITabButtonOnClickListener,BtnResetLoadOnClickListener{
	LinearLayout layoutLottery;
	LinearLayout layoutShopping;
	TextView textCoin;
	LinearLayout layoutContent;
	ListView mEveryList;
	ListView mGeneralList;
	TaskAdapter everyAdapter;
	TaskAdapter generalAdapter;
	
	private TextView mTextNickName;
	private ImageView mImgHead;
	
	/**
	 * Set from the last reply or from onNewIntent, and displayed by showData.
	 */
	int score=0;//总积分
		
	/**
	 * Both lists are cleared and refilled in place on each successful reply that carries missions,
	 * so their adapters stay bound to them.
	 */
	List<TaskInfo> everyList=new ArrayList<TaskInfo>();
	List<TaskInfo> generalList=new ArrayList<TaskInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.coin_view);
		super.onCreate(savedInstanceState);
		
		init();
		loadData();
	}
	
	/**
	 * 初始化内容
	 */
	private void init(){
		mTabView.mTvTitle.setText(R.string.text_my_coin);
		mTabView.setmITabButtonOnClickListener(this);
		mLoadView.setBtnResetLoadOnClickListener(this);
		
		mImgHead=(ImageView)findViewById(R.id.imgHead);
		mTextNickName=(TextView)findViewById(R.id.textNickName);
		
		textCoin=(TextView)findViewById(R.id.textCoin);
		
		layoutLottery=(LinearLayout)findViewById(R.id.layoutLottery);
		layoutShopping=(LinearLayout)findViewById(R.id.layoutShopping);		
		
		layoutContent=(LinearLayout)findViewById(R.id.layoutContent);
		
		layoutLottery.setOnClickListener(mOnClickListener);
		layoutShopping.setOnClickListener(mOnClickListener);
		
		mEveryList=(ListView)findViewById(R.id.listEveryTask);
		mGeneralList=(ListView)findViewById(R.id.listGeneralTask);
		everyAdapter=new TaskAdapter(this,everyList);
		generalAdapter=new TaskAdapter(this,generalList);
		mEveryList.setAdapter(everyAdapter);
		mGeneralList.setAdapter(generalAdapter);
		
		mEveryList.setOnItemClickListener(mOnItemClickListener);
		mGeneralList.setOnItemClickListener(mOnItemClickListener);
		
		Bitmap bm = Utils.getHead();
		// Falls back to the bundled default portrait when no saved head image exists, and either
		// image is drawn as a circle.
		if(bm != null)
			mImgHead.setImageBitmap(Utils.createCircleImage(bm));
		else
			mImgHead.setImageBitmap(Utils.createCircleImage(Utils.readBitMap(this, R.drawable.default_portrait)));
		mTextNickName.setText(mApplication.mUserInfo.getName());		
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		mLoadView.showProgress();
		// Content stays hidden until showData or onError decides the state.
		layoutContent.setVisibility(View.GONE);
		String[] arrData=new String[]{
				mApplication.mUserInfo.getStrId(),				
				Utils.getHttpCode()
				};
		BeaconApplication.mWebService.getJson(Utils.CmdMyScore, arrData, this);
	}
	
	/**
	 * 显示数据
	 */
	private void showData(){		
		textCoin.setText(score+"");
		everyAdapter.notifyDataSetChanged();
		generalAdapter.notifyDataSetChanged();
		// Runs after the adapters are notified, so it works from the new rows.
		Utils.getTotalHeightofListView(mEveryList);
		Utils.getTotalHeightofListView(mGeneralList);
		
		mLoadView.setVisibility(View.GONE);
		layoutContent.setVisibility(View.VISIBLE);
	}	
	
	@Override
	public void onError(String cmd,String message) {
		if(!message.equals(""))
		MyToast.showText(message);
		mLoadView.showResetLoad();
		layoutContent.setVisibility(View.GONE);
	}

	@Override
	public void onComplete(String cmd,String result) {
		BeaconLog.i(Utils.TAG, result);
		try{
			JSONObject root=new JSONObject(result);		
			JSONObject resultObj=root.optJSONObject("result");
			Boolean isSuccess=resultObj.optBoolean("success");
			String message=resultObj.optString("message");
			if(isSuccess){		
				JSONObject objData=resultObj.optJSONObject("data");
				// optInt gives 0 when total_score is absent.
				score=objData.optInt("total_score");
				JSONArray objArray=objData.optJSONArray("missions");
				// With no missions array, both lists keep their previous contents and only the
				// score changes.
				if(objArray!=null){
					String key;
					String name;
					int pay;
					boolean isFinish;
					int mode;//任务类型（1普通任务，其余为日常任务）
					everyList.clear();
					generalList.clear();
					for(int i=0;i<objArray.length();i++){
						JSONObject objTask=objArray.getJSONObject(i);
						key=objTask.getString("key");
						name=objTask.getString("name");
						pay=objTask.getInt("pay");
						// Only 1 counts as finished, and any other number means not finished.
						isFinish = objTask.getInt("is_finished") == 1 ? true:false;
						mode = objTask.getInt("mission_type");
						// mission_type 1 goes to the general list and any other value to the daily
						// list; for example, type 2 lands in everyList.
						if(mode == 1)
							generalList.add(new TaskInfo(key, name, pay, isFinish));
						else
							everyList.add(new TaskInfo(key, name, pay, isFinish));
					}					
				}
				showData();
			}else{
				onError(cmd,message);
			}
		}catch(Exception e){
			// Any parse failure, including a missing result or data object, shows retry without a
			// toast because the message is empty.
			onError(cmd,"");
		}
	}

	@Override
	public void onTitleClick() {		
	}

	@Override
	public void onLeftTabButtonClick() {	
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
	
	}

	@Override
	public void onResetLoadClick() {
		loadData();		
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener() {
		@Override  
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter is read from parent, so one listener serves both lists and position
			// indexes whichever list was tapped.
			TaskAdapter adapter = (TaskAdapter)parent.getAdapter();
			TaskInfo ti = adapter.getItem(position);
			// Finished tasks and the daily-login task do nothing, each other known image name
			// opens its own screen, and unknown names fall through with no action.
			if(ti.isFinish() || ti.getImgName().equals("login_every_day"))//已经完成或每日登录
				return;
			else if(ti.getImgName().equals("clock_every_day"))//打卡
			{
				MobclickAgent.onEvent(MyCoinActivity.this,"infocenter_mycoin_workcard");
				Intent i = new Intent(MyCoinActivity.this, BeaFragmentActivity.class);
				i.putExtra("signin", true);
				Utils.startActivity(MyCoinActivity.this,i,true,false);
			}
			else if (ti.getImgName().equals("publish_commment")) {// 发表评论
				MobclickAgent.onEvent(MyCoinActivity.this,"infocenter_mycoin_sendcontent");
				Utils.startActivity(MyCoinActivity.this,SignInFirstActivity.class,false,false);
			}else if(ti.getImgName().equals("upload_photo")){//上传头像
				MobclickAgent.onEvent(MyCoinActivity.this,"infocenter_mycoin_uploadimage");
				Intent intent=new Intent(MyCoinActivity.this,SettingInfoActivity.class);
				intent.putExtra("upload",true);
				Utils.startActivity(MyCoinActivity.this,intent,true,false);
			}else if(ti.getImgName().equals("complete_info")){//完善信息
				MobclickAgent.onEvent(MyCoinActivity.this,"infocenter_mycoin_writeinfo");
				Utils.startActivity(MyCoinActivity.this,PersonalActivity.class,false,false);
			}else if(ti.getImgName().equals("attend_activity")){//参与活动
				mContext.startActivity(new Intent(mContext,WaitActivity.class));
				 ((Activity)mContext).overridePendingTransition(R.anim.alphal_in_anim, R.anim.alphal_out_anim);
			}else if(ti.getImgName().equals("top_tree_every_day"))
				return;
		}
	};
	
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The shop tile opens WaitActivity with a fade transition, and the lottery tile opens
			// LotteryActivity.
			switch (v.getId()) {
			case R.id.layoutShopping:
				MobclickAgent.onEvent(MyCoinActivity.this,"infocenter_mycoin_gift");
				mContext.startActivity(new Intent(mContext,WaitActivity.class));
				 ((Activity) mContext).overridePendingTransition(
				 R.anim.alphal_in_anim, R.anim.alphal_out_anim);
				break;
			case R.id.layoutLottery:
				MobclickAgent.onEvent(MyCoinActivity.this,"infocenter_mycoin_lottery");
				Utils.startActivity(MyCoinActivity.this, LotteryActivity.class, false, false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the current score when the intent carries no score extra.
		int resultScore=intent.getIntExtra("score",score);
		score=resultScore;
		textCoin.setText(resultScore+"");
	}

	@Override
    protected void onStart() {
        super.onStart();
        loadData();
    }
}
