/*
 * Robolectric tests for shop comments and replies, the user's own comment list and the alerts
 * raised by JPush reply messages. Users are registered straight on the backend through newUser and
 * signed in through the real login screen. Comments and replies are posted either from the screens
 * or directly with succeed. shopReply posts a comment and a reply to it, then builds the JPush
 * broadcast that announces that reply. Checks poll with runUntil on shown, which searches every
 * visible text view of a screen for a piece of text. The static Utils.isBackgrounder flag decides
 * whether a push raises an alert screen or a notification.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;

import com.rentaren.utils.ImageManager2;
import com.rentaren.view.PackageListView;
import com.rentaren.view.RefreshListView;

/** Issue 14: shop comments and replies, my comments, reply alerts. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest extends AppTestSupport {

	/**
	 * Random suffixes keep each posted text unique, so a text search finds only the entry made in
	 * this run.
	 */
	private static final Random RND = new Random();


	@Test
	public void commentOnAShopFromTheItemDetail() throws Exception {
		login(newUser("评论者"));
		// The controller is kept so the detail screen can later receive the intent that brings it
		// back.
		ActivityController<BuyDetailActivity> detailCtl = Robolectric.buildActivity(BuyDetailActivity.class,
				new Intent(app(), BuyDetailActivity.class).putExtra("shopid", "3").putExtra("commodityid", "4")).setup();
		final BuyDetailActivity detail = detailCtl.get();
		runUntil("the item detail", shown(detail, "星光影城爆米花套餐"));

		click(detail, R.id.textComment);
		WriteCommentActivity write = follow(WriteCommentActivity.class);
		type(write, R.id.editText2, "   ");
		// Text of spaces only is refused, and the field keeps what was typed.
		click(write, R.id.btnSend); // only spaces: nothing is sent, the text stays
		assertEquals("   ", ((TextView) write.findViewById(R.id.editText2)).getText().toString());
		String text = "爆米花很香" + RND.nextInt(100000);
		type(write, R.id.editText2, text);
		click(write, R.id.btnSend);

		Intent back = next();
		assertEquals(BuyDetailActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("评论成功", lastToast());
		assertTrue(write.isFinishing());
		// Robolectric does not deliver the clear-top intent, so it is passed to the existing
		// detail screen by hand.
		detailCtl.newIntent(back); // clear-top brings the detail back
		runUntil("the new comment on the detail", shown(detail, text));

		click(detail, R.id.textAllComment);
		BuyCommentActivity list = follow(BuyCommentActivity.class);
		runUntil("the new comment in the shop's comments", shown(list, text));
	}

	@Test
	public void everyCommentersHeadOnTheDetailIsRound() throws Exception {
		login(newUser("看头像"));
		final BuyDetailActivity detail = Robolectric.buildActivity(BuyDetailActivity.class,
				new Intent(app(), BuyDetailActivity.class).putExtra("shopid", "1").putExtra("commodityid", "1")).setup().get();
		runUntil("the comments", shown(detail, "周末排队有点久。"));
		final ListView list = (ListView) detail.findViewById(R.id.listComment);
		// Comparing constant states tells a head still showing the placeholder from one that has
		// loaded.
		final Drawable.ConstantState placeholder = detail.getResources().getDrawable(R.drawable.default_portrait).getConstantState();
		runUntil("the heads", new Condition() {
			public boolean holds() {
				for (int i = 0; i < list.getChildCount(); i++) {
					ImageView head = (ImageView) list.getChildAt(i).findViewById(R.id.imgHead);
					if (head.getDrawable().getConstantState() == placeholder) {
						return false;
					}
				}
				// Done only when no head shows the placeholder and at least two rows are on
				// screen.
				return list.getChildCount() >= 2;
			}
		});
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView head = (ImageView) list.getChildAt(i).findViewById(R.id.imgHead);
			// A fading head is a TransitionDrawable whose layer 1 is the final picture.
			Drawable d = head.getDrawable() instanceof TransitionDrawable ? ((TransitionDrawable) head.getDrawable()).getDrawable(1) : head.getDrawable();
			// The memory cache is keyed by the head's tag and holds the picture as it was loaded.
			Bitmap loaded = ImageManager2.from(detail).mMemoryCache.get((String) head.getTag());
			assertNotNull(loaded);
			// The shown bitmap is a different object from the cached one, so a rounded copy was
			// made.
			assertNotSame(loaded, ((BitmapDrawable) d).getBitmap()); // a round copy, not the square picture
		}
	}

	@Test
	public void replyToACommentAndToAReply() throws Exception {
		JSONObject me = newUser("回复者");
		login(me);
		String nick = me.getString("nick_name");
		BuyCommentActivity list = openComments("1");
		runUntil("the shop's comments", shown(list, "周末排队有点久。"));

		// Clicking the reply count of a comment opens the send bar for a reply to that comment.
		click(row(find(list.getWindow().getDecorView(), "周末排队有点久。")).findViewById(R.id.textReplyCount));
		assertEquals(View.VISIBLE, list.findViewById(R.id.linearBar).getVisibility());
		String reply = "确实要排队" + RND.nextInt(100000);
		type(list, R.id.editSendMessage, reply);
		click(list, R.id.btnSend);
		runUntil("the reply under the comment", shown(list, nick + "：" + reply));

		TextView other = find(list.getWindow().getDecorView(), "同意，下次还来。");
		// Replies are text views held directly in a nested list inside the comment's row.
		ListView replies = (ListView) other.getParent();
		// Clicking a reply sets the send box's hint to answer the author of that reply.
		replies.performItemClick(other, replies.getPositionForView(other), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("回复演示用户:", ((TextView) list.findViewById(R.id.editSendMessage)).getHint().toString());
		String reply2 = "我也同意" + RND.nextInt(100000);
		type(list, R.id.editSendMessage, reply2);
		click(list, R.id.btnSend);
		// A reply to a reply shows both names around the word between them.
		runUntil("the reply to the reply", shown(list, nick + " 回复 演示用户：" + reply2));

		// the server keeps both, each under its comment
		BuyCommentActivity again = openComments("1");
		runUntil("the replies after a reload", shown(again, nick + "：" + reply));
		View row = row(find(again.getWindow().getDecorView(), "周末排队有点久。"));
		assertNotNull(find(row, nick + "：" + reply));
		row = row(find(again.getWindow().getDecorView(), "锅底很好吃，服务也很周到！"));
		assertNotNull(find(row, nick + " 回复 演示用户：" + reply2));
	}

	@Test
	public void myCommentsArePagedByTimeAndLeadToTheShop() throws Exception {
		JSONObject me = newUser("常客");
		String id = me.getString("app_user_id");
		// The earliest comment goes to shop 4; the five later ones go to shop 2.
		succeed(Utils.CmdSubmitShopComment, "app_user_id", id, "target_shop_id", "4", "comment_content", "最早的一条",
				"comment_type", "1");
		// Puts more than a second between the first comment and the rest, so it is strictly older
		// in the time order of the list.
		Thread.sleep(1100);
		for (int i = 1; i <= 5; i++) {
			succeed(Utils.CmdSubmitShopComment, "app_user_id", id, "target_shop_id", "2", "comment_content", "第" + i + "条",
					"comment_type", "1");
		}
		login(me);
		final CommentActivity mine = Robolectric.buildActivity(CommentActivity.class).setup().get();
		runUntil("the first page", shown(mine, "第5条"));
		// The first page holds five comments, the newest first.
		assertEquals(5, mine.listData.size());

		final RefreshListView lv = (RefreshListView) mine.findViewById(R.id.listView);
		scrollToTheEnd(lv);
		runUntil("the next page", new Condition() {
			public boolean holds() {
				return mine.listData.size() == 6;
			}
		});
		lv.setSelection(5);
		runUntil("the last comment", shown(mine, "最早的一条"));
		scrollToTheEnd(lv);
		// Gives any further page load time to arrive before asserting that none did.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, mine.listData.size()); // that was the last page

		// Position 5 is the oldest comment, so the click opens shop 4's comments.
		lv.performItemClick(null, 5, 5);
		BuyCommentActivity shop = follow(BuyCommentActivity.class);
		runUntil("the shop's comments", shown(shop, "最早的一条"));
	}

	@Test
	public void withNoCommentsMyCommentsSayThereAreNone() throws Exception {
		login(newUser("新人"));
		CommentActivity mine = Robolectric.buildActivity(CommentActivity.class).setup().get();
		runUntil("the empty list", shown(mine, "暂无评论"));
	}

	@Test
	public void aShopReplyPushOpensOneAlertThenTheComments() throws Exception {
		JSONObject me = newUser("店评主"), other = newUser("路人");
		login(me);
		Intent push = shopReply(me, other, "5");
		app().sendBroadcast(push);
		CommentAlertDialog alert = follow(CommentAlertDialog.class);
		assertTrue(shown(alert, other.getString("nick_name") + "回复了您的商店评论。").holds());
		// A second reply push while the alert is open starts no second screen.
		app().sendBroadcast(shopReply(me, other, "5")); // a second reply while the alert is open
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The alert's see button opens the comments that hold the reply.
		click(find(alert.getWindow().getDecorView(), alert.getString(R.string.text_see)));
		BuyCommentActivity list = follow(BuyCommentActivity.class);
		// The push's message text is the reply itself, so it must appear in the list.
		runUntil("the reply in the shop's comments", shown(list, push.getStringExtra(JPushInterface.EXTRA_MESSAGE)));
	}

	@Test
	public void aRankReplyPushOpensTheAlertThenTheRankingChat() throws Exception {
		JSONObject me = newUser("榜主"), other = newUser("同事");
		login(me);
		// Comment type 1 marks a ranking comment; shopReply sends type 2 for a shop comment.
		app().sendBroadcast(push("早上好", "tag_user_id", me.getString("app_user_id"), "comment_user_id",
				other.getString("app_user_id"), "comment_type", 1, "group_id", 1, "nick_name", other.getString("nick_name"),
				"comment_id", "1", "tag_nick_name", me.getString("nick_name"), "comment_date", "", "heads_image_path", ""));
		CommentAlertDialog alert = follow(CommentAlertDialog.class);
		assertTrue(shown(alert, other.getString("nick_name") + "回复了您的排行榜评论。").holds());
		click(find(alert.getWindow().getDecorView(), alert.getString(R.string.text_see)));
		follow(SignInFirstActivity.class);
	}

	@Test
	public void inTheBackgroundAReplyPushPostsANotificationThatOpensTheComments() throws Exception {
		JSONObject me = newUser("店评主"), other = newUser("路人");
		login(me);
		Intent push = shopReply(me, other, "6");
		// While the app counts as in the background, a push posts a notification instead of
		// opening the alert.
		Utils.isBackgrounder = true;
		app().sendBroadcast(push);
		runUntil("the notification", new Condition() {
			public boolean holds() {
				return notifications().length > 0;
			}
		});
		Notification n = notifications()[0];
		// The saved intent is what tapping the notification would start.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BuyCommentActivity.class.getName(), open.getComponent().getClassName());
		BuyCommentActivity list = Robolectric.buildActivity(BuyCommentActivity.class, open).setup().get();
		runUntil("the reply in the shop's comments", shown(list, push.getStringExtra(JPushInterface.EXTRA_MESSAGE)));
	}

	@Test
	public void aReplyToTheShopShownJoinsItsListWithoutAnAlert() throws Exception {
		JSONObject me = newUser("店评主"), other = newUser("路人");
		login(me);
		// shopReply posts on shop 2, which this screen then shows with one reply under the user's
		// comment.
		Intent push = shopReply(me, other, "2");
		BuyCommentActivity list = openComments("2");
		runUntil("the shop's comments", shown(list, "回复(1)"));
		String text = "又回复你" + RND.nextInt(100000);
		// A new comment id and text mean the line can only have come from the push, not from the
		// list loaded before it.
		JSONObject extra = new JSONObject(push.getStringExtra(JPushInterface.EXTRA_EXTRA)).put("comment_id", 99999);
		app().sendBroadcast(push.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()).putExtra(JPushInterface.EXTRA_MESSAGE, text));
		runUntil("the pushed reply in the list", shown(list, other.getString("nick_name") + " 回复 " + me.getString("nick_name") + "：" + text));
		// A reply to the shop being shown joins its list and starts no alert.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void pushesThatAreNotRepliesToTheUserShowNothing() throws Exception {
		JSONObject me = newUser("旁观者"), a = newUser("甲"), b = newUser("乙");
		login(me);
		// a's comment with b's reply has nothing to do with the signed-in user.
		app().sendBroadcast(shopReply(a, b, "4")); // someone else's comment
		Intent mine = shopReply(me, a, "4");
		// The reply is made to look as if the user sent it, so it is not a reply from someone
		// else.
		JSONObject extra = new JSONObject(mine.getStringExtra(JPushInterface.EXTRA_EXTRA)).put("comment_user_id",
				me.getString("app_user_id"));
		app().sendBroadcast(mine.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString())); // sent by the user himself
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Neither push may start a screen or post a notification.
		assertEquals(0, notifications().length);
	}

	// ---- helpers ----

	/** The push JPush delivers to the commenter when another user replies to the comment (both posted here). */
	private static Intent shopReply(JSONObject me, JSONObject other, String shop) throws Exception {
		// c is the user's own shop comment, type 1.
		JSONObject c = succeed(Utils.CmdSubmitShopComment, "app_user_id", me.getString("app_user_id"), "target_shop_id", shop,
				"comment_content", "我的评论" + RND.nextInt(100000), "comment_type", "1");
		String text = "回复你" + RND.nextInt(100000);
		// r is the other user's reply to it, type 3, aimed at c's record and at its author.
		JSONObject r = succeed(Utils.CmdSubmitShopComment, "app_user_id", other.getString("app_user_id"), "target_shop_id", shop,
				"target_record_id", c.getString("record_id"), "target_user_id", me.getString("app_user_id"),
				"comment_content", text, "comment_type", "3");
		// The extras name the commenter as the tag user and the replier as the comment user, which
		// is how the receiver tells a reply to the signed-in user.
		return push(text, "tag_user_id", me.getString("app_user_id"), "comment_user_id", other.getString("app_user_id"),
				"comment_type", 2, "nick_name", other.getString("nick_name"), "target_shop_id", shop, "comment_id",
				r.getInt("record_id"), "target_record_id", c.getInt("record_id"), "tag_nick_name", me.getString("nick_name"),
				"comment_date", "");
	}

	/** A JPush custom message with the given text and extras. */
	private static Intent push(String text, Object... extras) throws Exception {
		JSONObject extra = new JSONObject();
		// The extras are read as key, value pairs in order.
		for (int i = 0; i < extras.length; i += 2) {
			extra.put((String) extras[i], extras[i + 1]);
		}
		// Setting the package limits the broadcast to the app's own receivers.
		return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()).putExtra(JPushInterface.EXTRA_MESSAGE, text);
	}

	/** Signs in on the login screen (the main tabs it then asks for are left unopened). */
	private static void login(JSONObject user) throws Exception {
		// A city is chosen first, before the login screen is opened.
		chooseCity();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editUserName, user.getString("mobile_phone"));
		// Every user from newUser has the password 123456.
		type(login, R.id.editUserPwd, "123456");
		click(login, R.id.btnLogin);
		// The login starts the main screen, but only its intent is checked; that screen is never
		// built.
		assertEquals(BeaFragmentActivity.class.getName(), next().getComponent().getClassName());
		// The application must now hold this user, since the other screens read the user from it.
		assertEquals(user.getString("app_user_id"), login.mApplication.mUserInfo.getStrId());
	}

	/** The user scrolls the list to its end. */
	private static void scrollToTheEnd(RefreshListView lv) {
		// Reports the last row as visible (first 0, visible and total both the count), then the
		// idle state, which asks for the next page.
		lv.onScroll(lv, 0, lv.getCount(), lv.getCount());
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static Notification[] notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.toArray(new Notification[0]);
	}

	private static BuyCommentActivity openComments(String shop) {
		return Robolectric.buildActivity(BuyCommentActivity.class,
				new Intent(app(), BuyCommentActivity.class).putExtra("shopid", shop)).setup().get();
	}

	private static Intent next() throws Exception {
		// A one-element array lets the anonymous condition hand the intent back.
		final Intent[] next = new Intent[1];
		runUntil("the next screen", new Condition() {
			public boolean holds() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Registers a fresh user on the server and returns its data. */
	private static JSONObject newUser(String nick) throws Exception {
		String phone = newPhone();
		// The nickname ends with the phone's characters from index 7 on, so each new user gets a
		// different name.
		return succeed(Utils.CmdRegedit, "phone", phone, "password", "123456", "nickname", nick + phone.substring(7),
				"verification_code", registerCode(phone))
				.getJSONObject("data");
	}

	private static void click(View v) {
		assertNotNull(v);
		v.performClick();
	}

	/** The row of the comment list that holds the view (a comment with its replies). */
	private static View row(View v) {
		// Climbs from the view until its parent is the comment list, which gives the whole comment
		// row with its replies.
		while (!(v.getParent() instanceof PackageListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static Condition shown(final Activity a, final String text) {
		return new Condition() {
			public boolean holds() {
				return find(a.getWindow().getDecorView(), text) != null;
			}
		};
	}

	/** The visible text view that shows the text. */
	private static TextView find(View v, String text) {
		// Any view that is not VISIBLE is skipped along with its children, so hidden text never
		// matches.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The match is a substring, so a line that wraps the text in a name and separator still
		// counts.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** One command straight to the backend that must succeed; its result object. */
	private static JSONObject succeed(String cmd, String... kv) throws Exception {
		JSONObject r = new JSONObject(post(cmd, kv)).getJSONObject("result");
		// The assertion message is the whole result, so a failed command shows the server's
		// answer.
		assertTrue(r.toString(), r.getBoolean("success"));
		return r;
	}
}
