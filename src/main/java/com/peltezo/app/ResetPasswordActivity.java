/*
 * Resets a password from a phone number, an SMS check code and a new password, using the same
 * get-code countdown as the phone registration screen. Both server calls run in AsyncTasks, whose
 * onPostExecute shows the result on the main thread. A successful code request detaches the
 * get-code listener and posts DISABLE to mHandler, whose TICK messages count mDeadCount down once
 * a second and post ENABLE at zero to restore the control. A 200 reset shows a toast and finishes.
 * mNeedStop makes the handler purge its messages instead of updating views.
 */
package com.peltezo.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peltezo.app.Network.HttpRun;

public class ResetPasswordActivity extends Activity {

	/**
	 * Codes understood by mHandler; the countdown runs only through these three messages.
	 */
	private static final int MSG_ENABLE_GET_CHECK = 1;
	private static final int MSG_DISABLE_GET_CHECK = 2;
	private static final int MSG_TICK = 3;
	/**
	 * Seconds left in the countdown, reset to 60 when ENABLE restores the control.
	 */
	private int mDeadCount = 60;
	private OnSendCheckBtnClicked mListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		
		findViewById(R.id.reset_password_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the countdown before finishing so queued ticks do not touch views of a
				// closed screen.
				mNeedStop = true;
				finish();
			}
		});
		mListener = new OnSendCheckBtnClicked();
		// The view ids here carry the phone_register prefix but are looked up in
		// activity_reset_password.
		findViewById(R.id.phone_register_get_check_layout).setOnClickListener(mListener);
		
		findViewById(R.id.reset_password_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = ((EditText)findViewById(R.id.phone_register_phone_text)).getText().toString();
				String password = ((EditText)findViewById(R.id.phone_register_password_text)).getText().toString();
				String checkCode = ((EditText)findViewById(R.id.phone_register_check_text)).getText().toString();
		    	// Only the first empty field is reported; the reset is sent only when all three
		    	// are filled.
		    	if(phoneNum == null || phoneNum.equals("")) {
					Helper.CreateDialogWithOk(ResetPasswordActivity.this, "信息不完整","请输入手机号");
		    	}
		    	else if(password == null || password.equals("")) {
					Helper.CreateDialogWithOk(ResetPasswordActivity.this, "信息不完整","请输入密码");
		    	}
		    	else if(checkCode == null || checkCode.equals("")) {
					Helper.CreateDialogWithOk(ResetPasswordActivity.this, "信息不完整","请输入验证码");
		    	}
		    	else 
		    	{
		    		// The reset is sent off the main thread; a null result means no connection.
		    		final String phone = phoneNum.replace("-", "").replace(" ", "");
		    		// phone is final so the anonymous task can capture it; dashes and spaces are
		    		// stripped, e.g. "138 0000-0000" is sent as "13800000000".
		    		new AsyncTask<String, Object, Pair<Integer, Boolean>>() {
		    			@Override
		    			protected Pair<Integer, Boolean> doInBackground(String... strings) {
		    				try {
		    					// The MD5 hash is computed on the background thread, and only the
		    					// hash is sent with the stripped number and the code.
		    					return HttpRun.resetPassword(phone ,checkCode, Helper.stringToMD5(password));
		    				} catch (HttpRun.NetConnectError e) {
		    					return null;
		    				}
		    			}

		    			@Override
		    			protected void onPostExecute(Pair<Integer, Boolean> result) {
		    				// Runs on the main thread, so dialogs, the toast and finish() are
		    				// called directly here.
		    				if(result == null)
		    					Helper.CreateDialogWithOk(ResetPasswordActivity.this, "网络异常","无法连接服务器,请稍后重试");
		    				else if(result.first != 200)
		    				{
		    					// 403 means the code has expired, 410 means the number is not
		    					// registered, and any other non-200 status means a wrong or
		    					// expired code.
		    					if(result.first == 403)
		    						Helper.CreateDialogWithOk(ResetPasswordActivity.this, "验证失败", "验证码已失效,请重新获取");
		    					else if(result.first == 410)
		    						Helper.CreateDialogWithOk(ResetPasswordActivity.this, "验证失败", "还未用该手机号注册");
		    					else
		    						Helper.CreateDialogWithOk(ResetPasswordActivity.this, "验证失败", "验证码错误或已经失效");
		    				}
		    				else
		    				{
		    					// Ends the countdown chain before the screen closes.
		    					mNeedStop = true;
		    					Toast.makeText(ResetPasswordActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
		    					finish();
		    				}
		    			}
		    		}.execute();
		    	}
			}
		});
	}

	/**
	 * Read by mHandler on every message; nothing here sets it back to false after a stop.
	 */
	volatile boolean mNeedStop = false;
	public Handler mHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			// Once stopped, every message purges all three kinds, so the self-posting TICK chain
			// ends.
			if(mNeedStop)
    		{
        		mHandler.removeMessages(MSG_ENABLE_GET_CHECK);
        		mHandler.removeMessages(MSG_TICK);
        		mHandler.removeMessages(MSG_DISABLE_GET_CHECK);
    		}
    		else
    		{
    			switch(msg.what){
			    	case MSG_ENABLE_GET_CHECK:
						mDeadCount = 60;
						findViewById(R.id.phone_register_get_check_layout).setBackgroundResource(R.drawable.button_tabbar_lined);
						TextView t = ((TextView)findViewById(R.id.phone_register_get_check_text));
						t.setTextColor(getResources().getColor(R.color.content_red));
						t.setText("获取验证码");
						findViewById(R.id.phone_register_get_check_layout).setOnClickListener(mListener);
			    		break;
			    	case MSG_DISABLE_GET_CHECK:
						findViewById(R.id.phone_register_get_check_layout).setBackgroundResource(R.drawable.button_lined_diasble);
						t = ((TextView)findViewById(R.id.phone_register_get_check_text));
						t.setTextColor(getResources().getColor(R.color.publish_title_gray));
			    		// Posts the first tick at once, so the label shows 59 without a one-second
			    		// gap.
			    		sendEmptyMessage(MSG_TICK);
			    		break;
			    	case MSG_TICK:
			    		// Trace: from 60 the ticks show 59 down to 1 a second apart, and the tick
			    		// reaching 0 posts ENABLE instead of a label update.
			    		mDeadCount --;
			    		if(mDeadCount == 0)
			    			sendEmptyMessage(MSG_ENABLE_GET_CHECK);
			    		else
			    		{
							((TextView)findViewById(R.id.phone_register_get_check_text)).setText("再次发送(" + mDeadCount + ")");
			    			// Each tick schedules the next; dropping this call would freeze the
			    			// countdown.
			    			sendEmptyMessageDelayed(MSG_TICK, 1000);
			    		}
			    		break;
			    	default:
			    		break;
			    }
    		}
    	}
    };
    
	private class OnSendCheckBtnClicked implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			String phoneNum = ((EditText)findViewById(R.id.phone_register_phone_text)).getText().toString();
	    	if(phoneNum == null || phoneNum.equals("")) {
				Helper.CreateDialogWithOk(ResetPasswordActivity.this, "信息不完整","请输入手机号");
	    	}
	    	else
	    	{
	    		// The code is asked for off the main thread; a null result means no connection.
	    		new AsyncTask<String, Object, Boolean>() {
	    			@Override
	    			protected Boolean doInBackground(String... strings) {
	    				try {
	    					// Uses the number as typed, without the dash and space stripping done
	    					// for the reset.
	    					return HttpRun.getVerfyCodeByPhone(phoneNum);
	    				} catch (HttpRun.NetConnectError e) {
	    					return null;
	    				}
	    			}

	    			@Override
	    			protected void onPostExecute(Boolean isSuccess) {
	    				if(isSuccess == null)
	    					Helper.CreateDialogWithOk(ResetPasswordActivity.this, "网络异常","无法连接服务器,请稍后重试");
	    				else if(!isSuccess)
	    					Helper.CreateDialogWithOk(ResetPasswordActivity.this, "发送失败","发送验证码失败,请稍后再试");
	    				else
	    				{
	    					// Detached only after the server accepts, so failed sends leave the
	    					// control clickable and taps during the countdown do nothing.
	    					findViewById(R.id.phone_register_get_check_layout).setOnClickListener(null);
	    					mHandler.sendEmptyMessage(MSG_DISABLE_GET_CHECK);
	    				}
	    			}
	    		}.execute();
	    	}
		}
	}
}
