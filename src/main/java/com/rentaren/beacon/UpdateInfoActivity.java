/*
 * Lets the user edit one profile field, chosen by the integer "type" intent extra, and sends the
 * change to the web service. The type decides which input block is visible, what is prefilled from
 * the shared user info, and which key the request carries. Type 8 instead sends free-text feedback
 * with the device model and OS release. Birthday is picked on three linked wheels, and their
 * selection is written as yyyy-MM-dd into the birthday field. The web service answers through
 * onComplete or onError, and a success goes through a Handler that copies the edited value into
 * the in-memory user info and closes the screen.
 */
package com.rentaren.beacon;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.rentaren.adapter.ArrayWheelAdapter;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.listener.OnWheelChangedListener;
import com.rentaren.view.UpdateInfoTabView;
import com.rentaren.view.WheelView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Serves as its own tab-bar listener and as the callback for every web-service request it issues.
 */
public class UpdateInfoActivity extends BaseActivity implements ITabButtonOnClickListener,CommonListener{
	
	UpdateInfoTabView mUpdateTabView;
	
	LinearLayout mLayoutGender;
	LinearLayout mLayoutBrithday;
	LinearLayout mLayoutEdit1;
	LinearLayout mLayoutEdit2;
	
	ImageView mImgMan;
	ImageView mImgWoman;
	
	private EditText mEditBirthday;
	private EditText mEdit1;
	private EditText mEdit2;
	
	/**
	 * Chosen gender: 0 for the man row and 1 for the woman row, as set in onLayoutItem; it is sent
	 * only for type 1.
	 */
	int gender=0;
	/**
	 * Edited field: 0 name, 1 gender, 2 birthday, 3 district, 4 mail, 5 phone, 6 book, 7 movie, 8
	 * suggestion; read once in onCreate and used by every switch below.
	 */
	int type=0;
	String title="";
	
