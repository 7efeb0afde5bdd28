/*
 * Gives fragments the hosting activity, the application and the tabView and loadView children of
 * their own layout, all looked up in onActivityCreated, so subclasses must call super there before
 * using them.
 */
package com.rentaren.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.R;
import com.rentaren.view.LoadView;
import com.rentaren.view.TabView;

public class BaseFragment extends Fragment
{
	FragmentActivity mActivity;
	public BeaconApplication mApplication;
	public TabView mTabView;
	public LoadView mLoadView;
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		mTabView = (TabView) getView().findViewById(R.id.tabView);
		mLoadView = (LoadView) getView().findViewById(R.id.loadView);
		mApplication = (BeaconApplication)getActivity().getApplication();
	}
	
}
