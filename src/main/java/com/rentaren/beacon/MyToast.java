/*
 * Static toast helpers: plain long toasts use the app-wide BeaconApplication.mContext, so they can
 * be called without an activity, while showToast inflates a custom layout with the caller's
 * context. The showEditTextNull overloads combine an empty-field check with a toast.
 */
package com.rentaren.beacon;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
	
	public static void showText(String text)
	{
		Toast.makeText(BeaconApplication.mContext, text, Toast.LENGTH_LONG).show();
	}
	public static void showText(int sourceId)
	{
		String text = BeaconApplication.mContext.getString(sourceId);
		Toast.makeText(BeaconApplication.mContext, text, Toast.LENGTH_LONG).show();
	}
	/**
	 * Returns true after toasting when the field is null or holds no characters, so callers can
	 * stop on true; whitespace-only text counts as filled.
	 */
	public static boolean showEditTextNull(EditText editText,String text){
		if(editText == null || editText.getText().toString().equals("")){
			showText(text);
			return true;
		}
		else{
			return false;
		}
	}
	public static boolean showEditTextNull(EditText editText,int sourceId){
		if(editText == null || editText.getText().toString().equals("")){
			// Resolves the resource id before showing, just like showText(int).
			String text = BeaconApplication.mContext.getString(sourceId);
			showText(text);
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * The custom toast layout with the text, as showToast.
	 */
	public static void showCustomToast(Context context, String text){
		showToast(context, text);
	}
	/**
	 * Puts str into textView1 of widget_toast_view and shows it briefly, centered with zero
	 * offset.
	 */
	public static void showToast(Context context,String str){
		//因为我是使用自定义Toast所以会有自定义布局
		View layout = LayoutInflater.from(context).inflate(R.layout.widget_toast_view,null);
		TextView textView = (TextView) layout.findViewById(R.id.textView1);
		textView.setText(str);
		//设置Toast上下文环境
		Toast toast = new Toast(context);
		//设置显示多长时间 Toast.LENGTH_LONG 长 Toast.LENGTH_SHORT 短
		toast.setDuration(Toast.LENGTH_SHORT);
		//居中显示，x、y轴偏移为0
		toast.setGravity(Gravity.CENTER, 0, 0);
		//将View放置到Toast上
		toast.setView(layout);
		//显示Toast
		toast.show();	
		}

}
