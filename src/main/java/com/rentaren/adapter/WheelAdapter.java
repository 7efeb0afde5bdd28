/*
 * Declares an indexed source of string items along with its item count and a maximum length.
 */
package com.rentaren.adapter;

public interface WheelAdapter {
	
	public int getItemsCount();
	
	public String getItem(int index);

	public int getMaximumLength();
}