	CostomProgressDialog mCostomProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so BaseActivity's onCreate already runs with
		// these views inflated.
		setContentView(R.layout.update_info_view);
		super.onCreate(savedInstanceState);
		type=getIntent().getIntExtra("type", 0);
		title=getIntent().getStringExtra("title");
		init();
	}
	
	private void init(){
		mUpdateTabView=(UpdateInfoTabView)findViewById(R.id.updateTabView);
		mUpdateTabView.setmITabButtonOnClickListener(this);
		mLayoutGender=(LinearLayout)findViewById(R.id.layoutGender);
		mLayoutBrithday=(LinearLayout)findViewById(R.id.layoutBirthday);
		mLayoutEdit1=(LinearLayout)findViewById(R.id.layoutEdit1);
		mLayoutEdit2=(LinearLayout)findViewById(R.id.layoutEdit2);
		mEditBirthday=(EditText)findViewById(R.id.editBirthday);
		mEdit1=(EditText)findViewById(R.id.editText1);
		mEdit2=(EditText)findViewById(R.id.editText2);
		
		// The watcher is attached before the prefill below and before the wheels write the
		// birthday text, so those programmatic setText calls also fire it and enable the right
		// button.
		mEditBirthday.addTextChangedListener(mTextWatcher);
		mEdit1.addTextChangedListener(mTextWatcher);
		mEdit2.addTextChangedListener(mTextWatcher);
		
		
		showUpdateView(type);
		
		// Type 1 prefills nothing here because the gender icons below show it; type 8 starts empty
		// and relabels the right button as submit.
		switch (type) {
		case 0:
			mEdit1.setText(mApplication.mUserInfo.getName());
			break;
		case 2:
			mEditBirthday.setText(mApplication.mUserInfo.getBirthday());
			break;
		case 3:
			mEdit1.setText(mApplication.mUserInfo.getDistrict());
			break;
		case 4:
			mEdit1.setText(mApplication.mUserInfo.getMail());
			break;
		case 5:
			mEdit2.setText(mApplication.mUserInfo.getPhone());
			break;
		case 6:
			mEdit2.setText(mApplication.mUserInfo.getBook());
			break;
		case 7:
			mEdit2.setText(mApplication.mUserInfo.getMovie());
			break;
		case 8:
			mEdit2.setText("");
			mUpdateTabView.mImgRight.setText(R.string.text_submit);
			break;
		default:
			break;
		}
		mUpdateTabView.mTvTitle.setText(title);

		mImgMan=(ImageView)findViewById(R.id.imgMan);
		mImgWoman=(ImageView)findViewById(R.id.imgWoman);
		
		// Any stored gender other than 0 marks the woman row as selected.
		if(mApplication.mUserInfo.getIntGender()==0){
			mImgMan.setImageResource(R.drawable.icon_select);
			mImgWoman.setImageBitmap(null);
		}else{
			mImgWoman.setImageResource(R.drawable.icon_select);
			mImgMan.setImageBitmap(null);
		}
		
		mCostomProgressDialog = new CostomProgressDialog(this);
		
        yearWV = (WheelView) findViewById(R.id.time_year);
        monthWV = (WheelView) findViewById(R.id.time_month);
        dayWV = (WheelView) findViewById(R.id.time_day);
        yearWV.setVisibleItems(5);
        monthWV.setVisibleItems(5);
        dayWV.setVisibleItems(5);
        yearWV.setLabel(getString(R.string.text_year));
        monthWV.setLabel(getString(R.string.text_month));
        dayWV.setLabel(getString(R.string.text_day));
        yearWV.setCyclic(true);
        monthWV.setCyclic(true);
        dayWV.setCyclic(true);
        c = Calendar.getInstance();// 获得当前的日期
        // With current year Y, the list runs from Y-79 up to Y, 80 entries in all, because begin
        // is (Y+1)-80.
        int year = c.get(Calendar.YEAR)+1;
        yearArrayString = getYEARArray(year-80,80);
        // Months reuse the day builder, giving "01" to "12", zero-padded to match the month digits
        // taken from a stored birthday.
        monthArrayString = getDayArray(12);
        setData();
	}
	
	private TextWatcher mTextWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mUpdateTabView.mImgRight.setEnabled(true);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	//时间wheel部分
    private WheelView yearWV = null;
    /**
     * dayArrayString is rebuilt whenever the year or month changes, so its length always equals
     * the day count of the selected month; showDate indexes all three arrays by wheel position.
     */
    private WheelView monthWV = null;
    private WheelView dayWV = null;
    String[] yearArrayString = null;
    String[] dayArrayString = null;
    String[] monthArrayString = null;
    Calendar c = null;
    
    /**
     * Installs the year and month adapters, then wires the listeners so that changing the year or
     * month recomputes the day list; setOriTime runs last because it needs those adapters in
     * place.
     */
    private void setData() {
        yearWV.setAdapter(new ArrayWheelAdapter<String>(yearArrayString));
        monthWV.setAdapter(new ArrayWheelAdapter<String>(monthArrayString));
       
        yearWV.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue,
                    int newValue) {
                year = Integer.parseInt(yearArrayString[yearWV.getCurrentItem()]);
                month = Integer.parseInt(monthArrayString[monthWV
                        .getCurrentItem()]);
                dayArrayString = getDayArray(getDay(year, month));
                dayWV.setAdapter(new ArrayWheelAdapter<String>(
                        dayArrayString));
                // Keeps the day wheel inside the new list, e.g. day item 30 ("31") moved to
                // February of a common year, where 30 >= 28, becomes item 27 ("28").
                if (dayWV.getCurrentItem() >= dayArrayString.length) {
                    dayWV.setCurrentItem(dayArrayString.length - 1);
                }
                showDate();
            }
        });
        monthWV.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue,
                    int newValue) {
                year = Integer.parseInt(yearArrayString[yearWV.getCurrentItem()]);
                month = Integer.parseInt(monthArrayString[monthWV
                        .getCurrentItem()]);
                dayArrayString = getDayArray(getDay(year, month));
                dayWV.setAdapter(new ArrayWheelAdapter<String>(
                        dayArrayString));
                if (dayWV.getCurrentItem() >= dayArrayString.length) {
                    dayWV.setCurrentItem(dayArrayString.length - 1);
                }
                showDate();
            }
        });
        // A day change leaves the lists alone and only rewrites the birthday text.
        dayWV.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue,
                    int newValue) {
                showDate();
            }
        });
        setOriTime();
	}
    
    protected final int ResultSuccess=0;
    protected final int ResultError=1;

	/**
	 * Created on the thread that builds the activity, so the profile update, finish and toast in
	 * handleMessage run there.
	 */
	protected Handler mResultHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case ResultSuccess:
					switch (type) {
					case 0:
						mApplication.mUserInfo.setName(mEdit1.getText().toString());
						break;
					case 1:
						mApplication.mUserInfo.setGender(gender);
						break;
					case 2:
						mApplication.mUserInfo.setBirthday(mEditBirthday.getText().toString());
						break;
					case 3:
						mApplication.mUserInfo.setDistrict(mEdit1.getText().toString());
						break;
					case 4:
						mApplication.mUserInfo.setMail(mEdit1.getText().toString());
						break;
					case 5:
						mApplication.mUserInfo.setPhone(mEdit2.getText().toString());
						break;
					case 6:
						mApplication.mUserInfo.setBook(mEdit2.getText().toString());
						break;
					case 7:
						mApplication.mUserInfo.setMovie(mEdit2.getText().toString());
						break;
					// Type 8 stores nothing locally; its success only closes the screen and shows
					// the message.
					default:
					}
					// The local copy changes only after the server reports success, so a failed
					// request leaves mUserInfo untouched.
					finish();
					MyToast.showText(msg.obj.toString());
					break;
				case ResultError:
					MyToast.showText(msg.obj.toString());
					break;
			}
			// Runs for both outcomes, closing the dialog opened in onRightTabButtonClick.
			mCostomProgressDialog.dismissProgressDialog();
		};
	};
	
    /**
     * Starts the wheels at today's date, or at the stored birthday if one exists.
     */
    void setOriTime(){
    	String strYear=new StringBuilder()
		.append(c.get(Calendar.YEAR)).toString();
    	String strMonth=new StringBuilder()
			.append(c.get(Calendar.MONTH) + 1).toString();
    	String strDay=new StringBuilder()
			.append(c.get(Calendar.DAY_OF_MONTH)).toString();
    	
    	// The substrings assume the stored birthday is in yyyy-MM-dd form, the same form
    	// createDate writes: characters 0-4 give the year, 5-7 the month and 8-10 the day.
    	if(!mApplication.mUserInfo.getBirthday().equals("")){
    		String date=mApplication.mUserInfo.getBirthday();
    		strYear=date.substring(0, 4);
    		strMonth=date.substring(5, 7);
    		strDay=date.substring(8, 10);
    	}
    	
    	// Calendar values are not padded, e.g. March gives "3", which becomes "03" so it matches
    	// the "03" entry in the arrays.
    	if(strMonth.length()==1)
    		strMonth="0"+strMonth;
    	if(strDay.length()==1)
    		strDay="0"+strDay;
    	
    	yearWV.setCurrentItem(getNumData(strYear,yearArrayString));
        monthWV.setCurrentItem(0+getNumData(strMonth,monthArrayString));
        
        // The day count comes from the int fields year and month, which only the year and month
        // wheel listeners assign, not from strYear and strMonth.
        dayArrayString = getDayArray(getDay(year, month));
        dayWV.setAdapter(new ArrayWheelAdapter<String>(
                dayArrayString));
        
        dayWV.setCurrentItem(getNumData(strDay,dayArrayString));
        showDate();
    }
    
    /**
     * Reads the strings under the three wheels' current items and writes them into the birthday
     * field.
     */
    void showDate() {
        createDate(yearArrayString[yearWV.getCurrentItem()],
        		monthArrayString[monthWV.getCurrentItem()], 
        		dayArrayString[dayWV.getCurrentItem()]);
    }
    
    int year;
    int month;
    /**
     * The parameters shadow the year and month fields, so this method leaves them unchanged.
     */
    void createDate(String year,String month ,String day) {
        String dateStr = new StringBuilder().append(year).append("-")
                .append(month).append("-").append(day).toString();
        mEditBirthday.setText(dateStr);
    }
    
    /**
     * Returns the index of the first entry equal to s, or 0 if none matches, so an out-of-range
     * stored year falls back to the first year in the list.
     */
    int getNumData(String s,String[] array){
    	int num=0;
    	for(int i=0;i<array.length;i++){
    		if(s.equals(array[i])){
    			num=i;
    			break;
    		}
    	}
    	return num;
    }
    
    /**
     * Gregorian leap rule: divisible by 4 and not by 100, or divisible by 400, so February of 1900
     * has 28 days and of 2000 has 29; any month outside 1-12 gets 30.
     */
    public int getDay(int year, int month)// 得到某一年某一月有多少天
    {
        int day = 30;
        boolean flag = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:

            day = 31;
            break;
        case 2:
            day = 29;
            if (!flag)
                day = 28;
            break;
        default:
            day = 30;
            break;
        }
        return day;
    }
    
    /**
     * Builds "01" to the given count; entries with i < 9 (days 1-9) get a leading zero, e.g. 31
     * gives "01".."09","10".."31".
     */
    public String[] getDayArray(int day) {
        String[] dayArr = new String[day];
        for (int i = 0; i < day; i++) {
            if (i < 9) {
                dayArr[i] = "0" + (i + 1);
            } else
                dayArr[i] = new StringBuilder().append(i + 1).toString();
        }
        return dayArr;
    }
    
    /**
     * Returns count consecutive years as strings, starting at begin.
     */
    public String[] getYEARArray(int begin, int count) {
        String[] dayArr = new String[count];
        for (int i = 0; i < count; i++) {
        	dayArr[i] = new StringBuilder().append(begin + i).toString();
        }
        return dayArr;
    }
	
	/**
	 * Shows only the block for the given type; a type outside 0-8 changes no visibility.
	 */
	private void showUpdateView(int type){
		switch(type){
		case 0:
		case 3:
		case 4:
			mLayoutGender.setVisibility(View.GONE);
			mLayoutBrithday.setVisibility(View.GONE);
			mLayoutEdit1.setVisibility(View.VISIBLE);
			mLayoutEdit2.setVisibility(View.GONE);
			break;
		case 1:
			mLayoutGender.setVisibility(View.VISIBLE);
			mLayoutBrithday.setVisibility(View.GONE);
			mLayoutEdit1.setVisibility(View.GONE);
			mLayoutEdit2.setVisibility(View.GONE);
			break;
		case 2:
			mLayoutGender.setVisibility(View.GONE);
			mLayoutBrithday.setVisibility(View.VISIBLE);
			mLayoutEdit1.setVisibility(View.GONE);
			mLayoutEdit2.setVisibility(View.GONE);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			mLayoutGender.setVisibility(View.GONE);
			mLayoutBrithday.setVisibility(View.GONE);
			mLayoutEdit1.setVisibility(View.GONE);
			mLayoutEdit2.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Handles the man and woman rows by view id, and disables the right button when the choice
	 * equals the stored gender, since there would be nothing to change.
	 */
	public void onLayoutItem(View v){
		switch(v.getId()){
			case R.id.layoutMan:
				if(mApplication.mUserInfo.getIntGender()==0)
					mUpdateTabView.mImgRight.setEnabled(false);
				else
					mUpdateTabView.mImgRight.setEnabled(true);
				mImgMan.setImageResource(R.drawable.icon_select);
				mImgWoman.setImageBitmap(null);
				gender=0;
				break;
			case R.id.layoutWoman:
				if(mApplication.mUserInfo.getIntGender()==1)
					mUpdateTabView.mImgRight.setEnabled(false);
				else
					mUpdateTabView.mImgRight.setEnabled(true);
				mImgWoman.setImageResource(R.drawable.icon_select);
				mImgMan.setImageBitmap(null);
				gender=1;
				break;
		}
	}
	
	@Override
	public void onLeftTabButtonClick() {
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
		// The request array holds "key|value", the HTTP code and the user id; only slot 0 depends
		// on the type.
		String[] arrData={"",Utils.getHttpCode(),mApplication.mUserInfo.getStrId()};
		switch(type){
			case 0:
				arrData[0]="nick_name|"+mEdit1.getText().toString();
				break;
			case 1:
				arrData[0]="gender|"+gender;
				break;
			case 2:
				arrData[0]="birthday|"+mEditBirthday.getText().toString();
				break;
			case 3:
				arrData[0]="area|"+mEdit1.getText().toString();
				break;
			case 4:
				arrData[0]="mail|"+mEdit1.getText().toString();
				// An invalid address returns before any request is sent or the progress dialog
				// opens.
				if(!Utils.isEmail(mEdit1.getText().toString())){
					MyToast.showText(R.string.text_mail_format);
					return;
				}
				break;
			case 5:
				arrData[0]="favorite_phone|"+mEdit2.getText().toString();
				break;
			case 6:
				arrData[0]="favorite_book|"+mEdit2.getText().toString();
				break;
			case 7:
				arrData[0]="favorite_movie|"+mEdit2.getText().toString();
				break;
		}
		BeaconLog.i(Utils.TAG, "arrData[0]="+arrData[0]);
		// Type 8 leaves arrData unused and posts a comment carrying user id, "-1", "suggestion",
		// the text, Build.MODEL, Build.VERSION.RELEASE and the HTTP code.
		if(type!=8)
			BeaconApplication.mWebService.getJson(Utils.CmdUpdateUserInfo, arrData, this);
		else{
			String phoneMode = Build.MODEL;
			String phoneVersion = Build.VERSION.RELEASE;
			String[] data={mApplication.mUserInfo.getStrId(),"-1","suggestion",
					mEdit2.getText().toString(),phoneMode,phoneVersion,Utils.getHttpCode()};
			BeaconApplication.mWebService.getJson(Utils.CmdAddComment, data, this);
		}
		// Opened after the request is issued; it is closed either in mResultHandler or in onError.
		mCostomProgressDialog.showProgressDialog();

	}

	@Override
	public void onTitleClick() {
		
	}

	@Override
	public void onError(String cmd, String message) {
		// An empty or null message closes the dialog without a toast, which is what onComplete's
		// catch path relies on.
		BeaconLog.i(Utils.TAG, "result erroe");
		if(message!=null&&!message.equals(""))
			MyToast.showText(message);
		mCostomProgressDialog.dismissProgressDialog();
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, "result="+result);
		Message msg=new Message();
        try {
			JSONObject root=new JSONObject(result);
			// The reply must hold a "result" object; a missing one throws and is routed to
			// onError, and a missing "success" reads as false, so it counts as an error.
			JSONObject resultObj=root.optJSONObject("result");
			Boolean isSuccess=resultObj.optBoolean("success");
			String message=resultObj.optString("message");
			if(isSuccess){
				msg.what=ResultSuccess;
				if(cmd.equals(Utils.CmdUpdateUserInfo)){
					// On update replies "increment" is read with getInt, so it must be present; a
					// positive value shows the coin reward toast before the result is dispatched.
					int increment=resultObj.getInt("increment");
					if(increment>0)
					MyToast.showCustomToast(this, getString(R.string.text_add_coin,increment));
				}
			}
			else
				msg.what=ResultError;
			msg.obj=message;
			mResultHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			onError(cmd,"");
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the Umeng analytics and JPush sessions here, paired with the resume calls in
		// onResume.
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
	
}
