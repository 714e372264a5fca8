/*
 * Shows the user's real-name verification state and, when a new attempt is allowed, collects a
 * name and ID number and passes them to VerifyUploadPhotoActivity. onCreate fetches the current
 * state from the server before building the screen, and finishes at once if the reply is empty or
 * is not parseable JSON. The status read from that reply decides whether the verify button gets a
 * listener, and reflashText draws the matching state. When the upload screen returns a nonzero
 * ResultStatus, onActivityResult redraws the screen with the values entered here and detaches the
 * verify button.
 */
package com.peltezo.app.mine.verify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class NameVerifyActivity extends Activity
{
	/**
	 * Server status code. It stays 0 unless the reply says otherwise, and it selects both the
	 * button wiring and the reflashText branch.
	 */
	private int mVerfyStatus = 0;
	private TextView mStatusText;
	private TextView mContentText;
	
	private EditText mNameText;
	private EditText mIDNumText;
	
	private String mName;	//认证的真实姓名
	private String mIDNum;	//认证的身份证号
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name_verify);
		
		final String verfyInfo = HttpRun.getNameVerifyInfo(Preferences.getInstance().getUserID(), 
															Preferences.getInstance().getSession());
		if(verfyInfo==null || verfyInfo.equals(""))
		{
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();			
			finish();
			return;
		}
		try
		{
			JSONObject verfyObj = new JSONObject(verfyInfo);
			mVerfyStatus = verfyObj.getInt("status");
			// Name and number are read only for a nonzero status. For status 0 they stay null, and
			// reflashText case 0 never writes them into the fields.
			if(mVerfyStatus!=0)
			{
				mName = verfyObj.getString("true_name");
				mIDNum = verfyObj.getString("card_num");
			}
		} 
		catch (JSONException e)
		{
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();			
			finish();
			return;
		}

		mNameText = (EditText)findViewById(R.id.name_verify_true_name_text);
		mIDNumText = (EditText)findViewById(R.id.name_verify_id_card_text);
		mStatusText = (TextView)findViewById(R.id.name_verify_status_text);
		mContentText = (TextView)findViewById(R.id.name_verify_content_text);
			
		ImageButton returnBtn = (ImageButton)findViewById(R.id.name_verify_back_btn);
		returnBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NameVerifyActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
		
		// For statuses 1 and 3 no listener is attached, so tapping the verify button does nothing.
		if(mVerfyStatus==0 || mVerfyStatus==2)	//未认证或审核未通过,可以继续填写
		{
			findViewById(R.id.name_verify_verify_btn).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The typed values overwrite the server values, so onActivityResult later
					// shows what was submitted rather than what was fetched.
					mName = mNameText.getText().toString();
					mIDNum = mIDNumText.getText().toString();
					
					if(mName==null || mName.equals(""))
					{
						Toast.makeText(NameVerifyActivity.this, "真实姓名不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(mIDNum==null || mIDNum.equals(""))
					{
						Toast.makeText(NameVerifyActivity.this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					Intent intent = new Intent();
					intent.putExtra("ParamTrueName", mName);
					intent.putExtra("ParamIDNum", mIDNum);
					intent.setClass(NameVerifyActivity.this, VerifyUploadPhotoActivity.class);
					// onActivityResult does not check the request code; it only checks resultCode
					// and whether data is present.
					startActivityForResult(intent, 0);
				}
			});
		}
		reflashText(mVerfyStatus, mName, mIDNum);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode==RESULT_OK && data!=null)
    	{
    		// A nonzero ResultStatus becomes the new status given to reflashText; for example, 1
    		// fills both fields and makes them read-only.
    		final int status = data.getExtras().getInt("ResultStatus");
    		if(status!=0)		//上传成功
    		{
    			reflashText(status, mName, mIDNum);
    			// Clearing the listener stops a second submission after a successful upload.
    			findViewById(R.id.name_verify_verify_btn).setOnClickListener(null);
    		}
    	}
    }
	
	public void reflashText(int status, String name, String cardNum)
	{
		// A status outside 0 to 3 matches no case and leaves the screen unchanged.
		switch(status)
		{
		case 0:			//未认证
			mStatusText.setText("您尚未实名认证");
			mContentText.setVisibility(View.VISIBLE);	
			break;
		case 1:			//审核中
			mStatusText.setText("审核中");
    		mContentText.setVisibility(View.INVISIBLE);
    		mNameText.setText(name);
    		// Clearing both focus flags stops the user from editing the values shown.
    		mNameText.setFocusable(false);
    		mNameText.setFocusableInTouchMode(false);
    		mIDNumText.setText(cardNum);
    		mIDNumText.setFocusable(false);
    		mIDNumText.setFocusableInTouchMode(false);
			break;
		case 2:			//审核不通过
			mStatusText.setText("审核未通过");
			mContentText.setVisibility(View.VISIBLE);		
			mNameText.setText(name);
			mIDNumText.setText(cardNum);
			break;
		case 3:			//已通过
			mStatusText.setText("您已通过实名认证");
    		mContentText.setVisibility(View.INVISIBLE);		
    		mNameText.setText(name);
    		mNameText.setFocusable(false);
    		mNameText.setFocusableInTouchMode(false);
    		mIDNumText.setText(cardNum);
    		mIDNumText.setFocusable(false);
    		mIDNumText.setFocusableInTouchMode(false);
			break;
		}
		
	}
	
	
}
