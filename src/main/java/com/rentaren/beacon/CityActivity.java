/*
 * On creation the screen loads every city from zone.db, copying the file from a raw resource if it
 * is missing. It sorts the cities by pinyin, builds the side bar from their distinct first letters
 * and gives the list to SortAdapter. Touching a letter scrolls to the first city under it. Tapping
 * a city looks up its code and id in the cities map, stores all three values in Utils and the
 * preferences, then opens the main screen or finishes. loadCities also fills the app database's
 * city_info table, but only while that table is empty.
 */
package com.rentaren.beacon;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.listener.ITabButtonOnClickListener;
import com.rentaren.view.sortlistview.CharacterParser;
import com.rentaren.view.sortlistview.PinyinComparator;
import com.rentaren.view.sortlistview.SideBar;
import com.rentaren.view.sortlistview.SortAdapter;
import com.rentaren.view.sortlistview.SortModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the current city from the zone database's cities, sorted by pinyin with a letter side
 * bar. The choice is saved in the "beacon" preferences (city_name, "beijin" = city code, "0" = city
 * id) and in Utils. Then the screen closes; when the main screen is not open (first login) it opens
 * it.
 */
public class CityActivity extends BaseActivity implements ITabButtonOnClickListener {

	private ListView mListView;
	private SortAdapter adapter;
	private List<SortModel> sortList = new ArrayList<SortModel>();
	/** city name to {code, id} */
	private Map<String, String[]> cities = new HashMap<String, String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; mTabView is used only after that call returns.
		setContentView(R.layout.city_view);
		super.onCreate(savedInstanceState);
		mTabView.mTvTitle.setText(R.string.text_choose_city);
		mTabView.setmITabButtonOnClickListener(this);
		TextView textCurrent = (TextView) findViewById(R.id.textCurrentCity);
		// Without the null check, a missing current city would be formatted as the text "null".
		textCurrent.setText(getString(R.string.text_current_city, Utils.currentCity == null ? "" : Utils.currentCity));

		mListView = (ListView) findViewById(R.id.listCity);
		adapter = new SortAdapter(this, sortList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter, so the tapped position matches the order the
				// adapter shows.
				choose(((SortModel) adapter.getItem(position)).getName());
			}
		});

		SideBar sideBar = (SideBar) findViewById(R.id.sidrbar);
		sideBar.setTextView((TextView) findViewById(R.id.dialog));
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				// getPositionForSection gets the first character of the touched letter and returns
				// -1 when no city falls under it; the list then stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});

		// loadCities fills sortList, which the adapter already holds. The loop then keeps each
		// sort letter once, in list order; for example, letters B, B, C give [B, C].
		loadCities();
		List<String> letters = new ArrayList<String>();
		for (SortModel m : sortList) {
			if (!letters.contains(m.getSortLetters())) {
				letters.add(m.getSortLetters());
			}
		}
		sideBar.update(letters);
		adapter.updateListView(sortList);
		// An empty list, for example when zone.db could not be read, shows a toast instead of a
		// blank screen.
		if (sortList.size() == 0) {
			MyToast.showText(R.string.text_city_none);
		}
	}

	/**
	 * Reads all cities of zone.db into sortList (sorted by pinyin) and cities. Also fills the app
	 * database's empty city_info table, where the main screen looks up a located city.
	 */
	private void loadCities() {
		List<String[]> rows = new ArrayList<String[]>();
		// Keyed by city name, so a name that appears twice keeps a single pinyin entry and a
		// single list item, while rows keeps every row.
		final Map<String, String> pinyin = new HashMap<String, String>();
		CharacterParser parser = CharacterParser.getInstance();
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(zoneFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("select cityname, citycode, cityid from city_info", null);
			while (c.moveToNext()) {
				String[] row = { c.getString(0), c.getString(1), c.getString(2) };
				rows.add(row);
				// When a name repeats, a later row replaces the earlier code and id.
				cities.put(row[0], new String[] { row[1], row[2] });
				pinyin.put(row[0], parser.getSelling(row[0]).toUpperCase());
			}
			c.close();
			db.close();
		} catch (Exception e) {
			BeaconLog.e(Utils.TAG, "city list: " + e.toString());
		}
		List<String> names = new ArrayList<String>(pinyin.keySet());
		// Names are ordered by comparing their uppercased pinyin strings, not the Chinese
		// characters themselves.
		Collections.sort(names, new java.util.Comparator<String>() {
			public int compare(String a, String b) {
				return pinyin.get(a).compareTo(pinyin.get(b));
			}
		});
		for (String name : names) {
			SortModel model = new SortModel();
			model.setName(name);
			// If the pinyin does not begin with a letter from A to Z, the city is filed under "#".
			String letter = pinyin.get(name).substring(0, 1);
			model.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
			sortList.add(model);
		}
		Collections.sort(sortList, new PinyinComparator());

		// The app table is filled only when zone.db gave rows and the count query returns "0". The
		// count arrives as text in the first column of the first row, so later visits skip the
		// insert.
		if (BeaconApplication.mSqlHandler != null && rows.size() > 0
				&& "0".equals(BeaconApplication.mSqlHandler.getArrayData("select count(*) from city_info").get(0)[0])) {
			// Each row holds cityname, citycode and cityid in the same order as the column list.
			BeaconApplication.mSqlHandler.execInsert("insert into city_info(cityname,citycode,cityid) values(?,?,?)",
					rows, 0);
		}
	}

	/** zone.db as IndexActivity copies it on first run; copied from raw here if it is missing. */
	private File zoneFile() throws Exception {
		// The file lives in the app's databases directory, the same path IndexActivity copies to.
		File file = getDatabasePath("zone.db");
		if (!file.exists()) {
			// The databases directory may not exist yet, so it is created before the copy.
			file.getParentFile().mkdirs();
			InputStream in = getResources().openRawResource(R.raw.china_province_city_zone);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the resource, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		}
		return file;
	}

	private void choose(String name) {
		// Every list name came from the keys of this map, so the lookup finds an entry.
		String[] city = cities.get(name);
		Utils.currentCity = name;
		Utils.currentCityCode = city[0];
		Utils.currentCityID = city[1];
		SharedPreferences.Editor editor = getSharedPreferences("beacon", MODE_PRIVATE).edit();
		editor.putString("city_name", Utils.currentCity);
		editor.putString("beijin", Utils.currentCityCode);
		editor.putString("0", Utils.currentCityID);
		// commit writes the three values synchronously, before this screen finishes or the main
		// screen starts.
		editor.commit();
		BeaconLog.i(Utils.TAG, "city=" + name + ",code=" + city[0] + ",id=" + city[1]);
		// The main screen is started when it has no instance or its instance is finishing;
		// otherwise this screen closes and the user returns to it.
		if (BeaFragmentActivity.mBeaconActivity == null || BeaFragmentActivity.mBeaconActivity.isFinishing()) {
			Utils.startActivity(this, BeaFragmentActivity.class, true, false);
		} else {
			finish();
		}
	}

	@Override
	public void onLeftTabButtonClick() {
		// Going back leaves the current city unchanged.
		finish();
	}

	@Override
	public void onRightTabButtonClick() {
	}

	@Override
	public void onTitleClick() {
	}
}
