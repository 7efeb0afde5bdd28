/*
 * Runs as a bound Android service that ranges for Bluetooth beacons, keeps the nearest one in
 * Utils, and asks a web service for messages tied to it, showing replies as a notification or a
 * launched activity. init builds a BeaconManager whose ranging listener sorts each batch by
 * distance, may drive a lock connection through BeaFragmentActivity.mBluetoothLeService when the
 * user has door access, and sends a message request when the nearest beacon changes. Web replies
 * return through onComplete: beacon configuration is written to the beacon_info table and message
 * lists go to showPush. onCreate must run before init, since the ranging callback reads
 * mApplication.
 */
package com.rentaren.beacon;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.aprilbrother.aprilbrothersdk.Beacon;
import com.aprilbrother.aprilbrothersdk.BeaconManager;
import com.aprilbrother.aprilbrothersdk.Region;
import com.google.gson.Gson;
import com.rentaren.listener.CommonListener;
import com.rentaren.po.BeaconInfo;
import com.rentaren.po.BeaconTraceInfo;
import com.rentaren.po.PushInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CommonListener so the service itself is the callback for every
 * BeaconApplication.mWebService.getJson request it sends; all replies arrive in onComplete or
 * onError.
 */
public class BeaconService extends Service implements CommonListener {

