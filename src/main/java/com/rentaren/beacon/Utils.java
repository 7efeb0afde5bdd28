package com.rentaren.beacon;

public class Utils {

	public static final String TAG = "beacon";

	/** The app's backend: a setting (system property "webservice.url"), this machine's replacement server by default. */
	public static final String WebServiceUrl = System.getProperty("webservice.url", "http://127.0.0.1:18080");

	/** The horoscope service: a setting (system property "astro.url"), served by the same replacement server by default. */
	public static final String AstroUrl = System.getProperty("astro.url", WebServiceUrl + "/astro/astro.http.php");

	public static final String CmdAddComment = "addComment";
	public static final String CmdAddScore = "addScore";
	public static final String CmdAppVersion = "appVersion";
	public static final String CmdBeaconInfo = "beaconInfo";
	public static final String CmdBeaconTrace = "beaconTrace";
	public static final String CmdCategory = "category";
	public static final String CmdCheckIfInvited = "checkIfInvited";
	public static final String CmdClock = "clock";
	public static final String CmdClockGroupList = "clockGroupList";
	public static final String CmdClockList = "clockList";
	public static final String CmdCommodityCatagory = "commodityCatagory";
	public static final String CmdComodityByShop = "comodityByShop";
	public static final String CmdComodityDetail = "comodityDetail";
	public static final String CmdDetail = "detail";
	public static final String CmdDiscovery = "discovery";
	public static final String CmdEntrance = "entrance";
	public static final String CmdEntranceGuard = "entranceGuard";
	public static final String CmdFetchShopComment = "fetchShopComment";
	public static final String CmdFindCommodity = "findCommodity";
	public static final String CmdFindPwd = "findPwd";
	public static final String CmdFrontpageImage = "frontpageImage";
	public static final String CmdGetContent = "getContent";
	public static final String CmdGetMessage = "getMessage";
	public static final String CmdHomePage = "homePage";
	public static final String CmdHomePageCommodityList = "homePageCommodityList";
	public static final String CmdInvite = "invite";
	public static final String CmdLog = "favouriteLog";
	public static final String CmdLogin = "login";
	public static final String CmdLottery = "lottery";
	public static final String CmdLotteryHistory = "lotteryHistory";
	public static final String CmdLotteryResult = "lotteryResult";
	public static final String CmdMapInfo = "mapInfo";
	public static final String CmdModifyPwd = "modifyPwd";
	public static final String CmdMonthInfo = "month";
	public static final String CmdMsgDetail = "msgDetail";
	public static final String CmdMsgList = "msgList";
	public static final String CmdMyComment = "myComment";
	public static final String CmdMyEntrance = "myEntrance";
	public static final String CmdMyScore = "myScore";
	public static final String CmdNavTrace = "navTrace";
	public static final String CmdNewAward = "newAward";
	public static final String CmdNewCommentInfo = "newCommentInfo";
	public static final String CmdNewPackage = "newPackage";
	public static final String CmdOldAward = "oldAward";
	public static final String CmdOldCommentInfo = "oldCommentInfo";
	public static final String CmdOldPackage = "oldPackage";
	public static final String CmdOnline = "online";
	public static final String CmdOtherLogin = "otherLogin";
	public static final String CmdPrepairLottery = "prepairLottery";
	public static final String CmdPrepareClock = "prepareClock";
	public static final String CmdQueryCouponinfo = "queryCouponinfo";
	public static final String CmdQueryShop = "queryShop";
	public static final String CmdRecommendInfo = "recommendInfo";
	public static final String CmdRegedit = "regedit";
	public static final String CmdResetPwd = "resetPwd";
	public static final String CmdShopZone = "shopZone";
	public static final String CmdSignIn = "signIn";
	public static final String CmdStartPage = "startPage";
	public static final String CmdSubmitComment = "submitComment";
	public static final String CmdSubmitShopComment = "submitShopComment";
	public static final String CmdTodayInfo = "day";
	public static final String CmdUpdateUserInfo = "updateUserInfo";
	public static final String CmdUpgradeChannel = "upgradeChannel";
	public static final String CmdUploadImg = "uploadImg";
	public static final String CmdVerifyReceiver = "verifyReceiver";
	public static final String CmdVeryficationcode = "veryficationcode";
	public static final String CmdVeryficode = "veryficode";
	public static final String CmdWeekInfo = "week";

}
