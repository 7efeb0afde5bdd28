/*
 * Callbacks for a ribbon menu: an item click by id, and a request to hide the view.
 */
package com.rentaren.listener;

public interface iRibbonMenuCallback
{ 
  public void RibbonMenuItemClick(int itemId);
  
  public void hideView();
}