    /**
     * Set in onCreate and used by showNotification, the screen receiver and cancelNotification.
     */
    NotificationManager mNotificationManager;
    /**
     * Static, so it is shared by every instance; onCreate resets it to true.
     */
    private static boolean isPushSignInFirst=true;
    /**
     * One fixed notification id, so each new notification replaces the last and every cancel call
     * removes that one.
     */
    final int PLAYING_ID = 1;
    boolean isSignIn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the application class to be BeaconApplication; any other class throws
        // ClassCastException here.
        mApplication =(BeaconApplication) getApplication();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //注册接收锁屏的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Both receivers registered here are unregistered in onDestroy, so the two must stay
        // paired.
        registerReceiver(mScreenReceiver, filter);
        // The action string must match the one mUpdateBeaconReceiver compares against.
        IntentFilter updatebeaconfilter = new IntentFilter("updatebeaconinfo");
        registerReceiver(mUpdateBeaconReceiver, updatebeaconfilter);
        // Setting isFirstLoad makes the next init request beacon configuration once; the ranging
        // callback also disconnects a connected lock while this flag is true.
        Utils.isFirstLoad=true;
        isPushSignInFirst=true;
        BeaconLog.i(Utils.TAG, "start service isSignIn="+isSignIn+",isPushSignInFirst="+isPushSignInFirst);


    }

    /**
     * Lets a client bound in the same process reach this instance through getService.
     */
    public class LocalBinder extends Binder {
        BeaconService getService() {
            return BeaconService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whatever the intent holds.
        return binder;
    }

    private final IBinder binder = new LocalBinder();


    /**
     * instance application
     */
    BeaconApplication mApplication;
    /**
     * Both Bluetooth fields are filled lazily by enableBT and then reused.
     */
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Null until init runs, which is why stopScan, startScan and onDestroy check it; each init
     * replaces it.
     */
    private BeaconManager beaconManager;
    /**
     * Leaves proximity UUID, major and minor null; the same object is passed to startRanging and
     * stopRanging so they refer to one region.
     */
    private static final Region ALL_BEACONS_REGION = new Region("apr",
            null, null, null);
    private static final String TAG = "BeaconList";
    /**
     * Time of the last processed ranging batch; it starts at 0, so the first batch always passes
     * the throttle.
     */
    private long time;
    /**
     * Rebuilt for each processed batch and then handed to Utils.beacons.
     */
    List<Beacon> tempBeacons;

    @SuppressLint("NewApi")
    public void init() {
        BeaconLog.i(Utils.TAG, "init service");
        // Guarded by firstLoadLock, so that only one caller sees isFirstLoad set and requests the beacon
        // info.
        synchronized (firstLoadLock) {
            if(Utils.isFirstLoad)
            {
                Utils.isFirstLoad=false;
                // The request is asynchronous; its reply reaches onComplete with
                // Utils.CmdBeaconInfo.
                updateBeaconInfo();
            }
        }

        // A repeated init releases the manager of the earlier one before making its own.
        if(beaconManager!=null){
            // stopScan only stops ranging when Utils.isRunRanging is true; disconnect runs either
            // way.
            stopScan();
            beaconManager.disconnect();
        }
        beaconManager = new BeaconManager(this);
        beaconManager.setForegroundScanPeriod(1000, 0);

        beaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, List<Beacon> iBeacons) {
                // Throttles processing to one batch per second. Example: last processed at 5000
                // ms, batches at 5600 and 6001 ms; the first is dropped, the second runs and sets
                // time to 6001.
                if(System.currentTimeMillis()-time>1000){
                    time=System.currentTimeMillis();
                    BeaconLog.i(Utils.TAG, "iBeacons.size()=" + iBeacons.size());
                    // An empty batch changes nothing, so Utils.beacons and Utils.currentBeacon
                    // keep their previous values.
                    if(iBeacons.size() > 0) {
                        // Copying into a new list means the sort below reorders this copy, not the
                        // list the SDK passed in.
                        tempBeacons= new ArrayList<Beacon>();
                        for(Beacon b : iBeacons) {
                            tempBeacons.add(b);
                        }
                        Utils.beacons = tempBeacons;
                        if(Utils.beacons.size() == 0){
                            return;
                        }
                        // Sorted ascending by getDistance, so index 0 is the nearest. Example:
                        // distances 3.2, 0.8, 5.0 give 0.8 first, which becomes currentBeacon.
                        Collections.sort(Utils.beacons, new FileComparator());
                        Utils.currentBeacon = Utils.beacons.get(0);
                        // Without user info the lock handling and the message request are both
                        // skipped for this batch.
                        if(mApplication.mUserInfo!=null){
                            if(mApplication.mUserInfo.isOpenDoor()){
                                // Beacons are checked nearest first, and the loop ends at the
                                // first one that matches a door key within range.
                                for(Beacon openbeacon:Utils.beacons){
                                    double dis=openbeacon.getDistance();
                                    String opendisaddress=openbeacon.getMacAddress();
                                    // Keys take the form uuid,major,minor, the same format as
                                    // beaconCode in the configuration reply and currentBeaconId
                                    // below.
                                    String opendisbeaconid=openbeacon.getProximityUUID()+","+openbeacon.getMajor()+","+openbeacon.getMinor();
                                    // openDoor holds keys separated by semicolons; for example
                                    // "U,1,2;U,1,3" gives two door keys.
                                    String[] arrDoor = mApplication.mUserInfo.getOpenDoor().split(";");
                                    boolean isHasDoor=false;
                                    for (String s : arrDoor) {
                                        BeaconLog.i(Utils.TAG + "a","door="+s+",beaconId="+opendisbeaconid+",dis="+dis);
                                        // A door only counts when its key matches exactly and
                                        // getDistance reports less than 10.
                                        if (s.equals(opendisbeaconid)&&dis<10) {
                                            BeaconLog.i(Utils.TAG + "a","device is lock,connect="+BeaFragmentActivity.mBluetoothLeService
                                                    .getConnect()+",state="+BeaFragmentActivity.mBluetoothLeService.getState());
                                            // When getConnect and getState are both false, a
                                            // connection to this beacon's MAC address starts and
                                            // both retry counters reset to 0.
                                            if(!BeaFragmentActivity.mBluetoothLeService.getConnect()&&
                                                    !BeaFragmentActivity.mBluetoothLeService.getState()){
                                                BeaconLog.i(Utils.TAG, "to connect the lock");
                                                BeaFragmentActivity.mBluetoothLeService.connect(opendisaddress, opendisbeaconid);
                                                count=0;
                                                longCount=0;
                                            }
                                            // With the state flag set but no connection, count
                                            // grows once per processed batch; on the fourth batch
                                            // it exceeds 3 and the flag is cleared, so the next
                                            // batch takes the connect branch again.
                                            if(!BeaFragmentActivity.mBluetoothLeService.getConnect()&&BeaFragmentActivity.mBluetoothLeService.getState()){
                                                count++;
                                                if(count>3){
                                                    BeaconLog.i(Utils.TAG, "3 not connect");
                                                    BeaFragmentActivity.mBluetoothLeService.setState(false);
                                                }
                                            }
                                            // A connection that still reports getReadRssi false
                                            // for four processed batches is dropped, and longCount
                                            // restarts from 0.
                                            if(BeaFragmentActivity.mBluetoothLeService.getConnect()&&
                                                    !BeaFragmentActivity.mBluetoothLeService.getReadRssi()){
                                                longCount++;
                                                if(longCount>3){
                                                    longCount=0;
                                                    BeaconLog.i(Utils.TAG, "is connect not send data");
                                                    BeaFragmentActivity.mBluetoothLeService.disconnect();
                                                }
                                            }
                                            // A lock that is connected while Utils.isFirstLoad is
                                            // still true is disconnected.
                                            if(BeaFragmentActivity.mBluetoothLeService.getConnect()&&Utils.isFirstLoad){
                                                BeaconLog.i(Utils.TAG, "service carch restart");
                                                BeaFragmentActivity.mBluetoothLeService.disconnect();
                                            }

                                            // Only the first matching door key is acted on per
                                            // batch.
                                            isHasDoor = true;
                                            break;
                                        }
                                    }
                                    if (isHasDoor) {
                                        break;
                                    }
                                }

                            }
                            // A message request goes out only when the nearest beacon's key
                            // differs from currentBeaconId and Utils.isCollect is false.
                            String beaconId=Utils.currentBeacon.getProximityUUID()+","+Utils.currentBeacon
                                    .getMajor()+","+Utils.currentBeacon.getMinor();
                            if(!currentBeaconId.equals(beaconId)&&!Utils.isCollect){
                                currentBeaconId=beaconId;
                                String strUUId = Utils.currentBeacon.getProximityUUID();
                                String strMajor = String.valueOf(Utils.currentBeacon.getMajor());
                                String strMinor = String.valueOf(Utils.currentBeacon.getMinor());
                                String strDis=String.valueOf(Utils.currentBeacon.getDistance());
                                // oldBeaconId is set to currentBeaconId in onComplete once a
                                // message reply carries data.
                                if(currentBeaconId!=oldBeaconId)
                                {
                                // Arguments are positional for CmdGetMessage: http code, user id,
                                // UUID, major, minor, distance, two "0" values, merchant id.
                                String[] arrData = new String[]{Utils.getHttpCode(),mApplication.mUserInfo.getStrId(),
                                            strUUId, strMajor, strMinor, strDis,"0","0",Utils.getMerchantId() };
                                BeaconApplication.mWebService.getJson(Utils.CmdGetMessage, arrData,
                                        BeaconService.this);
                                }
                            }
                        }
                    }

                }

            }
        });

        // On region exit ranging stops and Utils.beacons becomes null, which also makes runCollect
        // return early.
        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {

            @Override
            public void onEnteredRegion(Region region, List<Beacon> beacons) {
                Log.i("BeaconList", "onEnteredRegion beacons.size = " + beacons.size());
            }

            @Override
            public void onExitedRegion(Region region) {
                try {
                    // Calls stopRanging directly, so unlike stopScan it does not check
                    // Utils.isRunRanging.
                    beaconManager.stopRanging(ALL_BEACONS_REGION);
                    Utils.beacons = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.i("BeaconList", "onExitedRegion region = " + region);
            }
        });


        // Without Bluetooth LE, init returns before connecting, so ranging never starts, though
        // beaconManager stays assigned with its listeners.
        if (!beaconManager.hasBluetooth()) {
            Toast.makeText(this, "Device does not have Bluetooth Low Energy",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Connecting is asynchronous; ranging begins only once onServiceReady calls startScan.
        connectToService();
    }

    /**
     * Sends CmdBeaconInfo with the http code alone; because onError calls this again, a failing
     * fetch is sent again straight after each failure.
     */
    private void updateBeaconInfo(){
        String[] arrData=new String[]{Utils.getHttpCode()};
        BeaconApplication.mWebService.getJson(Utils.CmdBeaconInfo, arrData,this);
    }

    /**
     * Key of the nearest beacon that last triggered a message request; it starts empty so the
     * first nearest beacon triggers one, and showPush clears it when the reply is out of range.
     */
    String currentBeaconId="";
    String oldBeaconId="";


    /**
     * Replaced by each message reply in onComplete and read by showPush.
     */
    List<PushInfo> mDataList=new ArrayList<PushInfo>();
    List<BeaconInfo> mBeaconList=new ArrayList<BeaconInfo>();
    /**
     * Accumulates across runCollect calls until the sixtieth call uploads and clears it.
     */
    List<BeaconTraceInfo> listTrace = new ArrayList<BeaconTraceInfo>();
    /**
     * Cleared and refilled with one list on each runCollect call.
     */
    List<List<Beacon>> listBeacon = new ArrayList<List<Beacon>>();
    /**
     * Counts runCollect calls since the last upload.
     */
    int times=0;
    /**
     * 运行数据采集
     */
    private void runCollect(){
        if (Utils.beacons == null) {
            return ;
        }

        listBeacon.clear();
        listBeacon.add(Utils.beacons);

        for (int i = 0; i < listBeacon.size(); i++){
            for(Beacon b : listBeacon.get(i)){
                // Each trace entry keeps only the major and the distance, both as strings.
                listTrace.add(new BeaconTraceInfo(String.valueOf(b.getMajor()), String.valueOf(b.getDistance())));
            }
        }
        BeaconLog.i("BeaconList", "length="+listTrace.size());
        times++;
        // times reaches 60 on the sixtieth call, the first value above 59.
        if(times>59)
        {
            Gson gson = new Gson();

            String jsonData = gson.toJson(listTrace);
            listTrace.clear();

            String mobileMode=android.os.Build.MODEL;
            String mobileVersion=android.os.Build.VERSION.RELEASE;
            // The serialised list is wrapped in an object under the key data.
            String jsonTrace="{\"data\":"+jsonData+"}";
            // Positional arguments for CmdBeaconTrace: user id, "1", device model, OS release,
            // http code, trace JSON.
            String[] arrData = new String[]{mApplication.mUserInfo.getStrId(), "1", mobileMode,
               mobileVersion,Utils.getHttpCode(),jsonTrace };
            BeaconApplication.mWebService.getJson(Utils.CmdBeaconTrace, arrData,this);
            times=0;
        }
    }

    /**
     * Orders beacons by getDistance ascending; the ranging listener relies on this to put the
     * nearest beacon at index 0.
     */
    public class FileComparator implements Comparator<Beacon> {

        @Override
        public int compare(Beacon f1, Beacon f2) {
            return (f1.getDistance() < f2.getDistance() ? -1 : 1);
        }
    }

    /**
     * Caches the manager and adapter on first use and returns without action if either is
     * unavailable; enable only starts switching Bluetooth on and returns before the adapter is
     * ready.
     */
    @SuppressLint("NewApi")
    public void enableBT(){
        // Initializes a Bluetooth adapter through BluetoothManager.

        if(mBluetoothManager == null){
            mBluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return;
            }
        }

        if(mBluetoothAdapter == null){
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                return;
            }
        }
        //打开蓝牙
        if(!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

    }

    /**
     * count and longCount persist across ranging batches and both reset when a lock connection
     * starts.
     */
    private int count=0;
    private int longCount=0;
    private void connectToService() {
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                startScan();
            }
        });
    }


    /**
     * Only CmdBeaconInfo failures are retried; failures of other commands, including success=false
     * replies passed on by onComplete, are dropped.
     */
    @Override
    public void onError(String cmd, String message) {
        if (cmd.equals(Utils.CmdBeaconInfo)) {
            updateBeaconInfo();
        }
    }

    @Override
    public void onComplete(String cmd, String result) {
        try {
            JSONObject objAll = new JSONObject(result);
            JSONObject objResult = objAll.optJSONObject("result");
            // optBoolean yields false when success is absent, so such replies go to onError.
            Boolean isSuccess = objResult.optBoolean("success");
            String errorMsg = objResult.optString("message");
            if (isSuccess) {
                if(cmd.equals(Utils.CmdGetMessage)){
                    // A fresh list per reply, so showPush only sees the latest message set.
                    mDataList=new ArrayList<PushInfo>();
                    // isInRange comes from the result object and is copied into every PushInfo;
                    // showPush reads it from the first entry.
                    int isInRange=objResult.optInt("isInRange");
                    int isBeaconConfiged=objResult.optInt("isBeaconConfiged");
                    // Message entries sit in a top-level data array, while configuration entries
                    // below sit under result.
                    JSONArray dataArr = objAll.optJSONArray("data");
                    for (int i = 0; i < dataArr.length(); i++) {
                        JSONObject subObj = dataArr.getJSONObject(i);
                        String currentPrice="";
                        String originalPrice="";
                        String sendTime="";
                        int repertoryAmount=0;
                        String summary="";
                        String published_time="";
                        String title="";

                        // getInt and getString throw on a missing key, which ends parsing of the
                        // whole reply through the catch.
                        int type = subObj.getInt("message_type");
                        int commodityId = subObj.getInt("commoidity_id");
                        int messageId = subObj.getInt("message_config_id");
                        String pic = subObj.getString("pic");
                        String commodityName = subObj.getString("message_name");
                        // Type 0 adds currentPrice and type 5 adds title, summary and
                        // published_time; every other field keeps its empty or zero default.
                        switch (type){
                            case 0:
                                currentPrice = subObj.getString("currentPrice");
                                break;
                            case 5:
                                title = subObj.getString("title");
                                summary = subObj.getString("summary");
                                published_time = subObj.getString("published_time");
                                break;
                            default:
                                break;
                        }

                        mDataList.add(new PushInfo(messageId, currentPrice, pic, commodityId,
                                type, commodityName, originalPrice, repertoryAmount,sendTime,
                                isInRange,title,summary,published_time));
                    }
                    // Only a non-empty reply marks the beacon as handled and shows it; an empty
                    // reply leaves currentBeaconId set, so no new request goes out until the
                    // nearest beacon changes.
                    if(mDataList.size() > 0){
                        oldBeaconId=currentBeaconId;
                        showPush();
                    }
                }
                else if(cmd.equals(Utils.CmdBeaconInfo)){
            	    BeaconLog.i(Utils.TAG, "CmdBeaconInfo="+result);
                    // Replaced on each configuration reply.
                    mBeaconList=new ArrayList<BeaconInfo>();
                    JSONArray dataBeacon = objResult.optJSONArray("data");
                    for (int i = 0; i < dataBeacon.length(); i++) {
                        JSONObject subObj = dataBeacon.getJSONObject(i);
                        String startTime2 = "";
                        String endTime2 = "";
                        int intervalDualration = subObj.getInt("interval_dualration");
                        int type= subObj.getInt("message_type");
                        String startTime=subObj.getString("start_time");
                        String endTime=subObj.getString("end_time");
                        // This local shadows the field times, which is left untouched.
                        int times=subObj.getInt("times");

                        // Same uuid,major,minor format as the keys built during ranging.
                        String beaconCode= subObj.getString("uuid")+","
                        		+subObj.getString("major")+","
                        		+subObj.getString("minor");
                        double distance = subObj.getDouble("sensing_range");
                        BeaconLog.i(Utils.TAG, "distance="+distance);
                        // Only type 4 carries a second time window; other types store empty
                        // strings for it.
                        switch (type){
                            case 4:
                                startTime2=subObj.getString("start_time2");
                                endTime2=subObj.getString("end_time2");
                                break;
                            default:
                                break;
                        }

                        mBeaconList.add(new BeaconInfo(intervalDualration,times,type,startTime,endTime,startTime2,
                                endTime2,beaconCode,distance));
                    }
                    // An empty configuration leaves the existing beacon_info rows in place.
                    if(mBeaconList.size() > 0){
                        insertBeaconInfo();
                    }
                }
                else if(cmd.equals(Utils.CmdBeaconTrace)){

                }

            } else {
                onError(cmd, errorMsg);
            }
        } catch (Exception e) {
            BeaconLog.i(Utils.TAG, "service msg error");
        }

    }

    /**
     * Instance lock used only by init to guard Utils.isFirstLoad.
     */
    Object firstLoadLock=new Object();

    /**
     * Serialises showPush calls.
     */
    Object lock=new Object();
    /**
     * Reads only the first entry of mDataList, which onComplete ensures is non-empty. Out of range
     * clears currentBeaconId so the next batch requests again; otherwise with Utils.isNotify set
     * it posts a notification, else it starts an activity directly.
     */
    public void showPush() {
        synchronized (lock) {
            if(mDataList.get(0).getIsInRange()==0){
                currentBeaconId="";

            }else{
                if(Utils.isNotify){
                    if (mDataList.get(0).getType() == 4) {
                        showNotification(mDataList.get(0).getCommodityName(), "PushSignInActivity",
                                mDataList);
                    } else {
                        showNotification(mDataList.get(0).getCommodityName(), "PushActivity", mDataList);
                    }
                }else{
                    if(Utils.instance!=null){

                        // The activity held in Utils.instance is finished before another one is
                        // started.
                        Utils.instance.finish();
                    }
                    BeaconLog.i(Utils.TAG, "push type="+mDataList.get(0).getType());
                    // Type 4 while BeaFragmentActivity.current is 3, and type 9, show nothing.
                    if(BeaFragmentActivity.current==3&&mDataList.get(0).getType()==4){
                        BeaconLog.i(Utils.TAG, "no push sign in");

                    }else if(mDataList.get(0).getType()==9){

                    }else{
                        Intent cmdIntent = new Intent();
                        String pkgName="com.rentaren.beacon";
                        String className="com.rentaren.beacon.PushActivity";
                        if(mDataList.get(0).getType()==4){
                            BeaconLog.i(Utils.TAG, "push sign in");
                            className="com.rentaren.beacon.PushSignInActivity";
                            // Type 4 passes only the message id as a string; other types pass the
                            // whole list as a Serializable extra.
                            cmdIntent.putExtra("msgid", mDataList.get(0).getMessageId()+"");
                        }else{
                            cmdIntent.putExtra("result", (Serializable) mDataList);
                        }
                        // NEW_TASK is needed because the activity is started from a Service
                        // context.
                        cmdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ComponentName comName=new ComponentName(pkgName, className);
                        cmdIntent.setComponent(comName);
                        startActivity(cmdIntent);
                    }

                }
            }

        }
    }

    /**
     * Replaces the whole beacon_info table with mBeaconList, then reads back type and code for
     * logging; each row's value order must match the column list.
     */
    private void insertBeaconInfo() {
        BeaconApplication.mSqlHandler.execSQL("delete from beacon_info");
        List<String[]> list = new ArrayList<String[]>();
        for(BeaconInfo bi : mBeaconList) {
            list.add(new String[]{String.valueOf(bi.getIntervalDualration()), String.valueOf(bi.getTimes()),
                    String.valueOf(bi.getMsgType()), bi.getStartTime(), bi.getEndTime(), bi.getStartTime2(),
                    bi.getEndTime2(),bi.getBeaconCode(),String.valueOf(bi.getDistance())});

        }
        String sql = "insert into beacon_info (interval_dualration,times,message_type,start_time," +
                "end_time,start_time_2,end_time_2,beacon_code,distance) " +
                "values(?,?,?,?,?,?,?,?,?);";
        BeaconApplication.mSqlHandler.execInsert(sql, list, 0);
        // The readback is only logged.
        String selSql="select message_type,beacon_code from beacon_info";
        List<String[]> dataList=BeaconApplication.mSqlHandler.getArrayData(selSql);
        for(String[] str:dataList){
            BeaconLog.i(Utils.TAG,"type="+str[0]+",code="+str[1] );
        }
    }



    /**
     * Any broadcast with the updatebeaconinfo action refetches the beacon configuration.
     */
    private final BroadcastReceiver mUpdateBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("updatebeaconinfo".equals(action)) {
                BeaconLog.i(TAG, "UPDATE_BEACON_INFO");
                updateBeaconInfo();
            }
        }
    };

    /**
     * Also stores the list in Utils.mDataList; the notification opens the activity named by
     * className inside this package, with the list as the result extra.
     */
    private void showNotification(String text,String className,List<PushInfo> mDataList) {
        Utils.mDataList=mDataList;
        Context context = getApplicationContext();
        int icon = R.drawable.ic_launcher;
        String tickerText = getString(R.string.app_name);
        long when = System.currentTimeMillis();
        String contentTitle = context.getString(R.string.app_name);
        String contentText = text;
        Notification notice = new Notification(icon, tickerText, when);
        // Plays the default sound and lights, and is removed when tapped.
        notice.defaults = Notification.DEFAULT_SOUND;
        notice.defaults |= Notification.DEFAULT_LIGHTS;
        notice.flags = Notification.FLAG_AUTO_CANCEL;
        Intent appIntent = new Intent(Intent.ACTION_MAIN);
        appIntent.putExtra("result", (Serializable)mDataList);
        appIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Utils.pkgName=getPackageName();
        Utils.cName=getPackageName()+"."+className;
        appIntent.setComponent(new ComponentName(Utils.pkgName, Utils.cName));
        BeaconLog.i(Utils.TAG, "pkgName="+Utils.pkgName+",,class="+Utils.cName);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                appIntent, 0);
        notice.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        // Uses the fixed id, so it replaces any notification already shown.
        mNotificationManager.notify(PLAYING_ID, notice);
    }

    /**
     * Screen off sets Utils.isNotify so later pushes become notifications; unlocking cancels the
     * notification unless Utils.isBackgrounder is set; screen on does nothing.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

        // Holds the action of the most recent broadcast.
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                Utils.isNotify=true;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                if(!Utils.isBackgrounder){
                    mNotificationManager.cancel(PLAYING_ID);
                }
            }
        }

    };






    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mScreenReceiver!=null){
            unregisterReceiver(mScreenReceiver);
        }
        if(mUpdateBeaconReceiver!=null){
            unregisterReceiver(mUpdateBeaconReceiver);
        }
        cancelNotification();
        if(beaconManager!=null){
            stopScan();
            beaconManager.disconnect();
        }
    }



    public void cancelNotification() {
        // The check covers a call before onCreate has set the manager.
        if(mNotificationManager!=null){
            mNotificationManager.cancel(PLAYING_ID);
        }

    }

    /**
     * Does nothing unless Utils.isRunRanging is set and init has created the manager; a
     * RemoteException is only printed.
     */
    public void stopScan(){
        if(Utils.isRunRanging&&beaconManager!=null){
    	    BeaconLog.i(Utils.TAG, "stop scan");
    		try {
                beaconManager.stopRanging(ALL_BEACONS_REGION);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
  
    /**
     * Has the same gate, so if Utils.isRunRanging is false when onServiceReady fires, ranging
     * waits for a later startScan call.
     */
    public void startScan(){
        if(Utils.isRunRanging&&beaconManager!=null){
    	    BeaconLog.i(Utils.TAG, "start scan");
    		try {
                beaconManager.startRanging(ALL_BEACONS_REGION);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


}
