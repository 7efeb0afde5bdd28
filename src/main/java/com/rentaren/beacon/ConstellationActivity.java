/*
 * Shows the constellations in a grid. Tapping a cell records an analytics event and opens
 * ConstellationDetailActivity for that cell.
 */
package com.rentaren.beacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rentaren.adapter.ConstellationAdapter;
import com.rentaren.listener.ITabButtonOnClickListener;
import com.umeng.analytics.MobclickAgent;

public class ConstellationActivity extends BaseActivity implements
		ITabButtonOnClickListener {
	GridView mGridView;
	ConstellationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.constellation_view);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		mTabView.mTvTitle.setText(R.string.text_fortune);
		mTabView.setmITabButtonOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.gridView);
		adapter = new ConstellationAdapter(this);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MobclickAgent.onEvent(ConstellationActivity.this,
						"home_card_more_star_detail");
				Intent intent = new Intent(ConstellationActivity.this,
						ConstellationDetailActivity.class);
				// The grid position is the only value passed on. The detail screen uses it both as
				// the index into the constellation_name array for its title and as the parameter
				// of its three requests.
				intent.putExtra("id", position);
				Utils.startActivity(ConstellationActivity.this, intent, false, false);

			}
		});
	}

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

}
