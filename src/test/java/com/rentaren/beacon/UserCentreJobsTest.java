/*
 * Exercises the user centre end to end: the "my" screen, the older user centre and the user tab
 * fragment, avatar changes by camera and gallery, field-by-field profile edits with their coin
 * rewards, feedback, and messages. Most tests register a fresh user with newUser, so coin totals
 * start from the first login's reward. Started screens are read from Robolectric's queue of
 * started intents, one per nextStarted call. The camera, crop and gallery steps are played by
 * writing a picture file and handing the result back with receiveResult. Waits poll with runUntil
 * until a view, toast or field shows the server's reply.
 */
package com.rentaren.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentaren.fragment.FragmentUser;
import com.rentaren.view.WheelView;
import com.rentaren.view.sortlistview.SortModel;

/** Jobs of issue 12: the user centre, the avatar, profile edits, feedback and messages. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreJobsTest extends AppTestSupport {

	/**
	 * Password used to sign in each new user and to post the direct login that reads the coin
	 * total.
	 */
	private static final String PASSWORD = "123456";

	@Test
	public void userCentreShowsTheUserAndCoinsAndOpensItsEntries() throws Exception {
		String phone = newUser();
		final MyInfoActivity my = openMyInfo(phone);

		// The default nickname is the prefix plus the phone number from index 7 on, e.g. the last
		// four digits of an 11-digit number.
		assertEquals("用户" + phone.substring(7), text(my, R.id.textNickName));
		// The counts arrive after the screen opens, so the test waits for the missions text before
		// reading the coin and mission values.
		runUntil("the missions count", new Condition() {
			public boolean holds() {
				return text(my, R.id.textTake).length() > 0;
			}
		});
		// a new user: the first login of the day paid 5 coins; six of the seven missions are open
		assertEquals("5金币", text(my, R.id.textCoin));
		assertEquals("6个任务未完成", text(my, R.id.textTake));

		// Each assertOpens consumes exactly one started intent, so the entries are checked in the
		// order they are clicked.
		assertOpens(my, R.id.layoutPersonal, PersonalActivity.class);
		assertOpens(my, R.id.layoutCollect, BuyAttentionActivity.class);
		assertOpens(my, R.id.layoutActivities, PlayActivity.class);
		assertOpens(my, R.id.layoutComment, CommentActivity.class);
		assertOpens(my, R.id.layoutCheckCode, CreateCheckCodeActivity.class);
		assertOpens(my, R.id.layoutSetting, SettingInfoActivity.class);
		// The nickname opens the shared editor with type 0; the older screen's feedback row uses
		// type 8.
		assertEquals(0, assertOpens(my, R.id.textNickName, UpdateInfoActivity.class).getIntExtra("type", -1));
		// The title bar's right button opens the message list.
		my.mTabView.mImgRight.performClick();
		assertEquals(MessageListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void changeTheAvatarWithTheCameraAndTheCropScreen() throws Exception {
		String phone = newUser();
		final MyInfoActivity my = openMyInfo(phone);

		click(my, R.id.imgHeadPortrait);
		my.mBtnTakePhoto.performClick();
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Plays the camera's part: a 400x300 photo lands in Utils.tempPath before RESULT_OK is
		// delivered.
		writePicture(Utils.tempPath, 400, 300);
		shadowOf(my).receiveResult(camera, Activity.RESULT_OK, null);

		// The camera result opens the crop screen; onSave finishes it with a result.
		CutImageActivity cut = follow(CutImageActivity.class);
		cut.onSave(null);
		// receiveResult finds the request code by the intent that started the crop screen, so
		// cut.getIntent() routes the result to the matching branch of the "my" screen.
		shadowOf(my).receiveResult(cut.getIntent(), shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
		runUntil("the upload and the profile update", new Condition() {
			public boolean holds() {
				// The head path points into the server's upload folder once the update has gone
				// through.
				return my.mApplication.mUserInfo.getHeadPath().contains("/upload/");
			}
		});
		assertTrue(ShadowToast.showedToast("修改成功，获得20金币"));
		// The first avatar change pays 20 coins, shown both as a plain toast and in the custom
		// coin toast.
		assertTrue(showedCoins(20));

		// the next login brings the new head, and the user centre shows the downloaded copy
		new File(Utils.headPath).delete();
		my.mApplication.mUserInfo = null;
		final MyInfoActivity again = openMyInfo(phone);
		// The uploaded file name starts with the user's id followed by an underscore.
		assertTrue(again.mApplication.mUserInfo.getHeadPath().contains("/upload/" + again.mApplication.mUserInfo.getStrId() + "_"));
		runUntil("the head to be saved", new Condition() {
			public boolean holds() {
				return Utils.getHead() != null;
			}
		});
		// The stored head has the width Utils.getWidth derives from 144 for this screen.
		assertEquals(Utils.getWidth(again, 144), Utils.getHead().getWidth());
	}

	@Test
	public void oldUserCentreShowsTheUserChecksTheVersionAndOpensItsEntries() throws Exception {
		signIn(newUser(), PASSWORD);
		UserInfoActivity1 old = Robolectric.buildActivity(UserInfoActivity1.class).setup().get();
		// The older screen also shows the default nickname, checked by its prefix only.
		assertTrue(text(old, R.id.textNickName).startsWith("用户"));

		click(old, R.id.layoutAboutUs);
		// The about row checks the version with the server; the test waits for the up-to-date
		// toast.
		runUntil("the version reply", new Condition() {
			public boolean holds() {
				return "已是最新版本".equals(lastToast());
			}
		});
		assertOpens(old, R.id.layoutCoin, MyCoinActivity.class);
		assertOpens(old, R.id.layoutPwd, ModifyPwdActivity.class);
		assertOpens(old, R.id.layoutMessage, MessageListActivity.class);
		assertEquals(8, assertOpens(old, R.id.layoutFeedback, UpdateInfoActivity.class).getIntExtra("type", -1));
	}

	@Test
	public void userTabShowsCoinsAndTakesAHeadFromTheGallery() throws Exception {
		final BeaconApplication app = signIn(newUser(), PASSWORD).mApplication;
		// The user tab is a fragment, so it is hosted in a bare FragmentActivity;
		// executePendingTransactions makes its view exist before the wait reads it.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final FragmentUser tab = new FragmentUser();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		runUntil("the missions count", new Condition() {
			public boolean holds() {
				return ((TextView) tab.getView().findViewById(R.id.textTake)).getText().length() > 0;
			}
		});
		assertEquals("5金币", ((TextView) tab.getView().findViewById(R.id.textCoin)).getText().toString());

		tab.getView().findViewById(R.id.imgHeadPortrait).performClick();
		// Tapping the head opens a popup window, and its gallery button starts the pick intent.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnFromFile).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		final String picture = new File(app.getCacheDir(), "gallery.jpg").getPath();
		writePicture(picture, 120, 160);
		Uri chosen = Uri.parse("content://gallery.example/images/7");
		// The cursor has one row whose column holds the picture's path, whatever column name is
		// asked for.
		shadowOf(app.getContentResolver()).setCursor(chosen, new BaseCursor() {
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return picture;
			}
		});
		// The pick result goes to the host activity with the chosen URI as its data.
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		runUntil("the upload and the profile update", new Condition() {
			public boolean holds() {
				return app.mUserInfo.getHeadPath().contains("/upload/");
			}
		});
		assertTrue(ShadowToast.showedToast("修改成功，获得20金币"));
	}

	@Test
	public void aGalleryFileThatIsNoPictureIsNotUploaded() throws Exception {
		signIn(newUser(), PASSWORD);
		// The file is named like a JPEG but holds text, so it cannot be decoded as a picture.
		File notes = new File(app().getCacheDir(), "notes.jpg");
		OutputStream out = new FileOutputStream(notes);
		out.write("no picture".getBytes());
		out.close();
		// Each of the three screens with a head picker must refuse the file with the same failure
		// toast.
		headFromGallery(userTab(), notes.getPath(), true);
		assertEquals("头像上传失败", lastToast());
		// Clearing the shown toasts keeps the previous screen's failure from answering the next
		// check.
		ShadowToast.reset();
		headFromGallery(Robolectric.buildActivity(MyInfoActivity.class).setup().get(), notes.getPath(), true);
		assertEquals("头像上传失败", lastToast());
		ShadowToast.reset();
		headFromGallery(Robolectric.buildActivity(UserInfoActivity1.class).setup().get(), notes.getPath(), true);
		assertEquals("头像上传失败", lastToast());
	}

	@Test
	public void aWideGalleryPictureBecomesASquareHead() throws Exception {
		final BeaconApplication app = signIn(newUser(), PASSWORD).mApplication;
		String wide = new File(app.getCacheDir(), "wide.jpg").getPath();
		// The picture is twice as wide as it is high, so equal sides on the saved head show the
		// screen squared it.
		writePicture(wide, 600, 300);
		Activity[] screens = { userTab(), Robolectric.buildActivity(MyInfoActivity.class).setup().get(),
				Robolectric.buildActivity(UserInfoActivity1.class).setup().get() };
		for (Activity screen : screens) {
			// The head file and path are cleared before each screen, so the wait below cannot be
			// met by the previous screen's upload.
			new File(Utils.headPath).delete();
			app.mUserInfo.setHeadPath("");
			headFromGallery(screen, wide, true);
			runUntil("the upload and the profile update", new Condition() {
				public boolean holds() {
					return app.mUserInfo.getHeadPath().contains("/upload/") && Utils.getHead() != null;
				}
			});
			// The screen's name labels a failing check.
			assertEquals(screen.toString(), Utils.getHead().getWidth(), Utils.getHead().getHeight());
		}
	}

	@Test
	public void editTheProfileFieldByField() throws Exception {
		// The area editor reads the zone database, which the launcher would otherwise have copied
		// on first run.
		installZoneDb();
		String phone = newUser();
		MyInfoActivity my = openMyInfo(phone);

		UpdateInfoActivity name = edit(my, R.id.textNickName);
		type(name, R.id.editText1, "小明");
		save(name);
		assertEquals("修改成功，获得5金币", lastToast());

		click(my, R.id.layoutPersonal);
		PersonalActivity personal = follow(PersonalActivity.class);
		UpdateInfoActivity gender = edit(personal, R.id.layoutGender);
		click(gender, R.id.layoutWoman);
		save(gender);

		UpdateInfoActivity birthday = edit(personal, R.id.layoutBirthday);
		// turn looks up the value's index in the editor's own arrays, so values must match their
		// format, such as 01 rather than 1.
		turn(birthday, R.id.time_year, birthday.yearArrayString, "1992");
		turn(birthday, R.id.time_month, birthday.monthArrayString, "01");
		turn(birthday, R.id.time_day, birthday.dayArrayString, "31");
		turn(birthday, R.id.time_month, birthday.monthArrayString, "02"); // the day follows February of a leap year
		assertEquals("1992-02-29", text(birthday, R.id.editBirthday));
		save(birthday);

		UpdateInfoActivity mail = edit(personal, R.id.layoutMail);
		type(mail, R.id.editText1, "xiaoming@");
		// An address without a domain is refused on the spot, and the editor stays open.
		mail.mUpdateTabView.mImgRight.performClick();
		assertEquals("邮箱格式不正确", lastToast());
		assertFalse(mail.isFinishing());
		type(mail, R.id.editText1, "xiaoming@example.com");
		save(mail);

		// The three favourite rows share one editor layout, with the text in editText2 rather than
		// editText1.
		int[] rows = { R.id.layoutPhone, R.id.layoutBook, R.id.layoutMovie };
		String[] values = { "华为Mate", "围城", "大话西游" };
		for (int i = 0; i < rows.length; i++) {
			UpdateInfoActivity favourite = edit(personal, rows[i]);
			type(favourite, R.id.editText2, values[i]);
			save(favourite);
		}

		click(personal, R.id.layoutDistrict);
		UpdateAreaActivity area = follow(UpdateAreaActivity.class);
		// A province and then a city fill the area; saving closes the editor.
		tap(area, "浙江");
		tap(area, "杭州");
		click(area, R.id.textSave);
		waitFinished(area);
		assertEquals("修改成功，获得5金币", lastToast());
		// a second choice of area (a city's districts) is saved, but pays no more coins
		click(personal, R.id.layoutDistrict);
		area = follow(UpdateAreaActivity.class);
		tap(area, "北京");
		tap(area, "朝阳区");
		click(area, R.id.textSave);
		waitFinished(area);
		assertEquals("修改成功", lastToast());

		// 5 coins for the login and 5 for each of the eight fields
		assertEquals(45, new JSONObject(post(Utils.CmdLogin, "phone", phone, "password", PASSWORD)).getJSONObject("result")
				.getJSONObject("data").getInt("total_score"));
		// Clearing the user makes openMyInfo sign in again, so the values below come from the
		// server and not from memory.
		my.mApplication.mUserInfo = null;
		my = openMyInfo(phone);
		assertEquals("小明", text(my, R.id.textNickName));
		click(my, R.id.layoutPersonal);
		personal = follow(PersonalActivity.class);
		assertEquals("女", text(personal, R.id.textGender));
		assertEquals("1992-02-29", text(personal, R.id.textBirthday));
		// The second area replaced the first and is shown as province and district separated by a
		// space.
		assertEquals("北京 朝阳区", text(personal, R.id.textDistrict));
		assertEquals("xiaoming@example.com", text(personal, R.id.textMail));
		assertEquals("华为Mate", text(personal, R.id.textPhone));
		assertEquals("围城", text(personal, R.id.textBook));
		assertEquals("大话西游", text(personal, R.id.textMovie));
	}

	@Test
	public void theServerRefusesAnEmptyNicknameAndPaysForAFieldOnce() throws Exception {
		MyInfoActivity my = openMyInfo(newUser());
		UpdateInfoActivity name = edit(my, R.id.textNickName);
		type(name, R.id.editText1, "");
		// The empty name is submitted without save, because the refusal keeps the editor open and
		// save would wait for it to close.
		name.mUpdateTabView.mImgRight.performClick();
		// The refusal arrives as a toast after the reply, so the test polls for it.
		waitForToast("昵称不能为空");
		assertFalse(name.isFinishing());
		type(name, R.id.editText1, "阿强");
		save(name);
		assertEquals("修改成功，获得5金币", lastToast());
		// The same field edited a second time is saved but earns no more coins.
		name = edit(my, R.id.textNickName);
		type(name, R.id.editText1, "阿强二号");
		save(name);
		assertEquals("修改成功", lastToast());
		assertEquals("阿强二号", my.mApplication.mUserInfo.getName());
	}

	@Test
	public void sendFeedbackFromTheSettings() throws Exception {
		MyInfoActivity my = openMyInfo(newUser());
		click(my, R.id.layoutSetting);
		SettingInfoActivity settings = follow(SettingInfoActivity.class);
		click(settings, R.id.layoutFeedback);
		UpdateInfoActivity feedback = follow(UpdateInfoActivity.class);
		assertEquals("意见反馈", feedback.mUpdateTabView.mTvTitle.getText().toString());
		// Feedback reuses the profile editor, with its own title and a submit label on the right
		// button.
		assertEquals("提交", feedback.mUpdateTabView.mImgRight.getText().toString());

		// Submitting with nothing typed is refused, and the editor stays open.
		feedback.mUpdateTabView.mImgRight.performClick();
		waitForToast("内容不能为空");
		assertFalse(feedback.isFinishing());
		type(feedback, R.id.editText2, "希望增加夜间模式");
		save(feedback);
		assertEquals("感谢您的反馈", lastToast());
	}

	@Test
	public void readMessagesFromTheListToTheirPage() throws Exception {
		MyInfoActivity my = openMyInfo(newUser());
		my.mTabView.mImgRight.performClick();
		MessageListActivity list = follow(MessageListActivity.class);
		final ListView rows = (ListView) list.findViewById(R.id.listView);
		// The list stays hidden while loading and shows once the messages arrive.
		runUntil("the messages", new Condition() {
			public boolean holds() {
				return rows.getVisibility() == View.VISIBLE;
			}
		});
		// A new user has two messages.
		assertEquals(2, rows.getAdapter().getCount());
		// populateItems lays out the rows, so performItemClick has a view at position 0.
		shadowOf(rows).populateItems();
		assertTrue(shadowOf(rows).performItemClick(0));

		final MessageDetailActivity detail = follow(MessageDetailActivity.class);
		runUntil("the message", new Condition() {
			public boolean holds() {
				return text(detail, R.id.textMsgTitle).length() > 0;
			}
		});
		assertEquals("打卡规则更新", text(detail, R.id.textMsgTitle));
		assertEquals("发布时间：2015-03-08 09:00:00", text(detail, R.id.textMsgTime));
		// The body is loaded into the web view as data with a base URL, and the check looks inside
		// that data.
		assertTrue(shadowOf(detail.webView).getLastLoadDataWithBaseURL().data.contains("上班时间 09:00"));
	}

	@Test
	public void aMessageThatIsGoneShowsTheRetryButton() throws Exception {
		signIn(newUser(), PASSWORD);
		// A message id with no message behind it makes the detail request fail.
		Intent intent = new Intent(app(), MessageDetailActivity.class).putExtra("cId", "999").putExtra("msgType", 1);
		final MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		runUntil("the refusal", new Condition() {
			public boolean holds() {
				// isProgress turns false once the request has ended, whether it succeeded or
				// failed.
				return !detail.mLoadView.isProgress();
			}
		});
		assertEquals(View.VISIBLE, detail.mLoadView.getVisibility());
		assertEquals(View.VISIBLE, detail.mLoadView.mLayoutReLoad.getVisibility());
		assertEquals(View.GONE, detail.mScrollView.getVisibility());
		// The retry button starts the request again and brings back the progress state.
		detail.mLoadView.mBtnResetLoad.performClick();
		assertTrue(detail.mLoadView.isProgress());
	}

	@Test
	public void aGalleryPickWithNoRowFailsTheUpload() throws Exception {
		// With no row in the cursor, reading the path fails and the upload is refused.
		headFromGallery(openMyInfo(newUser()), null, false);
		assertEquals("头像上传失败", lastToast());
	}

	@Test
	public void theOldUserCentreFailsAPickWithoutAFile() throws Exception {
		signIn(newUser(), PASSWORD);
		// Here the cursor has a row, but its path is null.
		headFromGallery(Robolectric.buildActivity(UserInfoActivity1.class).setup().get(), null, true);
		assertEquals("头像上传失败", lastToast());
	}

	@Test
	public void anAreaPickedAfterGoingBackKeepsNoEarlierCity() throws Exception {
		installZoneDb();
		MyInfoActivity my = openMyInfo(newUser());
		click(my, R.id.layoutPersonal);
		click(follow(PersonalActivity.class), R.id.layoutDistrict);
		UpdateAreaActivity area = follow(UpdateAreaActivity.class);
		tap(area, "北京");
		tap(area, "朝阳区");
		// Going back to the provinces must drop the city picked before.
		area.mTabView.mImgLeft.performClick(); // back to the provinces
		tap(area, "浙江");
		click(area, R.id.textSave);
		waitFinished(area);
		assertEquals("浙江", my.mApplication.mUserInfo.getDistrict().trim());
	}

	// ---- helpers ----

	/** Signs in and opens the "my" screen from the main tabs. */
	private static MyInfoActivity openMyInfo(String phone) throws Exception {
		// Each call signs in again and opens the screen from the main tabs' user icon.
		BeaFragmentActivity main = signIn(phone, PASSWORD);
		click(main, R.id.imageUserInfo);
		return follow(MyInfoActivity.class);
	}

	/** Whether the coin toast (MyToast.showCustomToast) showed this many coins. */
	private static boolean showedCoins(int coins) {
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Only toasts with a view are looked at; the coin toast puts its text, e.g. "金币 +20"
			// for 20 coins, in textView1.
			if (t.getView() != null && ((TextView) t.getView().findViewById(R.id.textView1)).getText().toString().equals("金币 +" + coins)) {
				return true;
			}
		}
		return false;
	}

	/** Opens the editor of a profile row. */
	private static UpdateInfoActivity edit(Activity from, int row) throws Exception {
		// The click opens the row's editor, and follow returns it as the next started screen.
		click(from, row);
		return follow(UpdateInfoActivity.class);
	}

	/** Saves with the title bar's right button and waits for the screen to close. */
	private static void save(UpdateInfoActivity editor) throws Exception {
		// The right button saves, and the wait lasts until the editor is finishing.
		editor.mUpdateTabView.mImgRight.performClick();
		waitFinished(editor);
	}

	private static void waitFinished(final Activity a) throws Exception {
		// Polls until finish() has been called; the class name labels the wait.
		runUntil(a.getClass().getSimpleName() + " to close", new Condition() {
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	private static void waitForToast(final String text) throws Exception {
		runUntil("toast " + text, new Condition() {
			public boolean holds() {
				return text.equals(lastToast());
			}
		});
	}

	/** Turns a wheel of the birthday editor to the given entry. */
	private static void turn(Activity a, int wheel, String[] entries, String value) {
		((WheelView) a.findViewById(wheel)).setCurrentItem(java.util.Arrays.asList(entries).indexOf(value));
	}

	/** Taps the row of the area list that shows name. */
	private static void tap(UpdateAreaActivity area, String name) {
		ListView list = (ListView) area.findViewById(R.id.listArea);
		// populateItems creates the row views that performItemClick needs.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each entry is a SortModel, matched on its exact name.
			if (name.equals(((SortModel) list.getAdapter().getItem(i)).getName())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// A name not on the list fails the test instead of tapping nothing.
		throw new AssertionError(name + " not in the list");
	}

	/** The zone database, as the first launch (IndexActivity) copies it from raw/china_province_city_zone. */
	private static void installZoneDb() throws Exception {
		// The databases folder may not exist yet in a fresh test run, so its parent is made first.
		File db = app().getDatabasePath("zone.db");
		db.getParentFile().mkdirs();
		InputStream in = app().getResources().openRawResource(R.raw.china_province_city_zone);
		OutputStream out = new FileOutputStream(db);
		byte[] buf = new byte[8192];
		// Copies 8 KB blocks until read stops returning bytes.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
	}

	private static Intent nextStarted() {
		// getNextStartedActivity removes the intent from the queue, so each started screen is seen
		// once and in order.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("an activity to be started", next);
		return next;
	}

	private static Intent assertOpens(Activity a, int id, Class<?> expected) {
		// Clicks a view and checks the class of the screen it started; the intent is returned so
		// its extras can be checked.
		click(a, id);
		Intent next = nextStarted();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user tab, on the screen that hosts it. */
	private static Activity userTab() {
		// The host is set up first, and executePendingTransactions makes the fragment's views
		// exist before the screen is used.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentUser()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	/**
	 * On the screen the user taps the head and takes one from the gallery, which hands back a row with the file at
	 * path (or no row).
	 */
	private static void headFromGallery(Activity screen, final String path, final boolean row) {
		// The head tap opens the popup, and its gallery button must start an ACTION_PICK intent.
		screen.findViewById(R.id.imgHeadPortrait).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnFromFile).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no picture file, no bitmap
		Uri chosen = Uri.parse("content://gallery.example/images/8");
		// moveToFirst reports whether there is a row; without one, getString throws as a real
		// cursor does when read at position -1 of 0 rows.
		shadowOf(app().getContentResolver()).setCursor(chosen, new BaseCursor() {
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public boolean moveToFirst() {
				return row;
			}

			public String getString(int column) {
				if (!row) {
					throw new android.database.CursorIndexOutOfBoundsException(-1, 0);
				}
				return path;
			}
		});
		// The pick result with the chosen URI goes to the screen itself.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
	}

	/** What the camera does: writes a photo to the file it was given. */
	private static void writePicture(String path, int w, int h) throws Exception {
		// A solid-colour w × h bitmap is saved as a JPEG at quality 90; its folder is made first
		// because it may not exist yet.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(30, 120, 200));
		new File(path).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
