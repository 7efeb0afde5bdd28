/*
 * Callback for the reset-load button; FragmentValuePack implements it to rerun its request.
 */
package com.rentaren.listener;

public interface BtnResetLoadOnClickListener
{
	public void onResetLoadClick();
}
