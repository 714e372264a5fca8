/*
 * Confirms a correct guess by showing the final price and returns that price to the caller. The
 * price arrives as an extra or, after recreation, from saved state. Both the OK button and the
 * Back key go through returnToParent, which sets a RESULT_OK intent under the same key before
 * finishing.
 */
package com.peltezo.app.item;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.R;

public class GuessSuccessActivity extends InstrumentedActivity
{
	public static final String PARAM_BUY_PRICE = "ParamBuyPrice";
	
	/**
	 * Request code the caller uses for this screen; GuessPriceActivity compares against it in
	 * onActivityResult.
	 */
	public static final int RESPONCE_GUESS_SUCCESS = 45;
	
	/**
	 * -1 marks a missing price extra and is shown and returned unchanged.
	 */
	private int mPrice = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guess_success);
		
		mPrice = savedInstanceState == null ? getIntent().getIntExtra(PARAM_BUY_PRICE, -1) : savedInstanceState.getInt(PARAM_BUY_PRICE);

		TextView t = (TextView)findViewById(R.id.guess_success_content_text);
		t.setText(String.format("您的出价成功开启了这件宝贝,并以%d线团价格拍下了这件宝贝", mPrice));

		Button okBtn = (Button)findViewById(R.id.guess_success_btn);
		okBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnToParent();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// Back is consumed so the caller still gets the price rather than a cancelled result.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			returnToParent();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void returnToParent()
	{
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt(PARAM_BUY_PRICE, mPrice);
		
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}
	
	 @Override 
	 public void onSaveInstanceState(Bundle savedInstanceState) 
	 {
	 	super.onSaveInstanceState(savedInstanceState);
	 	
	 	savedInstanceState.putInt(PARAM_BUY_PRICE, mPrice);
	 }
}
