/*
 * List callbacks that FragmentValuePack uses to reload with the first row's send date on refresh
 * and the last row's on load-more.
 */
package com.rentaren.listener;

public interface OnRefreshListener
{
	void onRefresh();

	void onLoadMoring();
}
