/*
 * Binds a phone number to the logged-in account: the user requests an SMS code, then submits the
 * number, a password and the code. The send-code listener and the OK listener both strip dashes
 * and spaces from the number and call HttpRun from inside the click. After a code is sent,
 * mHandler runs a countdown by posting MSG_TICK to itself once a second, and it re-enables the
 * send button when the count reaches zero. mNeedStop is shared by the click handlers, onDestroy
 * and the handler; once it is set, the next message the handler receives removes all pending
 * messages, so the countdown ends.
 */
package com.peltezo.app.mine.verify;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltezo.app.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpRun.NetConnectError;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

public class PhoneVerifyActivity extends Activity
{
	/**
	 * Seconds left before another code may be requested. MSG_TICK decrements it and
	 * MSG_ENABLE_GET_CHECK resets it to 60.
	 */
	private int mDeadCount = 60;
	
	private final static int MSG_ENABLE_GET_CHECK = 1;
	private final static int MSG_DISABLE_GET_CHECK = 2;
	private final static int MSG_TICK = 3;
	
	volatile boolean mNeedStop = false;		//activity即将退出
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verify);
		
		findViewById(R.id.phone_register_back_btn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mNeedStop = true;
				PhoneVerifyActivity.this.finish();
			}
		});
		
		// The listener is kept in a field so the handler can re-attach the same instance when the
		// countdown ends.
		mSendCheckListener = new OnSendCheckBtnClicked();
		
		findViewById(R.id.phone_register_get_check_layout).setOnClickListener(mSendCheckListener);
		findViewById(R.id.phone_register_ok_btn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String phoneNum = ((EditText)findViewById(R.id.phone_register_phone_text)).getText().toString();
				String password = ((EditText)findViewById(R.id.phone_register_password_text)).getText().toString();
				String checkCode = ((EditText)findViewById(R.id.phone_register_check_text)).getText().toString();
				
				if(phoneNum==null || phoneNum.equals(""))
				{
					Helper.CreateDialogWithOk(PhoneVerifyActivity.this, "信息不完整", "请输入手机号");
					return;
				}
				
				if(password==null || password.equals(""))
				{
					Helper.CreateDialogWithOk(PhoneVerifyActivity.this, "信息不完整", "请输入密码");
					return;
				}
				
				if(checkCode==null || checkCode.equals(""))
				{
					Helper.CreateDialogWithOk(PhoneVerifyActivity.this, "信息不完整", "请输入验证码");
					return;
				}
				
				try
				{
					// Only dashes and spaces are removed; for example, "12-34 5" becomes "12345".
					phoneNum = phoneNum.replace("-", "").replace(" ", "");
					
					Pair<Integer, Boolean> p = HttpRun.verfyPhoneByID(phoneNum, 
															   			password, 
															   			checkCode, 
															   			Preferences.getInstance().getUserID());
					// Only p.first is examined, and any code other than 200 and 410 falls into the
					// last branch.
					if(p.first==200)
					{
						// Setting the flag before finishing makes a pending countdown tick clear
						// the handler queue instead of updating views.
						mNeedStop = true;
						Toast.makeText(PhoneVerifyActivity.this, "手机认证成功!", Toast.LENGTH_SHORT).show();
						// The stripped number is stored as a long, so a leading zero is not kept.
						Preferences.getInstance().setPhoneNum(Long.parseLong(phoneNum));	//将手机号码保存
						PhoneVerifyActivity.this.setResult(RESULT_OK);
						PhoneVerifyActivity.this.finish();
					}
					else if(p.first==410)		//绑定号码冲突
					{
						Helper.CreateDialogWithOk(PhoneVerifyActivity.this, 
													"绑定失败", 
													"每个号码只能绑定一个账号");
					}
					else				//验证码错误或失效
					{
						Helper.CreateDialogWithOk(PhoneVerifyActivity.this, 
													"验证失败", 
													"验证码错误或已经失效");
					}					
				} catch (NetConnectError e)
				{
					Helper.CreateDialogWithOk(PhoneVerifyActivity.this, 
											  "网络异常", 
											  "无法连接服务器,请稍后重试");
				}
			}
		});
	}
	
    private OnSendCheckBtnClicked mSendCheckListener;
    private class OnSendCheckBtnClicked implements OnClickListener
    {
		@Override
		public void onClick(View v)
		{
			String phoneNum = ((EditText)findViewById(R.id.phone_register_phone_text)).getText().toString();
			
			if(phoneNum==null || phoneNum.equals(""))
			{
				Helper.CreateDialogWithOk(PhoneVerifyActivity.this, "信息不完整", "请输入手机号");
				return;
			}
			
			try
			{
				// Stripped as the OK button strips it, so the code goes to the number that is verified.
				phoneNum = phoneNum.replace("-", "").replace(" ", "");
				boolean isSuccess = HttpRun.getVerfyCodeByPhone(phoneNum);
				if(!isSuccess)
				{
					Helper.CreateDialogWithOk(PhoneVerifyActivity.this, 
							"发送失败", 
							"发送验证码失败,请稍后再试");
				}
				else
				{
					// Detaching the listener blocks repeated requests; only MSG_ENABLE_GET_CHECK
					// puts it back.
					findViewById(R.id.phone_register_get_check_layout).setOnClickListener(null);
					// Starts the countdown: the disable message greys out the button and then
					// posts the first tick.
					mHandler.sendEmptyMessage(MSG_DISABLE_GET_CHECK);
				}
			} catch (NetConnectError e)
			{
				Helper.CreateDialogWithOk(PhoneVerifyActivity.this, 
										  "网络异常", 
										  "无法连接服务器,请稍后重试");
			}
		}
    }
    
    /**
     * Leaving by the system back key stops the countdown as the back button does.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mNeedStop = true;
    }
    
    public Handler mHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		// Once stopping, any message that arrives removes all three message kinds, so no
    		// further ticks are posted.
    		if(mNeedStop)
    		{
    			mHandler.removeMessages(MSG_ENABLE_GET_CHECK);
    			mHandler.removeMessages(MSG_TICK);
    			mHandler.removeMessages(MSG_DISABLE_GET_CHECK);
    			return;
    		}
    		
    		switch(msg.what)
    		{
    		case MSG_ENABLE_GET_CHECK:	//重新启用获取验证码的显示
    			// Reset here so the next countdown starts from 60 again.
    			mDeadCount = 60;
    			findViewById(R.id.phone_register_get_check_layout).setBackgroundResource(R.drawable.button_tabbar_lined);
    			TextView t = (TextView)findViewById(R.id.phone_register_get_check_text);
    			t.setTextColor(getResources().getColor(R.color.content_red));
    			t.setText("获取验证码");
    			findViewById(R.id.phone_register_get_check_layout).setOnClickListener(mSendCheckListener);
    			break;
    		case MSG_DISABLE_GET_CHECK:	//禁止获取验证码的显示
    			findViewById(R.id.phone_register_get_check_layout).setBackgroundResource(R.drawable.button_lined_diasble);
    			t = (TextView)findViewById(R.id.phone_register_get_check_text);
    			t.setTextColor(getResources().getColor(R.color.publish_title_gray));
    			// The first tick is sent without delay, so the label shows 59 straight away.
    			sendEmptyMessage(MSG_TICK);
    			break;
    		case MSG_TICK:				//每一秒处理一次,当mDeadCount为0则停止
    			--mDeadCount;
    			// The first tick takes the count to 59 immediately, and the sixtieth tick, about
    			// 59 seconds later, takes it to 0 and re-enables the button.
    			if(mDeadCount==0)
    			{
    				sendEmptyMessage(MSG_ENABLE_GET_CHECK);
    			}
    			else		//没倒数完,显示剩余时间
    			{
    				t = (TextView)findViewById(R.id.phone_register_get_check_text);
    				t.setText("再次发送("+mDeadCount+")");
    				// Each tick schedules the next one 1000 ms later, and the chain ends when the
    				// count reaches 0 or mNeedStop is set.
    				sendEmptyMessageDelayed(MSG_TICK, 1000);
    			}
    			break;
    		}
    	}
    };
}
