package com.rentaren.listener;

/**
 * diffrent of http listener diffrent web status
 * 
 */
public interface CommonListener
{
	/**
	 * cmd is the request command, so one listener can serve several requests.
	 */
	public void onError(String cmd, String message);

	public void onComplete(String cmd, String result);
}
