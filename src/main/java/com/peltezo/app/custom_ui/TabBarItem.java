/*
 * A vertical tab item that stacks an icon above a label and switches its background, icon and text
 * color between two sets read from XML attributes. The constructor loads both sets once, adds the
 * two child views, then applies the initial state through setItemSelect. Later callers use
 * setItemSelect to toggle the state, and isItemSelect reports the last state set.
 */
package com.peltezo.app.custom_ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltezo.app.R;

public class TabBarItem extends LinearLayout{

	private Drawable mNormalBgImage = null;
	private Drawable mSelectBgImage = null;
	private Drawable mNormalIconImage = null;
	private Drawable mSelectIconImage = null;
	private ImageView mIconView;
	private TextView mTextView;
	private Integer mNormalTextColor = null;
	private Integer mSelectTextColor = null;
	private boolean mIsSelect = false;
	
	public TabBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Every attribute is read before the recycle call below, after which the TypedArray must
		// not be used.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabBarItem);  
		mIsSelect = a.getBoolean(R.styleable.TabBarItem_is_select, false);
		
		int drawableId = a.getResourceId(R.styleable.TabBarItem_normal_bg_src, 0);
		mNormalBgImage = getResources().getDrawable(drawableId);
		drawableId = a.getResourceId(R.styleable.TabBarItem_select_bg_src, 0);
		mSelectBgImage = getResources().getDrawable(drawableId);
		
		drawableId = a.getResourceId(R.styleable.TabBarItem_normal_icon_src, 0);
		mNormalIconImage = getResources().getDrawable(drawableId);
		drawableId = a.getResourceId(R.styleable.TabBarItem_select_icon_src, 0);
		mSelectIconImage = getResources().getDrawable(drawableId);
		mIconView = new ImageView(context);
		
		mNormalTextColor = a.getColor(R.styleable.TabBarItem_text_normal_color, Color.BLACK);
		mSelectTextColor = a.getColor(R.styleable.TabBarItem_text_select_color, Color.BLACK);
		
		CharSequence text = a.getText(R.styleable.TabBarItem_text);
		// getDimension returns pixels, so the size is applied in px below to avoid scaling it
		// twice. For example, 10dp on a 2.0-density screen arrives as 20 and is set as 20px; an
		// absent attribute also gives 20px.
		float textSize = a.getDimension(R.styleable.TabBarItem_text_size, 20);
		mTextView = new TextView(context);
		mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mTextView.setText(text);
	    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		addView(mIconView);
		addView(mTextView);
		a.recycle(); 
		
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		// This must run after both children are created, since it updates the icon view and the
		// text view.
		setItemSelect(mIsSelect);
	}
	
	//修改选中状态
	public void setItemSelect(boolean isSelect){
		mIsSelect = isSelect;
		setBackgroundDrawable(isSelect ? mSelectBgImage : mNormalBgImage);
		mIconView.setImageDrawable(isSelect ? mSelectIconImage : mNormalIconImage);
		mTextView.setTextColor(isSelect ? mSelectTextColor : mNormalTextColor);
	}
	
	public boolean isItemSelect(){
		return mIsSelect;
	}
}
