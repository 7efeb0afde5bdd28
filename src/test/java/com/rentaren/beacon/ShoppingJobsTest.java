/*
 * Runs the shopping screens against the seeded server data: the home list with its banner, paging,
 * pull-to-refresh and filter menus, the found tab's FragmentBuy pages and menus, search, coupons,
 * the shop and detail pages, other shops and following an item. Every test signs in first and then
 * drives the real views, since list contents come back from the server asynchronously. Waits go
 * through runUntil wrapped by waitRows, waitShown and waitToast. rows ignores header and footer
 * views, so counts are items only. The two tests that edit the seed restore it in a finally block.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rentaren.fragment.FragmentBuy;
import com.rentaren.view.BuyHomeListView;
import com.rentaren.view.sortlistview.SortModel;

/**
 * The shopping jobs (issue 13) against the replacement backend's seed: in 北京 there are 7 items
 * (5 a page), 2 of them coupons; 海底捞双人套餐 (commodity 1) is sold at 海底捞 三里屯 (shop 1) and 国贸 (shop 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingJobsTest extends AppTestSupport {


	@Test
	public void homeTabShowsBannerCouponsAndRecommendedItemsPageByPage() throws Exception {
		// The home list shows one page of 5 of the city's 7 items before anything else is checked.
		BuyHomeListView list = homeList(signIn(DEMO_PHONE, DEMO_PASSWORD));
		waitRows(list, 5);
		assertEquals(2, ((ViewGroup) list.mAdView.findViewById(R.id.imgScrollLayout)).getChildCount());
		assertEquals("北京共有2张优惠券可用", text(list, R.id.textVoucher));
		assertEquals("已为您节省22元", text(list, R.id.textEconomize));

		// scroll to the bottom: the second (last) page is added
		list.setSelection(list.getCount() - 1);
		idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 5 + 2 = 7: the second page has the remaining two items and is added, not swapped in.
		waitRows(list, 7);

		// pull down from the top: page 1 replaces the list
		list.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp. A drag from y 10 to y 700 starting at the top
		// counts as a pull-down and reloads page 1.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 700, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 700, 0));
		waitRows(list, 5);
	}

	@Test
	public void homeTabMenusSortAndFilterTheItems() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		BuyHomeListView list = homeList(main);
		waitRows(list, 5);
		View menu = home(main).findViewById(R.id.filterView);
		ListView lv1 = (ListView) menu.findViewById(R.id.listView1);
		ListView lv2 = (ListView) menu.findViewById(R.id.listView2);

		// The filter bar is found inside the list, while the menu it opens lives in the fragment's
		// filterView. lv1 and lv2 are that menu's two lists, reused by all three menu buttons.
		list.findViewById(R.id.filterBar).findViewById(R.id.linearFilter).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		lv1.performItemClick(null, 2, 0); // 人气最高
		waitRows(list, 5);
		assertEquals("星光影城2D电影票", name(list, 1));

		list.findViewById(R.id.filterBar).findViewById(R.id.linearArea).performClick();
		// Position 4 in the area list opens its business areas in lv2, and position 0 there is the
		// whole district, leaving 2 items.
		lv1.performItemClick(null, 4, 0); // 海淀区 opens its business areas
		lv2.performItemClick(null, 0, 0); // 全部
		waitRows(list, 2);

		list.findViewById(R.id.filterBar).findViewById(R.id.linearCatagory).performClick();
		lv1.performItemClick(null, 1, 0); // 美食
		// The category filter is combined with the area filter set above, so the result is empty.
		lv2.performItemClick(null, 1, 0); // 火锅: none in 海淀区
		final View noData = home(main).findViewById(R.id.textNoData);
		runUntil("no data", new Condition() {
			public boolean holds() {
				return noData.getVisibility() == View.VISIBLE;
			}
		});
		// The no-data view is visible and the list has no item rows left from earlier.
		assertEquals(0, rows(list));
	}

	@Test
	public void foundTabListsNearestAndHottestDeals() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// the found tab's other choice: FragmentBuy, loaded by its host as the tabs do
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentBuy found = new FragmentBuy();
		// executePendingTransactions makes the commit take effect now, so the fragment's view
		// exists before loadData is called and getView is read.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, found).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		found.loadData();
		final View root = found.getView();
		runUntil("the pages", new Condition() {
			public boolean holds() {
				// The pages' list views are added only once the data is in, so the lookup returns
				// null until then.
				return root.findViewById(R.id.listview) != null;
			}
		});
		ViewGroup pager = (ViewGroup) root.findViewById(R.id.viewpager);
		// Page 0 of the pager is the nearest list.
		waitRows((ListView) pager.getChildAt(0).findViewById(R.id.listview), 5);

		// text2 switches to the second page, the hottest list.
		root.findViewById(R.id.text2).performClick();
		ListView hottest = (ListView) pager.getChildAt(1).findViewById(R.id.listview);
		waitRows(hottest, 5);
		assertEquals("星光影城2D电影票", name(hottest, 1));
		hottest.performItemClick(null, 1, 0);
		BuyShopActivity shop = follow(BuyShopActivity.class);
		waitShown(shop, R.id.linearData);
		assertEquals("星光影城2D电影票", text(shop, R.id.textName));
	}

	@Test
	public void takingTheLocatedCityAfterPagingDownShowsItsFirstPage() throws Exception {
		System.setProperty("location.latitude", "31.2304");
		System.setProperty("location.longitude", "121.4737");
		// Opening CityActivity once, with the location properties set, fills the app's city table
		// that the home screen looks the located city up in.
		Robolectric.buildActivity(CityActivity.class).setup(); // fills the app's city table
		BuyHomeListView list = homeList(signIn(DEMO_PHONE, DEMO_PASSWORD));
		waitRows(list, 5);
		list.setSelection(list.getCount() - 1);
		idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitRows(list, 7);

		runUntil("the switch offer", new Condition() {
			public boolean holds() {
				// The switch offer comes up some time after paging down, so the test waits until
				// the latest dialog is showing.
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		// The neutral button takes the located city and reloads from its first page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitRows(list, 2); // 上海's two items
	}

	@Test
	public void foundTabsRibbonMenuListsTheCategories() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		View root = foundTab();
		root.findViewById(R.id.tabImgRight).performClick();
		final ViewGroup menu = (ViewGroup) root.findViewById(R.id.ribbonMenuList);
		runUntil("the categories", new Condition() {
			public boolean holds() {
				// Sub-categories are rows in the same view group as their parents, so 4 top
				// entries plus 2 under 美食 make 6.
				return menu.getChildCount() == 6; // 查看全部, 美食 with 火锅 and 西餐, 休闲娱乐, 丽人
			}
		});
		assertEquals("美食", ((TextView) menu.getChildAt(1)).getText().toString());
	}

	@Test
	public void foundTabsDistrictMenuMarksTheDistrictsWithAreas() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		View root = foundTab();
		root.findViewById(R.id.linearMenu2).performClick();
		ListView districts = (ListView) root.findViewById(R.id.listView1);
		// The imgSub arrow is visible on a district row that has areas and INVISIBLE, not GONE, on
		// one without.
		assertEquals(View.VISIBLE, districts.getAdapter().getView(0, null, districts).findViewById(R.id.imgSub).getVisibility());
		assertEquals(View.INVISIBLE, districts.getAdapter().getView(2, null, districts).findViewById(R.id.imgSub).getVisibility());
	}

	@Test
	public void foundTabSaysSoInACityWithoutDeals() throws Exception {
		click(signIn(DEMO_PHONE, DEMO_PASSWORD), R.id.textCity);
		ListView cities = (ListView) follow(CityActivity.class).findViewById(R.id.listCity);
		// Every row is checked and every match is clicked, since the loop does not stop at the
		// first one.
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			if ("天津".equals(((SortModel) cities.getAdapter().getItem(i)).getName())) {
				cities.performItemClick(null, i, i);
			}
		}
		// foundTab builds a new FragmentBuy, so it loads for the city just picked.
		final ViewGroup pager = (ViewGroup) foundTab().findViewById(R.id.viewpager);
		runUntil("no data", new Condition() {
			public boolean holds() {
				return pager.getChildCount() > 0 && pager.getChildAt(0).findViewById(R.id.textNoData).getVisibility() == View.VISIBLE;
			}
		});
		// Once the no-data text shows, the loading view must be gone.
		assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.loadView).getVisibility());
	}

	@Test
	public void searchListsTheItemsNamedOrSoldAtTheShop() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		type(main, R.id.editSerach, "海底捞");
		// Clicking textCancel with text in editSerach starts the search activity with that
		// keyword.
		click(main, R.id.textCancel);
		BuySearchActivity search = follow(BuySearchActivity.class);
		ListView list = (ListView) search.findViewById(R.id.listFound);
		// Three results: items named with the keyword or sold at a shop whose name has it.
		waitRows(list, 3);
		assertEquals("“海底捞”的搜索结果", text(search, R.id.textSearch));
		list.performItemClick(null, 0, 0);
		assertEquals(BuyShopActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void searchRefusesAnEmptyKeywordAndShowsWhenNothingMatches() throws Exception {
		BeaFragmentActivity main = signIn(DEMO_PHONE, DEMO_PASSWORD);
		click(main, R.id.textCancel);
		// With the box empty, the click starts no activity.
		assertNull(nextStarted());

		type(main, R.id.editSerach, "潜水");
		click(main, R.id.textCancel);
		BuySearchActivity search = follow(BuySearchActivity.class);
		waitShown(search, R.id.textNoData);
		// The result list itself is hidden when nothing matches.
		assertEquals(View.GONE, search.findViewById(R.id.listFound).getVisibility());
	}

	@Test
	public void couponsListTicketsThenSortsThemByTheCouponName() throws Exception {
		BuyHomeListView list = homeList(signIn(DEMO_PHONE, DEMO_PASSWORD));
		waitRows(list, 5);
		list.findViewById(R.id.layoutVoucher).performClick();
		VoucherActivity voucher = follow(VoucherActivity.class);
		ListView coupons = (ListView) voucher.findViewById(R.id.listFound);
		waitRows(coupons, 2);

		View menu = voucher.findViewById(R.id.filterView);
		menu.findViewById(R.id.linearFilter).performClick();
		((ListView) menu.findViewById(R.id.listView1)).performItemClick(null, 2, 0); // 人气最高
		// The sort reloads the same two coupons in a new order.
		waitRows(coupons, 2);
		assertEquals("海底捞100元代金券", name(coupons, 0));
		assertEquals("丝绒美甲50元代金券", name(coupons, 1));
	}

	@Test
	public void shopPageAndOtherShopsOpenTheItemAtEachShop() throws Exception {
		BuyHomeListView list = homeList(signIn(DEMO_PHONE, DEMO_PASSWORD));
		waitRows(list, 5);
		assertEquals("海底捞双人套餐", name(list, 1));
		list.performItemClick(null, 1, 0); // sold with other items: the shop page
		BuyShopActivity shop = follow(BuyShopActivity.class);
		waitShown(shop, R.id.linearData);
		assertEquals("海底捞双人套餐", text(shop, R.id.textName));
		// The shop page lists the shop's other items, with the coupon first.
		assertEquals("海底捞100元代金券", name((ListView) shop.findViewById(R.id.listView), 0));

		click(shop, R.id.buyItem);
		BuyDetailActivity detail = follow(BuyDetailActivity.class);
		waitShown(detail, R.id.scrollView1);
		// The detail opened from the shop page is for the 国贸 shop (shop 2), not the one the list
		// item came from.
		assertEquals("海底捞(国贸店)", text(detail, R.id.textShopName));
		assertEquals("查看全部2家分店", text(detail, R.id.textOtherShop));

		click(detail, R.id.textOtherShop);
		BuyOtherShopActivity other = follow(BuyOtherShopActivity.class);
		ListView shops = (ListView) other.findViewById(R.id.listView);
		waitRows(shops, 2);
		assertEquals("海底捞(三里屯店)", name(shops, 0));
		shops.performItemClick(null, 0, 0);
		detail = follow(BuyDetailActivity.class);
		waitShown(detail, R.id.scrollView1);
		assertEquals("海底捞双人套餐", text(detail, R.id.textName));
		assertEquals("海底捞(三里屯店)", text(detail, R.id.textShopName));
	}

	@Test
	public void detailShowsTheItemCallsMapsAndFollowsIt() throws Exception {
		BeaFragmentActivity main = signIn(newUser(), DEMO_PASSWORD);
		BuyDetailActivity detail = detail("1", "1");
		assertEquals("海底捞双人套餐", text(detail, R.id.textName));
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.imgScrollLayout)).getChildCount());
		assertEquals(2, ((ListView) detail.findViewById(R.id.listGroupon)).getAdapter().getCount());
		assertEquals(2, ((ListView) detail.findViewById(R.id.listOtherCommodity)).getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.linearComment).getVisibility());
		assertTrue(text(detail, R.id.textCommentCount).matches("网友评价（\\d+条）"));

		click(detail, R.id.linearTel);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-64160001", dial.getDataString());
		click(detail, R.id.linearAddr);
		ShopMapActivity map = follow(ShopMapActivity.class);
		// The shop page passes the shop's latitude as a double extra. The delta 1e-9 requires the
		// exact seeded value.
		assertEquals(39.936, map.getIntent().getDoubleExtra("latitude", 0), 1e-9);

		// onClickAttention is called directly with a null view, so it must not use its argument.
		detail.onClickAttention(null);
		waitToast("关注成功");
		// The followed list is reached through the user centre opened from main, not from this
		// detail page.
		assertEquals("海底捞双人套餐", name(followed(main, 1), 0));

		detail.onClickAttention(null);
		waitToast("已取消关注");
		// With 0 the helper waits for the empty-list text, so this checks that unfollowing emptied
		// the list.
		followed(main, 0);

		// another item of the shop reloads the page in place
		((ListView) detail.findViewById(R.id.listOtherCommodity)).performItemClick(null, 0, 0);
		final TextView title = (TextView) detail.findViewById(R.id.textName);
		runUntil("the other item", new Condition() {
			public boolean holds() {
				// The page is reloaded in place, so the same TextView must show the other item
				// once it is shown again.
				return title.isShown() && title.getText().toString().equals("海底捞100元代金券");
			}
		});
	}

	@Test
	public void aMissingItemOrAnItemNotAtTheShopOffersARetry() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// Shop 3 does not sell commodity 1, so the shop page must offer a retry instead of data.
		Intent i = new Intent(app(), BuyShopActivity.class).putExtra("shopid", "3").putExtra("commodityid", "1");
		BuyShopActivity shop = Robolectric.buildActivity(BuyShopActivity.class, i).setup().get();
		waitShown(shop, R.id.btnResetLoad);
		assertEquals(View.GONE, shop.findViewById(R.id.linearData).getVisibility());

		// Commodity 99 does not exist at all.
		i = new Intent(app(), BuyDetailActivity.class).putExtra("shopid", "1").putExtra("commodityid", "99");
		BuyDetailActivity detail = Robolectric.buildActivity(BuyDetailActivity.class, i).setup().get();
		waitShown(detail, R.id.btnResetLoad);
		assertEquals(View.GONE, detail.findViewById(R.id.scrollView1).getVisibility());
	}

	@Test
	public void otherShopsOfAnItemNoShopSellsAnyMoreOfferARetry() throws Exception {
		signIn(DEMO_PHONE, DEMO_PASSWORD);
		// Index 8 of the seed's commodity array is commodity 9. The original shops element is kept
		// so the finally can put it back.
		JsonObject item = seed().getAsJsonArray("commodities").get(8).getAsJsonObject(); // commodity 9
		JsonElement shops = item.get("shops");
		item.add("shops", new JsonArray());
		try {
			Intent i = new Intent(app(), BuyOtherShopActivity.class).putExtra("commodity_id", "9");
			waitShown(Robolectric.buildActivity(BuyOtherShopActivity.class, i).setup().get(), R.id.btnResetLoad);
		} finally {
			item.add("shops", shops);
		}
	}

	// ---- helpers ----

	/** The found tab's other choice, FragmentBuy, loaded by its host as the tabs do; its view. */
	private static View foundTab() throws Exception {
		// Repeats the steps of foundTabListsNearestAndHottestDeals. Each call makes a new host
		// activity and a new fragment, so nothing is shared between calls.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentBuy found = new FragmentBuy();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, found).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		found.loadData();
		return found.getView();
	}

	private static View home(BeaFragmentActivity main) {
		// The home tab is the fragment at R.id.fragement_home in the signed-in main activity; the
		// id is spelled as in the resources.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragement_home).getView();
	}

	private static BuyHomeListView homeList(BeaFragmentActivity main) {
		return (BuyHomeListView) home(main).findViewById(R.id.listview);
	}

	private static BuyDetailActivity detail(String shop, String commodity) throws Exception {
		// Shop and commodity ids are passed as strings, as the app's extras expect.
		Intent i = new Intent(app(), BuyDetailActivity.class).putExtra("shopid", shop).putExtra("commodityid", commodity);
		BuyDetailActivity detail = Robolectric.buildActivity(BuyDetailActivity.class, i).setup().get();
		waitShown(detail, R.id.scrollView1);
		return detail;
	}

	/** The followed list, opened from the user centre as the user does. */
	private static ListView followed(BeaFragmentActivity main, int n) throws Exception {
		// Each call opens a new user-centre and followed-list screen from main, so the list shows
		// the state at that moment.
		click(main, R.id.imageUserInfo);
		MyInfoActivity info = follow(MyInfoActivity.class);
		click(info, R.id.layoutCollect);
		BuyAttentionActivity attention = follow(BuyAttentionActivity.class);
		ListView list = (ListView) attention.findViewById(R.id.listFound);
		// An empty followed list is checked through its no-data text rather than through waitRows.
		if (n == 0) {
			waitShown(attention, R.id.textNoData);
		} else {
			waitRows(list, n);
		}
		return list;
	}

	private static Intent nextStarted() {
		// Pops the next started-activity intent from the application's shadow. Each call consumes
		// one, and null means nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void idle() throws Exception {
		// The condition is true from the start, so this waits only as long as runUntil does before
		// its first check.
		runUntil("the layout", new Condition() {
			public boolean holds() {
				return true;
			}
		});
	}

	private static int rows(ListView list) {
		// A list with header or footer views reports them in its adapter's count. For example, 1
		// header, 5 items and 1 footer give 7, and this returns 5.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void waitRows(final ListView list, final int n) throws Exception {
		runUntil(n + " rows", new Condition() {
			public boolean holds() {
				// Visibility is required too, so a list hidden behind a no-data view does not
				// count even if old rows remain in its adapter.
				return list.getVisibility() == View.VISIBLE && rows(list) == n;
			}
		});
	}

	private static void waitShown(final Activity activity, final int id) throws Exception {
		runUntil("view shown", new Condition() {
			public boolean holds() {
				// isShown also needs every ancestor to be visible and the view to be attached, not
				// only the view itself.
				return activity.findViewById(id).isShown();
			}
		});
	}

	private static void waitToast(final String text) throws Exception {
		runUntil(text, new Condition() {
			public boolean holds() {
				// lastToast is read on every check, so the wait ends as soon as the latest toast
				// has this text.
				return text.equals(lastToast());
			}
		});
	}

	/** The name a list row shows. */
	private static String name(ListView list, int position) {
		// A fresh row view is built from the adapter, so the position is the adapter's, counting
		// any header views, the same numbering performItemClick uses.
		return text(list.getAdapter().getView(position, null, list), R.id.textName);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
