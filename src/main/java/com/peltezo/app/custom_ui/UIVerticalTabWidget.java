/*
 * A TabWidget that lays its tabs out in a column and gives each added tab wrap_content width and
 * height.
 */
package com.peltezo.app.custom_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabWidget;

/**
 * 设置TabWidget为纵向排列
 */
public class UIVerticalTabWidget extends TabWidget {

	public UIVerticalTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	@Override
	public void addView(View child) {  
		// The params are set before super.addView so that each tab keeps this size.
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);  
	    child.setLayoutParams(lp);  
	    super.addView(child);  
	}  
}
