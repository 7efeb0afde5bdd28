/*
 * Shows one commodity's detail page. loadData sends the user id, shop id, commodity id and
 * location to the web service. onComplete parses the JSON reply into fields and three lists, then
 * showData binds them to the views. The lists are handed to their adapters once in init, then
 * cleared and refilled in place before the adapters are notified. Tapping another commodity,
 * arriving through onNewIntent or pressing retry all rerun loadData on the same activity. A
 * separate listener handles the attention toggle, and the share button sends a web page link
 * through the WeChat SDK.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.adapter.BuyCommentAdapter;
import com.rentaren.adapter.BuyGroupAdapter;
import com.rentaren.adapter.BuySimpleAdapter;
import com.rentaren.listener.AttentionListener;
import com.rentaren.listener.BtnResetLoadOnClickListener;
import com.rentaren.listener.CommonListener;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.po.BuyCommentPo;
import com.rentaren.po.BuyGroupPo;
import com.rentaren.po.BuyItemPo;
import com.rentaren.view.BuyDetailImgView;
import com.rentaren.view.MyScrollView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyDetailActivity extends BaseActivity implements ITabButtonOnClickListener, BtnResetLoadOnClickListener, AttentionListener {

	private ListView mListGroupon,mListComment,mListOtherCommodity;
	private List<String> mListPic = new ArrayList<String>();
	private List<BuyItemPo> listOther = new ArrayList<BuyItemPo>();
	private List<BuyGroupPo> listGroup = new ArrayList<BuyGroupPo>();
	private List<BuyCommentPo> listComment = new ArrayList<BuyCommentPo>();
	private BuyGroupAdapter groupAdapter;
	private BuySimpleAdapter otherAdapter;
	private BuyCommentAdapter commentAdapter;
	private TextView mTextName,mTextPrice,mTextMem,mTextSold,mTextAddress,mTextShopName,mTextDistance,
		mTextCommentCount,mTextAllComment,mTextOtherShop,mTextAttention,mTextOtherCommodity;
	private LinearLayout mLinearComment,mLinearOtherCommodity,mLinearOtherShop,mLinearTel,mLinearAddr;
	private IWXAPI wxApi;
	/**
	 * Number of chain shops read from chain_shops; the other-shop section is shown only when it is
	 * above 1.
	 */
	private int chainShops = 0;
	/**
	 * These defaults are replaced in onCreate by the intent extras, and shopId is replaced again
	 * by the shop_id of each detail reply.
	 */
	String shopId = "1";
	String cId = "0";
	String price = "";
	/**
	 * isFavourated is 1 when the commodity is followed and 0 otherwise; it picks the attention
	 * icon and is sent unchanged by onClickAttention.
	 */
	int soldCount = 0,isFavourated = 0;
	String name = "",summary = "",address = "",shopName = "",distance = "",tel="";
	/**
	 * Comment total from comment_count; it is reset to 0 on each detail reply, and 0 hides the
	 * comment section.
	 */
	int comnentCount = 0;
	/**
	 * Shop coordinates handed to ShopMapActivity; they stay 0.0 until a reply carries non-empty
	 * values.
	 */
	double longitude = 0.,latitude = 0.;
	BuyDetailImgView mScrollImgView;
	MyScrollView myScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate runs, and init then uses the inherited mTabView
		// and mLoadView.
		setContentView(R.layout.buy_detail_info_view);
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, Utils.WXAPPID);
		wxApi.registerApp(Utils.WXAPPID);
		init();
		// The extras are keyed shopid and commodityid; a missing extra leaves the field null.
		shopId = getIntent().getStringExtra("shopid");
		cId = getIntent().getStringExtra("commodityid");
		BeaconLog.i(Utils.TAG, "shopId="+shopId+",cId="+cId);
		loadData();
	}
	
	private void init(){
		mTabView.mTvTitle.setText(R.string.text_group_info);
		mTabView.setmITabButtonOnClickListener(this);
		mScrollImgView = (BuyDetailImgView)findViewById(R.id.scrollImg);
		myScrollView = (MyScrollView)findViewById(R.id.scrollView1);
		mLoadView.setBtnResetLoadOnClickListener(this);
		mTextName = (TextView)findViewById(R.id.textName);
		mTextPrice = (TextView)findViewById(R.id.textPrice);
		mTextMem = (TextView)findViewById(R.id.textMem);
		mTextSold = (TextView)findViewById(R.id.textSold);
		mTextAddress = (TextView)findViewById(R.id.textShopAddr);
		mTextShopName = (TextView)findViewById(R.id.textShopName);
		mTextDistance = (TextView)findViewById(R.id.textDistance);
		mTextOtherCommodity = (TextView)findViewById(R.id.textOtherCommodity);
		mTextCommentCount = (TextView)findViewById(R.id.textCommentCount);
		mTextAllComment = (TextView)findViewById(R.id.textAllComment);
		mTextOtherShop = (TextView)findViewById(R.id.textOtherShop);
		mTextAttention = (TextView)findViewById(R.id.textAttention);
		mListGroupon = (ListView)findViewById(R.id.listGroupon);
		mListComment = (ListView)findViewById(R.id.listComment);
		mListOtherCommodity = (ListView)findViewById(R.id.listOtherCommodity);
		mLinearComment = (LinearLayout)findViewById(R.id.linearComment);
		mLinearOtherCommodity = (LinearLayout)findViewById(R.id.linearOtherCommodity);
		mLinearOtherShop = (LinearLayout)findViewById(R.id.linearOtherShop);
		mLinearTel = (LinearLayout)findViewById(R.id.linearTel);
		mLinearAddr = (LinearLayout)findViewById(R.id.linearAddr);
		otherAdapter = new BuySimpleAdapter(this, listOther);
		groupAdapter = new BuyGroupAdapter(this, listGroup);
		commentAdapter = new BuyCommentAdapter(this, listComment,R.layout.buy_shop_comment_item);
		mListOtherCommodity.setAdapter(otherAdapter);
		mListGroupon.setAdapter(groupAdapter);
		mListComment.setAdapter(commentAdapter);
		mTextAllComment.setOnClickListener(mOnClickListener);
		mTextOtherShop.setOnClickListener(mOnClickListener);
		mLinearTel.setOnClickListener(mOnClickListener);
		mLinearAddr.setOnClickListener(mOnClickListener);
		// Tapping another commodity of this shop reloads this same page for it instead of starting
		// a new activity; the content stays hidden until the reply arrives.
		mListOtherCommodity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				shopId = ""+listOther.get(position).getShopId();
				cId = ""+listOther.get(position).getCommodityId();
				loadData();				
			}
		});
		
	}
	
	/**
	 * Puts the page into its loading state and requests the detail; the reply comes back to this
	 * activity's onComplete or onError. The values go as a positional array in this order: user
	 * id, shop id, longitude, latitude, city code, commodity id, http code.
	 */
	private void loadData(){
		mLoadView.showProgress();
		myScrollView.setVisibility(View.GONE);
		Utils.getLocation(mContext);
		String[] arrData = new String[]{mApplication.mUserInfo.getStrId(),shopId,Utils.longitude,Utils.latitude,Utils.currentCityCode,
				cId,Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdComodityDetail, arrData, this);
	}
	
	/**
	 * Shared click handler for the four views registered in init, told apart by view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.textAllComment:
				Intent i = new Intent(mContext,BuyCommentActivity.class);
				i.putExtra("shopid", shopId);
				i.putExtra("comment_id", 0);
				Utils.startActivity(mContext, i, false, false);
				break;
			case R.id.textOtherShop:
				Intent intent = new Intent(mContext,BuyOtherShopActivity.class);
				// Sent under commodity_id, the key BuyOtherShopActivity reads in its onCreate.
				intent.putExtra("commodity_id", cId);
				Utils.startActivity(mContext, intent, false, false);
				break;
			case R.id.linearTel:
				// tel is empty until a detail reply has set it, so taps before then do nothing.
				if(tel != null && !tel.equals("")){
					Utils.call(BuyDetailActivity.this, tel);
				}
				break;
			case R.id.linearAddr:
				Intent imap = new Intent(mContext,ShopMapActivity.class);
				// Passed as doubles, which are still 0.0 if no reply has supplied coordinates.
				imap.putExtra("latitude", latitude);
				imap.putExtra("longitude", longitude);
				Utils.startActivity(mContext, imap, false, false);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Opens the comment editor for the current shop, with goto set to 1.
	 */
	public void onClickComment(View v){
		Intent i = new Intent(mContext,WriteCommentActivity.class);
		i.putExtra("shopid", shopId);
		i.putExtra("goto", 1);
		Utils.startActivity(mContext, i, false, false);
	}
	
	/**
	 * Sends the current isFavourated with the shop and commodity ids. The reply goes to
	 * mCommonListener, which flips the flag only on success, so the value sent is always the state
	 * before the toggle.
	 */
	public void onClickAttention(View v){
		String[] arrData = new String[]{mApplication.mUserInfo.getStrId(),shopId,cId,""+isFavourated,Utils.getHttpCode()};
		BeaconApplication.mWebService.getJson(Utils.CmdLog, arrData, mCommonListener);
	}
	
	public void onClickShare(View v){
		wechatShare(0);
	}
	
	/**
	 * Shares a web page link. Flag 0 sends it to a chat session and any other value to the
	 * timeline; onClickShare only passes 0.
	 */
	private void wechatShare(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		// The link is the first group-buy entry's URL, with a fixed address used when the list is
		// empty.
		if(listGroup.size() > 0){
			webpage.webpageUrl = listGroup.get(0).getUrl();
		}else{
			webpage.webpageUrl = "www.shop-demo.example";
		}
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "五彩贝";
		msg.description = "五彩贝";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	/**
	 * Handles the attention reply. On success, isFavourated flips between 1 and 0 and the icon and
	 * toast match the new state; for example, 0 becomes 1 with the selected icon. A false success
	 * flag or any parse error ends in the failure toast.
	 */
	CommonListener mCommonListener = new CommonListener(){

		@Override
		public void onError(String cmd, String message) {
			MyToast.showText(R.string.text_fail_attention);
		}

		@Override
		public void onComplete(String cmd, String result) {
			BeaconLog.i(Utils.TAG, "result attention = "+result);
			try{
				JSONObject root = new JSONObject(result);
				JSONObject resultObj = root.optJSONObject("result");
				// A missing result object throws on this line, and the catch turns it into the
				// same failure toast.
				Boolean isSuccess = resultObj.optBoolean("success");
				if(isSuccess){
					if(isFavourated == 1){
						isFavourated = 0;
						mTextAttention.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_buy_attention, 0, 0);
						MyToast.showText(R.string.text_cancel_attention);
					}else{
						isFavourated = 1;
						mTextAttention.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_buy_attention_select, 0, 0);
						MyToast.showText(R.string.text_success_attention);
					}
				}else{
					onError(cmd, "");
				}
			}catch(Exception e){
				onError(cmd, "");
			}
		}
		
	};
	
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

	/**
	 * The load view's retry button repeats the whole detail request.
	 */
	@Override
	public void onResetLoadClick() {
		loadData();
	}

	@Override
	public void updateState(int id,int state) {
		
	}

	/**
	 * Binds the parsed fields and lists to the views and decides which optional sections appear.
	 * It is called only from onComplete, after all fields are set.
	 */
	private void showData(){
		// drop the commodity being shown from the "other commodities" list
		if(listOther.size() > 0){
			// n stops at the index of the first entry whose id equals cId, or reaches the list
			// size when none does. For example, ids 5,7,9 with cId 7 give n = 1 and that entry is
			// removed, while cId 4 gives n = 3 and nothing is removed.
			int n = 0;
			for(BuyItemPo bip : listOther){
				if(bip.getCommodityId().equals(cId)){
					break;
				}
				n++;
			}
			if(n < listOther.size())
				listOther.remove(n);
		}
		mLoadView.setVisibility(View.GONE);
		myScrollView.setVisibility(View.VISIBLE);
		if(comnentCount == 0){
			mLinearComment.setVisibility(View.GONE);
		}else{
			mLinearComment.setVisibility(View.VISIBLE);
		}
		if(listOther.size() == 0){
			mLinearOtherCommodity.setVisibility(View.GONE);
		}else{
			mLinearOtherCommodity.setVisibility(View.VISIBLE);
			mTextOtherCommodity.setText(this.getString(R.string.text_other_commodity, shopName));
		}
		// The other-shop link appears only for two or more chain shops; with 3, the all-shops text
		// is formatted with 3.
		if(chainShops <= 1){
			mLinearOtherShop.setVisibility(View.GONE);
		}else{
			mLinearOtherShop.setVisibility(View.VISIBLE);
			mTextOtherShop.setText(this.getString(R.string.text_all_shop, chainShops));
		}
		if(isFavourated == 1){
			mTextAttention.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_buy_attention_select, 0, 0);
		}else{
			mTextAttention.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_buy_attention, 0, 0);
		}
		mScrollImgView.showPicList(mListPic);
		mTextName.setText(name);
		mTextPrice.setText(this.getString(R.string.text_rmb_price, price));
		mTextMem.setText(summary);
		mTextSold.setText(this.getString(R.string.text_slod, soldCount));
		mTextAddress.setText(address);
		mTextShopName.setText(shopName);
		mTextCommentCount.setText(this.getString(R.string.text_comment_count, comnentCount));
		mTextDistance.setText(distance);
		otherAdapter.notifyDataSetChanged();
		groupAdapter.notifyDataSetChanged();
		commentAdapter.notifyDataSetChanged();
		// Each list is sized through Utils.getTotalHeightofListView after its adapter has been
		// notified of the new rows.
		Utils.getTotalHeightofListView(mListOtherCommodity);
		Utils.getTotalHeightofListView(mListGroupon);
		Utils.getTotalHeightofListView(mListComment);
		// Posted so the scroll to the top runs on a later pass of the UI thread, after the view
		// changes above, which puts a newly loaded commodity at its top.
		myScrollView.post(new Runnable() {			 
            public void run() {
            	BeaconLog.i(Utils.TAG, "first scroll");
            	myScrollView.scrollTo(0, 0);
            }
        });
	}

	@Override
	public void onError(String cmd, String result) {
		mLoadView.showResetLoad();
		myScrollView.setVisibility(View.GONE);
		BeaconLog.i(Utils.TAG, "cmd="+cmd+",result="+result);
	}

	@Override
	public void onComplete(String cmd, String result) {
		BeaconLog.i(Utils.TAG, result);
		try {
			// A JSONException from getString or getInt on a missing key, a null result object or a
			// non-numeric coordinate is caught below and turned into onError.
			JSONObject root = new JSONObject(result);
			JSONObject resultObj = root.optJSONObject("result");
			Boolean isSuccess = resultObj.optBoolean("success");
			String message = resultObj.optString("message");
			if(isSuccess){
				if(cmd.equals(Utils.CmdComodityDetail)){
					// The four lists are cleared before parsing, so a reload replaces the previous
					// commodity's rows instead of appending to them.
					listComment.clear();
					listGroup.clear();
					listOther.clear();
					mListPic.clear();
					JSONObject objData = resultObj.optJSONObject("data");
					// Without a data object the method returns after clearing the lists and leaves
					// the loading view as it is.
					if(objData == null){
						return;
					}
					JSONArray dataArray = objData.optJSONArray("dataList");
					if(dataArray != null){
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataObj = dataArray.getJSONObject(i);
							// These loop locals shadow the name, price and distance fields; the
							// fields are set only after the loops.
							String name = dataObj.getString("site_name");
							String site_logo = dataObj.getString("site_logo");
							String price = dataObj.getString("price");
							int sold_num = dataObj.getInt("sold_num");
							String wapGoodsURL = dataObj.getString("wapGoodsURL");
							BuyGroupPo gpo = new BuyGroupPo(name, site_logo, price, wapGoodsURL, sold_num);
							listGroup.add(gpo);
						}
					}
					JSONArray otherShopArray = objData.optJSONArray("otherCommodities");
					if(otherShopArray != null){
						for (int i = 0; i < otherShopArray.length(); i++) {
							JSONObject dataObj = otherShopArray.getJSONObject(i);
							String area = dataObj.getString("area");
							String commodity_id = dataObj.getString("commodity_id");
							String cat_name = dataObj.getString("cat_name");
							String price = dataObj.getString("price");
							String original_price = dataObj.getString("original_price");
							String commodity_name = dataObj.getString("commodity_name");
							String commodity_img = dataObj.getString("commodity_img");
							String distance = dataObj.getString("distance");
							int sold_num = dataObj.getInt("sold_num");
							String shop_id = dataObj.getString("shop_id");
							int is_compareable = dataObj.getInt("is_compareable");
							BuyItemPo biPo = new BuyItemPo(shop_id,commodity_id,commodity_name,commodity_img,price,original_price,area,cat_name,distance,sold_num,0,is_compareable);
							listOther.add(biPo);
						}
					}
					this.comnentCount = 0;
					JSONObject comment = objData.optJSONObject("comment");
					// The comment block is parsed only when it has more than one key. For example,
					// an object holding only comment_count is skipped and the count stays 0.
					if(comment != null && comment.length() > 1){
						comnentCount = comment.getInt("comment_count");
						JSONArray commentArray = comment.optJSONArray("comment_list");
						if(commentArray != null){
							for (int i = 0; i < commentArray.length(); i++) {
								JSONObject dataObj = commentArray.getJSONObject(i);
								int commentId = dataObj.getInt("comment_user_id");
								int recordId = dataObj.getInt("record_id");
								String nickName = dataObj.getString("nick_name");
								String commentContent = dataObj.getString("comment_content");
								String imgPath = dataObj.getString("heads_image_path");
								String date = dataObj.getString("comment_date");
								int replyCount = dataObj.getInt("reply_count");
								BuyCommentPo bcPo = new BuyCommentPo(commentId,recordId,nickName,imgPath,commentContent,date,replyCount);
								listComment.add(bcPo);
							}
						}
					}
					String imgList = objData.optString("imgList");
					BeaconLog.i(Utils.TAG, "imgList="+imgList);
					// split takes a regex, so the bar is escaped to split on a literal |;
					// "a.jpg|b.jpg" gives two entries. A missing or empty imgList gives one empty
					// entry.
					String[] imgArray = imgList.split("\\|");
					for(String img : imgArray){
						mListPic.add(img);
						BeaconLog.i(Utils.TAG, "img="+img);
					}
					// These names refer to the fields again, since the shadowing loop locals are
					// out of scope here.
					price = objData.getString("price");
					name = objData.getString("commodity_name");
					summary = objData.optString("summary");
					shopName = objData.getString("shop_name");
					address = objData.getString("shop_addr");
					tel = objData.getString("tel");
					distance = objData.getString("distance");
					chainShops = objData.getInt("chain_shops");
					// shopId is replaced by the reply's shop id, which later clicks and requests
					// use.
					shopId = objData.getString("shop_id");
					soldCount = objData.getInt("sold_num");
					isFavourated = objData.getInt("is_favourated");
					String tlat = objData.getString("shop_latitude");
					String tlong = objData.getString("shop_longitude");
					// Each coordinate is parsed only when non-empty, otherwise the previous value
					// stays; a non-numeric string throws and goes to onError.
					if(!tlat.equals(""))
						latitude = Double.parseDouble(tlat);
					if(!tlong.equals(""))
						longitude = Double.parseDouble(tlong);
					showData();
				}
				
			}else{
				onError(cmd, message);
			}
		} catch (Exception e) {
			BeaconLog.i(Utils.TAG, e.toString());
			onError(cmd, "");
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		shopId = intent.getStringExtra("shopid");
		cId = intent.getStringExtra("commodity_id")==null?cId:intent.getStringExtra("commodity_id");
		BeaconLog.i(Utils.TAG, "listData.get(arg2).getShopId()="+shopId+",cId="+cId);
		if(shopId != null){
			loadData();
		}
	}

}
