/*
 * Callbacks for taps on a tab bar's left button, right button and title.
 */
package com.rentaren.listener;

public interface ITabButtonOnClickListener
{
	public void onLeftTabButtonClick();

	public void onRightTabButtonClick();
	
	public void onTitleClick();
}
