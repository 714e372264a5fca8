/*
 * Lets a user guess an item's price a limited number of times and reports the outcome to the
 * activity that started it. The remaining count, earlier wrong prices as a JSON array string, and
 * the order id come from the intent or saved state, and onCreate rebuilds the screen from them.
 * One button alternates between submitting a guess and re-arming the input. Each submit calls
 * HttpRun.guessPrice from the click handler. The HTTP code plus a JSON status then decide whether
 * to mark a miss, open GuessSuccessActivity, or finish with a RESULT_GUESS_STATUS code in a
 * RESULT_OK intent.
 */
package com.peltezo.app.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuessPriceActivity extends InstrumentedActivity
{
	public static final String PARAM_GUESS_LEFT 	= "ParamGuessLeft";
	public static final String PARAM_GUESS_PRICES   = "ParamGuessPrices";
	public static final String PARAM_ORDER_GUID		= "ParamOrderGuid";

	public static final int GUESS_PRICE_END			= 12;
	
	/**
	 * Key of the int outcome code in the result intent: 0 for the back button, 1 when someone else
	 * bought the item, 2 for a correct guess, 3 when no guesses remain, and -1 when the item
	 * expired.
	 */
	public static final String RESULT_GUESS_STATUS 	= "ResultGuessStatus";
	/**
	 * Final price, sent only alongside status 1 and 2.
	 */
	public static final String RESULT_PRICE 	    = "ResultPrice";
	
	private TextView mLastCountTextView;
	private TextView mFristErrorText;
	private TextView mSecondErrorText;
	
	private EditText mInputEditText;
	private TextView mBtnTextView;
	private RelativeLayout mBtnLayout;
	
	private View mGuessHitLayout;
	private View mWrongHitView;
	
	private View mWrongLayout;
	private View mFristWrongLayout;
	private View mSecondWrongLayout;
	
	private View mShowCountLayout;
	private View mShowCountEndLayout;
	
	/**
	 * True while the button submits a guess, false while it offers another try after a miss; each
	 * miss flips it to false and each re-arm flips it back.
	 */
	private boolean mBtnStatus;
	
	/**
	 * Guesses left, decremented by showGuessError, whose values 2, 1 and 0 pick which wrong-price
	 * row is filled.
	 */
	private int mLastCount = 3;
	
	/**
	 * JSON array of earlier wrong guesses, of which only the first two entries are displayed.
	 */
	private String mPriceJsonArray;
	private String mOrderGuid;
	
	/**
	 * Paint flags of the input before any strike-through, restored when the input is re-armed.
	 */
	private int	   mEditFlags;
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putInt(PARAM_GUESS_LEFT, mLastCount);
		savedInstanceState.putString(PARAM_GUESS_PRICES, mPriceJsonArray);
		savedInstanceState.putString(PARAM_ORDER_GUID, mOrderGuid);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guess_price);
		
		// A missing extra gives 0, which also makes mBtnStatus false, so neither button branch
		// runs and clicks do nothing.
		mLastCount 		= savedInstanceState == null ? getIntent().getIntExtra(PARAM_GUESS_LEFT, 0) : savedInstanceState.getInt(PARAM_GUESS_LEFT);
		mPriceJsonArray = savedInstanceState == null ? getIntent().getStringExtra(PARAM_GUESS_PRICES) : savedInstanceState.getString(PARAM_GUESS_PRICES);
		mOrderGuid 	    = savedInstanceState == null ? getIntent().getStringExtra(PARAM_ORDER_GUID) : savedInstanceState.getString(PARAM_ORDER_GUID);

		mBtnStatus = (mLastCount != 0 );
		
		ImageButton returnBtn = (ImageButton)findViewById(R.id.guess_price_back_btn);
		returnBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				Bundle b = new Bundle();
				// Leaving by the back button reports status 0.
				b.putInt(RESULT_GUESS_STATUS, 0);
				
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		mShowCountLayout 		= findViewById(R.id.guess_price_time_layout);
		mShowCountEndLayout	    = findViewById(R.id.guess_price_time_end_layout);
		mGuessHitLayout 		= findViewById(R.id.guess_price_hit_layout);
		mWrongHitView			= findViewById(R.id.guess_price_low_hit_text);
		mWrongLayout			= findViewById(R.id.guess_price_guess_layout);

		mFristWrongLayout 	    = findViewById(R.id.guess_price_first_error_layout);
		mFristErrorText 	    = (TextView)findViewById(R.id.guess_price_first_error_text);
		// Earlier wrong prices are drawn struck through.
		mFristErrorText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		mSecondWrongLayout 	    = findViewById(R.id.guess_price_second_error_layout);
		mSecondErrorText 	    = (TextView)findViewById(R.id.guess_price_second_error_text);
		mSecondErrorText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		mLastCountTextView      = (TextView)findViewById(R.id.guess_price_last_text);
	
		mInputEditText		    = (EditText)findViewById(R.id.guess_price_input_text);
		mEditFlags			    = mInputEditText.getPaint().getFlags();
		mBtnTextView		    = (TextView)findViewById(R.id.guess_price_btn_text);
		mBtnLayout			    = (RelativeLayout)findViewById(R.id.guess_price_btn_layout);
		mBtnLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mBtnStatus)//提交
				{
					String input = mInputEditText.getText().toString();
					// An empty field is ignored without sending a request.
					if ( "".equals(input) )	
					{
						return; 
					}
				
					int price = Integer.parseInt(input);
					Pair<Integer, String> resultPair = HttpRun.guessPrice(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), mOrderGuid, price);
					// A null pair or code 500 is treated as a network failure and only shows a
					// toast; the guess count and button mode stay unchanged.
					if (resultPair == null || resultPair.first == 500)//没网
					{
						Toast.makeText(GuessPriceActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					}
					else if (resultPair.first == HttpURLConnection.HTTP_OK)//进来了
					{
						int status = 0;
						int buyPrice = 0;
		
						// If the body is not valid JSON, status and buyPrice stay 0 and the reply
						// is handled as a miss.
						try
						{
							JSONObject resultObj = new JSONObject(resultPair.second);
							status     = resultObj.getInt("status");
							buyPrice   = resultObj.getInt("price");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						if (status == 0)//猜不中
						{
							showGuessError(price);
							// Switches to re-arm mode, so the next click clears the input instead
							// of submitting.
							mBtnStatus = !mBtnStatus;
						}
						else if (status == 1)//被人买走了
						{
							Toast.makeText(GuessPriceActivity.this, "商品价格已被别人猜中", Toast.LENGTH_SHORT).show();
							
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putInt(RESULT_GUESS_STATUS, 1);
							b.putInt(RESULT_PRICE, buyPrice);
							
							i.putExtras(b);
							setResult(RESULT_OK, i);
							
							finish();
						}
						else if (status == 2)
						{
							// A correct guess goes through GuessSuccessActivity; this screen
							// finishes only when that one returns, in onActivityResult.
							showGuessSucess(buyPrice);
						}
						else if (status == 3)
						{
							Toast.makeText(GuessPriceActivity.this, "您的竞猜次数已用完,本次竞猜无效", Toast.LENGTH_SHORT).show();
							
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putInt(RESULT_GUESS_STATUS, 3);

							i.putExtras(b);
							setResult(RESULT_OK, i);
							finish();
						}
					}
					else if (resultPair.first == HttpURLConnection.HTTP_NOT_FOUND)
					{
						// On the first 404 a guide overlay is shown, and its OK button hides it
						// and clears the preference flag, so later 404s only show a toast.
						if (Preferences.getInstance().getFristGuessNoCoin() == true)
						{
							final View learnView = findViewById(R.id.newer_learn_layout_main);
							learnView.setVisibility(View.VISIBLE);
							// A no-op listener makes the overlay clickable, so taps do not reach
							// the views beneath it.
							learnView.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									//NOT DO
								}
							});
							
							final View learnLayout_2 = findViewById(R.id.newer_learn_layout_2);
							learnLayout_2.setVisibility(View.VISIBLE);
							
							learnLayout_2.findViewById(R.id.newer_learn_layout_2_ok_btn).setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									learnView.setVisibility(View.GONE);
									learnLayout_2.setVisibility(View.GONE);
									
									Preferences.getInstance().setFristGuessNoCoin(false);
								}
							});
						}
						else
						{
							Toast.makeText(GuessPriceActivity.this, "线团不足", Toast.LENGTH_SHORT).show();
						}
					}
					else if (resultPair.first == HttpURLConnection.HTTP_GONE)
					{
						// A 410 reply reports status -1 and closes the screen.
						Toast.makeText(GuessPriceActivity.this, "商品已过期", Toast.LENGTH_SHORT).show();
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt(RESULT_GUESS_STATUS, -1);
						
						i.putExtras(b);
						setResult(RESULT_OK, i);
						finish();
					}
				}
				else if (mLastCount != 0)//再次竞猜
				{
					mBtnLayout.setBackgroundResource(R.drawable.button_tabbar_pink);
					mBtnTextView.setText("提交");
					mInputEditText.getText().clear();
					mInputEditText.setTextColor(GuessPriceActivity.this.getResources().getColor(R.color.content_text_black));
					mWrongHitView.setVisibility(View.INVISIBLE);
					// Restores the saved paint flags, removing the strike-through set on a miss.
					mInputEditText.getPaint().setFlags(mEditFlags);
					mInputEditText.setEnabled(true);
					mInputEditText.setFocusable(true);
					mInputEditText.setFocusableInTouchMode(true);
					mInputEditText.requestFocus();
		            mInputEditText.requestFocusFromTouch();
		            
		            // Focus is requested first so that the soft keyboard opens on the input.
		            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.showSoftInput(mInputEditText, 0);
					
					mBtnStatus = !mBtnStatus;
				}	
			}
		});
		
		try
		{
			JSONArray priceArray = new JSONArray(mPriceJsonArray);
			
			// Earlier misses mean the hit hint is hidden and the wrong-guess panel is shown,
			// matching the panel state showGuessError sets.
			if (priceArray.length() != 0)
			{
				if (mGuessHitLayout.getVisibility() == View.VISIBLE)
				{
					mGuessHitLayout.setVisibility(View.INVISIBLE);
				}
				
				if (mWrongLayout.getVisibility() == View.INVISIBLE)
				{
					mWrongLayout.setVisibility(View.VISIBLE);
				}
			}
			
			mLastCountTextView.setText(String.valueOf(mLastCount));

			// Index 0 fills the first row and index 1 the second, and further entries are ignored;
			// e.g. [120] with 2 left fills the first row, and the next miss drops the count to 1
			// and fills the second.
			for ( int i = 0 ; i < priceArray.length() ; i++	)
			{
				if (i == 0)
				{
					mFristErrorText.setText(String.valueOf(priceArray.getInt(i)));
					mFristWrongLayout.setVisibility(View.VISIBLE);
				}
				else if (1 == i)
				{
					mSecondErrorText.setText(String.valueOf(priceArray.getInt(i)));
					mSecondWrongLayout.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (JSONException e)
		{
			// A malformed array string lands here before the count text is set, so that text keeps
			// its layout value.
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a miss. It uses one guess, greys and strikes through the input, hides the keyboard
	 * and records the guess in the next free row. At zero it instead swaps the counter for the end
	 * layout and ends the screen with status 3 once the user confirms a dialog.
	 */
	private void showGuessError(int guessPrice)
	{
		// Decrement comes first: starting from 3, the first miss gives 2 and fills the first row,
		// the second gives 1 and fills the second row, and the third gives 0 and ends guessing.
		mLastCount--;
		
		mBtnLayout.setBackgroundResource(R.drawable.button_guessprice_unavailable);
		mBtnTextView.setText("再猜一次");
		
		if (mGuessHitLayout.getVisibility() == View.VISIBLE)
		{
			mGuessHitLayout.setVisibility(View.INVISIBLE);
		}
		
		if (mWrongLayout.getVisibility() == View.INVISIBLE)
		{
			mWrongLayout.setVisibility(View.VISIBLE);
		}
		
		mLastCountTextView.setText(String.valueOf(mLastCount));
		mWrongHitView.setVisibility(View.VISIBLE);
		mInputEditText.setTextColor(GuessPriceActivity.this.getResources().getColor(R.color.publish_title_gray));
		mInputEditText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		// The input is disabled so the struck-through price cannot be edited until the button
		// re-arms it.
		mInputEditText.setFocusable(false);
		mInputEditText.setFocusableInTouchMode(false);
		mInputEditText.clearFocus();
		mInputEditText.setEnabled(false);
		
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        im.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
		
		if (2 == mLastCount)//显示第一个错误的价格
		{
			mFristErrorText.setText(String.valueOf(guessPrice));
			mFristWrongLayout.setVisibility(View.VISIBLE);
		}
		else if (1 == mLastCount)//显示第二个错误的价格
		{
			mSecondErrorText.setText(String.valueOf(guessPrice));
			mSecondWrongLayout.setVisibility(View.VISIBLE);
		}
		else if (0 == mLastCount)//猜完了
		{
			mShowCountLayout.setVisibility(View.INVISIBLE);
			mShowCountEndLayout.setVisibility(View.VISIBLE);
			
			// When the count first runs out, a guide overlay comes first, and its OK button clears
			// the flag before showing the same dialog as the else branch.
			if (Preferences.getInstance().getNeedLearnLoveItem())
			{
				final View learnView = findViewById(R.id.newer_learn_layout_main);
				learnView.setVisibility(View.VISIBLE);
				learnView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//NOT DO
					}
				});
				
				final View learnLayout_1 = findViewById(R.id.newer_learn_layout_1);
				learnLayout_1.setVisibility(View.VISIBLE);
				
				learnLayout_1.findViewById(R.id.newer_learn_layout_1_ok_btn).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						learnView.setVisibility(View.GONE);
						learnLayout_1.setVisibility(View.GONE);
						Preferences.getInstance().setNeedLearnLoveItem(false);
						
						new AlertDialog.Builder(GuessPriceActivity.this).setTitle("温馨提示").setMessage("您没有猜价格的机会啦，可以关注这件宝贝，待开拍时您会收到提醒").setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Intent i = new Intent();
								Bundle b = new Bundle();
								b.putInt(RESULT_GUESS_STATUS, 3);
								
								i.putExtras(b);
								setResult(RESULT_OK, i);
								finish();
							}
						}).show();
					}
				});
			}
			else
			{
				new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("您没有猜价格的机会啦，可以关注这件宝贝，待开拍时您会收到提醒").setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt(RESULT_GUESS_STATUS, 3);
						
						i.putExtras(b);
						setResult(RESULT_OK, i);
						finish();
					}
				}).show();
			}
		}
	}
	/**
	 * Receives the reply from GuessSuccessActivity and passes its price on to the caller with
	 * status 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == GuessSuccessActivity.RESPONCE_GUESS_SUCCESS)
		{
			// GuessSuccessActivity sets a result intent holding the price from both its button and
			// its Back key, and this line relies on that intent.
			Bundle bundle = data.getExtras();
			
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putInt(RESULT_GUESS_STATUS, 2);
			b.putInt(RESULT_PRICE, bundle.getInt(GuessSuccessActivity.PARAM_BUY_PRICE));
			i.putExtras(b);
			setResult(RESULT_OK, i);
			
			finish();
		}
	}
	
	/**
	 * Opens the success screen with the final price under the shared request code, so
	 * onActivityResult can recognise its reply.
	 */
	private void showGuessSucess(int price)
	{
		Intent i = new Intent(this, GuessSuccessActivity.class);
		Bundle b = new Bundle();
		b.putInt(GuessSuccessActivity.PARAM_BUY_PRICE, price);
		i.putExtras(b);
		startActivityForResult(i, GuessSuccessActivity.RESPONCE_GUESS_SUCCESS);
	}
}
