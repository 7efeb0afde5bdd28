/*
 * Base for frame layouts that inflate their own layout resource into themselves when constructed
 * and then run subclass setup.
 */
package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseLayout extends FrameLayout implements View.OnClickListener {

	public BaseLayout(Context context) {
		super(context);
		init();
	}

	public BaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs before init, so subclasses read attributes before the layout is inflated and before
		// initLayout runs.
		initAttributeSet(attrs);
		init();
	}

	public abstract void initAttributeSet(AttributeSet attrs);
	
	private void init(){
		View.inflate(getContext(), getLayoutResID(), this);
		initLayout();
	}

	public abstract int getLayoutResID();

	/**
	 * 初始化布局和数据
	 */
	public abstract void initLayout();
}
