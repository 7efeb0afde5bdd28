/*
 * Shows a grid of feature tiles from FunAdapter and opens a screen for the tapped position: 0
 * clock-in, 1 access control, 2 indoor map, and any other position nothing. onCreateView only
 * looks up the grid, while the title, adapter and click handling are set in onActivityCreated once
 * the activity is available. Pause and resume report the page end and start to the analytics
 * library.
 */
package com.rentaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rentaren.adapter.FunAdapter;
import com.rentaren.beacon.AccessControlActivity;
import com.rentaren.beacon.ClockInActivity;
import com.rentaren.beacon.IndoorMapActivity;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.umeng.analytics.MobclickAgent;

public class FragmentFun extends BaseFragment {

    View view;
    GridView mGridView;
    FunAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.found_fun_view, container, false);
        mGridView = (GridView) view.findViewById(R.id.gridView1);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mTabView.mTvTitle.setText(R.string.text_found);
        mTabView.mImgLeft.setVisibility(View.GONE);
        adapter = new FunAdapter(mActivity);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions are matched by index, so the tile order in FunAdapter must stay in
                // step with these cases.
                switch (position) {
                    case 0:
                        Utils.startActivity(mActivity, ClockInActivity.class, false, false);
                        break;

                    case 1: //门禁
                        Utils.startActivity(mActivity, AccessControlActivity.class, false, false);
                        break;
                    case 2: //地图
                        Utils.startActivity(mActivity, IndoorMapActivity.class, false, false);
                        break;

                    default:
                        break;
                }

            }
        });
    }

    /**
     * Reports the same page name as the coin page, so analytics cannot tell the two pages apart.
     */
    @Override
    public void onPause() {
        super.onPause();
        //页面结束调用
        MobclickAgent.onPageEnd("Discount Page");
    }

    @Override
    public void onResume() {
        super.onResume();
        //在界面显示时调用
        MobclickAgent.onPageStart("Discount Page");
    }
}
