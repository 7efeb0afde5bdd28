/*
 * Lets the user pick a region from a two-step list read from the local zone.db database, then
 * sends the choice to the server as the user's area. The list starts with top-level entries.
 * Tapping one loads its children and switches to the second step, where a tap only marks a
 * selection. The fields type, textValue, tempValue, dataList and sortList carry this state between
 * the click listener, save and the back button. save posts the update through the web service, and
 * onComplete stores the value locally and closes the screen on success.
 */
package com.rentaren.beacon;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.utils.AddressUtil;
import com.rentaren.view.sortlistview.CharacterParser;
import com.rentaren.view.sortlistview.PinyinComparator;
import com.rentaren.view.sortlistview.SideBar;
import com.rentaren.view.sortlistview.SortAdapter;
import com.rentaren.view.sortlistview.SortModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpdateAreaActivity extends BaseActivity implements ITabButtonOnClickListener, CommonListener{
	
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	CostomProgressDialog mCostomProgressDialog;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	
	ListView mListView;
	TextView mTextSave;
	
	/**
	 * Resolved once per instance; the resulting file is passed to every AddressUtil lookup.
	 */
	String dirPath = BeaconApplication.mContext.getDatabasePath("zone.db").getPath();
	File file = new File(dirPath);
	/**
	 * At the first step each entry is a map from a name to its id, at the same index as that name
	 * in areaList.
	 */
	List dataList = new ArrayList();
	List<String> areaList = new ArrayList<String>();
	List<SortModel> sortList = new ArrayList<SortModel>();
	List<Integer> areaId = new ArrayList<Integer>();
	/**
	 * 0 means the top-level list is showing; 1 means the second level is showing and the Save text
	 * is visible.
	 */
	private int type = 0;
	private String textValue = "";
	private String tempValue = "";
	private String areaValue = "";
	private boolean isExtra = false;
	
	/**
	 * Distinct initials of the current list, rebuilt by filledData and handed to the side bar.
	 */
	private List<String> listPy = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.area_view);
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		
		pinyinComparator = new PinyinComparator();
		
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no item in the adapter starts with that letter, so the list is left
				// where it is.
				if(position != -1){
					mListView.setSelection(position);
				}
				
			}
		});
		
		mCostomProgressDialog = new CostomProgressDialog(this);
		mTabView.mTvTitle.setText(getIntent().getStringExtra("title"));
		mTabView.setmITabButtonOnClickListener(this);
		
		mTextSave = (TextView) findViewById(R.id.textSave);
		mTextSave.setVisibility(View.GONE);
		
		mListView = (ListView) findViewById(R.id.listArea);
		
		adapter = new SortAdapter(this, sortList);
		mListView.setAdapter(adapter);
		
		getProvince();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tapped name is searched for in areaList to get its index into dataList;
				// break stops at the first match.
				if (type == 0) {
					textValue = ((SortModel) adapter.getItem(position)).getName();
					for (int i = 0; i < areaList.size(); i++) {
						if (areaList.get(i).equals(textValue)) {
							adapter.setSelectItem(-1);
							Map<String, Integer> data = (Map<String, Integer>) dataList.get(i);
							int pid = data.get(textValue);
							isExtra = false;
							// For these two ids save sends only the first-level name, without a
							// second part.
							if (pid == 33 || pid == 34) {
								isExtra = true;
							}
							// For these ids dataList is replaced by the city rows and the list
							// jumps straight to the areas of the first city, e.g. pid 1 gives
							// getCityByPid(1), then the id in its first row, then getArea(that
							// id).
							if (pid == 1 || pid == 2 || pid == 9 || pid == 27) {
								Map<Integer, List> mAddress = AddressUtil.getCityByPid(pid, file);
								dataList = mAddress.get(0);
								Map firstCity = (Map) dataList.get(0);
								int aId = (Integer) firstCity.values().iterator().next();
								getArea(aId);
							} else
								getCity(pid);
							
							mTextSave.setVisibility(View.VISIBLE);
							type = 1;
							break;
						}
					}

				} else {
					// At the second step a tap only records and highlights the choice; nothing is
					// sent until save runs.
					tempValue = ((SortModel) adapter.getItem(position)).getName();
					adapter.setSelectItem(position);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Delegates to save; the View parameter lets it serve as a click handler.
	 */
	public void onSave(View v) {
		save();
	}
	
	private void save() {
		
		// textValue holds the first-level name, so the saved value reads "province chosen", e.g. a
		// province and a city joined by one space.
		areaValue = textValue;
		if (!isExtra)
			areaValue += " " + tempValue;
		
		// Slot 0 is filled next with "area|" plus the value, e.g. "area|" followed by a province,
		// a space and a city.
		String[] arrData = {"",Utils.getHttpCode(),mApplication.mUserInfo.getStrId()};
		arrData[0] = "area|"+areaValue;
		BeaconApplication.mWebService.getJson(Utils.CmdUpdateUserInfo, arrData, this);
		// The dialog is dismissed again in onComplete on success or in onError.
		mCostomProgressDialog.showProgressDialog();
	}
	
	/**
	 * Also sets areaList and dataList, so a tap at the first step can map a name back to its id.
	 * If the lookup throws, the previous lists are sorted and shown again.
	 */
	public void getProvince() {
		try {
			Map<Integer, List> mAddress = AddressUtil.getProvince(file);
			areaList = mAddress.get(1);
			sortList = filledData(mAddress.get(1));
			dataList = mAddress.get(0);
		} catch (Exception e) {
			Log.d("WineStock", "InitialProvince:" + e.getMessage());
		}
		Collections.sort(sortList, pinyinComparator);
		adapter.updateListView(sortList);
	}
	
	private List<SortModel> filledData(List data) {
		listPy.clear();
		List<SortModel> mSortList = new ArrayList<SortModel>();
		BeaconLog.i(Utils.TAG, "data.size=" + data.size());
		for (int i = 0; i < data.size(); i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(data.get(i).toString());
			// 汉字转换成拼音
			String sortString = characterParser.getSelling(data.get(i).toString()).substring(0, 1).toUpperCase();
			boolean isHas = false;
			for(String t : listPy) {
				if(t.equals(sortString)) {
					isHas = true;
					break;
				}
			}
			if(!isHas)
				listPy.add(sortString);

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}
		// Sorts in plain string order so the side bar lists its letters in order.
		Collections.sort(listPy, new PinyinSort());
		sideBar.update(listPy);
		return mSortList;
	}
	
	class PinyinSort implements Comparator<String>{

		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}
	
	public void getCity(int id) {
		try {
			Map<Integer, List> mAddress = AddressUtil.getCityByPid(id, file);
			// Leaves areaList and dataList as they were, since taps at the second step do not read
			// them.
			sortList = filledData(mAddress.get(1));
		} catch (Exception e) {
			Log.d("WineStock", "InitialProvince:" + e.getMessage());
		}
		Collections.sort(sortList, pinyinComparator);
		adapter.updateListView(sortList);
	}
	
	public void getArea(int id) {
		try {
			sortList = filledData(AddressUtil.getAreaByPid(id, file));
		} catch (Exception e) {
			Log.d("WineStock", "InitialProvince:" + e.getMessage());
		}
		Collections.sort(sortList, pinyinComparator);
		adapter.updateListView(sortList);
	}
	
	@Override
	public void onLeftTabButtonClick() {
		// At the second step, back clears the choice and reloads the top level instead of closing.
		if (type == 0) {
			finish();
		} else {
			adapter.setSelectItem(-1);
			tempValue = "";
			type = 0;
			getProvince();
			mTextSave.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRightTabButtonClick() {
		save();
	}

	@Override
	public void onTitleClick() {
	}

	
	@Override
	public void onError(String cmd, String message) {
		// A null or empty message shows no toast; only the dialog is dismissed.
		if(message!=null && !message.equals(""))
			MyToast.showText(message);
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "found result = " + result);
		try {
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if (isSuccess) {
				// If the field is missing, getInt throws and the catch calls onError with an empty
				// message, so the dialog closes without a toast.
				int increment = resultObj.getInt("increment");
				if(increment>0)
					MyToast.showCustomToast(UpdateAreaActivity.this, getString(R.string.text_add_coin, increment));
				// Stores locally the same string that was sent in slot 0.
				mApplication.mUserInfo.setDistrict(areaValue);
				MyToast.showText(message);
				mCostomProgressDialog.dismissProgressDialog();
				finish();
			}else{
				onError(cmd,message);
			}
		} catch (Exception e) {
			onError(cmd,"");
			return;
		}
	}
}
