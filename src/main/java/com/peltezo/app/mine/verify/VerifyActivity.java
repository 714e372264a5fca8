/*
 * Shows which identity and social accounts the user has bound, and starts binding or
 * friend-finding flows from the matching rows. resetVerfi reads each bound value from the
 * Preferences singleton and either shows it with the row's click listener removed, or wires a
 * listener that starts the binding flow. The QQ and Sina flows authorize through the Umeng social
 * service, fetch the profile, bind it with HttpRun.socialBind, store the name and post a handler
 * message so the row is redrawn. The mIsVerfy flag is shared by both flows, so only one
 * authorization can run at a time. The friend-finder rows collect contacts or Sina friends into
 * two parallel lists and hand them to FindFriendActivity.
 */
package com.peltezo.app.mine.verify;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.controller.listener.SocializeListeners.FetchFriendsListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.peltezo.app.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VerifyActivity extends Activity {
	private static final String TAG = VerifyActivity.class.getSimpleName();
	/**
	 * What codes the handler receives; each selects one row to redraw after a successful bind.
	 */
	private static final int MSG_REFLASH_QQ = 1;
	private static final int MSG_REFLASH_SINA = 2;
	/**
	 * Column positions in each cursor row; they must match the order of PHONES_PROJECTION, which
	 * puts the display name first and the number second.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	/**
	 * Guard shared by the QQ and Sina bind flows: set on click, cleared by every end path (error,
	 * cancel, failed authorization or profile fetch, and after the bind result), so a second tap
	 * is ignored while a flow is open.
	 */
	private boolean mIsVerfy = false;

	/** 联系人显示名称和电话号码 **/
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
	
	/**
	 * Created with the activity, so messages are handled on that thread's looper, and the row is
	 * rebuilt there rather than inside the social-service callback.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_REFLASH_QQ:
				resetVerfiQQ();
				break;
			case MSG_REFLASH_SINA:
				resetVerfiSina();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);
		
		ImageButton returnBtn = (ImageButton) findViewById(R.id.verify_back_btn);
		returnBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Builds each row's state once the layout exists; the find-friend rows below are wired
		// independently of binding state.
		resetVerfi();
		
		//手机通讯录好友
		findViewById(R.id.verify_add_phone_layout).setOnClickListener(new OnFindFriendClickListener(1));

		//新浪
		findViewById(R.id.verify_add_sina_layout).setOnClickListener(new OnFindFriendClickListener(2));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);    
		// Both the phone and name screens are started with request code 0, so any RESULT_OK
		// redraws every row regardless of which screen returned.
		if(resultCode == Activity.RESULT_OK){
			resetVerfi();
		}
	}
	
	/**
	 * Each reset method reads its value fresh from Preferences, so calling this again after a
	 * change picks up newly bound accounts.
	 */
	private void resetVerfi(){
		// 手机
		resetVerfiPhone();
		// 身份证
		resetVerfiIDCard();
		// QQ
		resetVerfiQQ();
		// QQ微博
		resetVerfiQQWeibo();
		//新浪
		resetVerfiSina();
	}

	// 手机
	private void resetVerfiPhone() {
		long phone = Preferences.getInstance().getPhoneNum();
		// A stored phone number of 0 is treated as unbound; in that case the row opens
		// PhoneVerifyActivity and its result comes back through onActivityResult.
		if (0L == phone) {
			findViewById(R.id.verify_phone_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(VerifyActivity.this, PhoneVerifyActivity.class);
					VerifyActivity.this.startActivityForResult(i, 0);
				}
			});
		} else {
			// Once bound, the listener is removed so tapping the row no longer starts
			// verification, and the stored number replaces the bind icon.
			findViewById(R.id.verify_phone_layout).setOnClickListener(null);
			findViewById(R.id.verify_bind_phone_img).setVisibility(View.INVISIBLE);
			TextView text = (TextView)findViewById(R.id.verify_bind_phone_text);
			text.setVisibility(View.VISIBLE);
			text.setText(String.valueOf(phone));
		}
	}

	// 身份证
	public void resetVerfiIDCard() {
		boolean isVaild = Preferences.getInstance().getIsVaildIDCard();
		// Unlike the other rows, this listener is set whether or not the card is already verified,
		// so the name screen stays reachable after verification.
		findViewById(R.id.verify_name_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VerifyActivity.this, NameVerifyActivity.class);
				VerifyActivity.this.startActivityForResult(intent, 0);
			}
		});

		// Only the verified case changes the view; an unverified state leaves the layout's default
		// icon visible.
		if(isVaild){
			findViewById(R.id.verify_bind_idcard_img).setVisibility(View.INVISIBLE);
			TextView text = (TextView)findViewById(R.id.verify_bind_idcard_text);
			text.setVisibility(View.VISIBLE);
			text.setText("已认证");
		}
	}
	
	//新浪微博
	public void resetVerfiSina() {
		String sinaName = Preferences.getInstance().getSinaName();
		// A non-null, non-empty stored Sina name means the account is bound; null and "" both fall
		// through to the binding branch.
		if (null != sinaName && !sinaName.equals("")) {
			findViewById(R.id.verify_sina_layout).setOnClickListener(null);
			findViewById(R.id.verify_bind_sina_img).setVisibility(View.INVISIBLE);
			TextView text = (TextView)findViewById(R.id.verify_bind_sina_text);
			text.setVisibility(View.VISIBLE);
			text.setText(sinaName);
		} else {
			findViewById(R.id.verify_sina_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap while any QQ or Sina flow is running does nothing because the shared
					// flag is still set.
					if (!mIsVerfy) {
						mIsVerfy = true;
						final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
						mController.doOauthVerify(VerifyActivity.this, SHARE_MEDIA.SINA,
								new SocializeListeners.UMAuthListener() {
									@Override
									public void onComplete(Bundle value, SHARE_MEDIA platform) {
										// Authorization counts as successful only when the
										// returned bundle carries a non-empty uid; otherwise the
										// flag is cleared and a failure toast is shown.
										if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
											Toast.makeText(VerifyActivity.this, "授权成功.", Toast.LENGTH_SHORT).show();
											mController.getPlatformInfo(VerifyActivity.this, SHARE_MEDIA.SINA,
													new UMDataListener() {
														@Override
														public void onStart() {
														}
	
														@Override
														public void onComplete(int status, Map<String, Object> stringObjectMap) {
															// Only status 200 with a non-null map proceeds to
															// the server bind; any other status clears the flag
															// and asks the user to retry.
															if(status == 200 && null != stringObjectMap) {
																String thirdId = String.valueOf(stringObjectMap.get("uid"));
																String name =	(String) stringObjectMap.get("screen_name");
			
																// socialBind yields null when the request did not
																// complete, 200 on success, and any other code is
																// shown as the account being bound to another user.
																Integer flag = HttpRun.socialBind(Preferences.getInstance().getUserID(), "sina", thirdId, name);
																if(null == flag){
																	Toast.makeText(VerifyActivity.this, "网络异常,请稍后重试",
																			Toast.LENGTH_SHORT).show();
																} else if (flag == 200) {
																	Toast.makeText(VerifyActivity.this,
																			"绑定成功", Toast.LENGTH_SHORT).show();
																	// The name is stored before the refresh message is
																	// sent, because resetVerfiSina reads it back from
																	// Preferences to decide the row's state.
																	Preferences.getInstance().setSinaName(name);
																	mHandler.sendEmptyMessage(MSG_REFLASH_SINA);
																} else {
																	Helper.CreateDialogWithOk(VerifyActivity.this, "绑定失败",
																			"该微博已被其他账号绑定");
																}
																// Cleared after every socialBind outcome, so the row
																// can be tapped again even after a failed bind.
																mIsVerfy = false;
															} else {
																Toast.makeText(VerifyActivity.this,
																		"获取用户信息失败,请稍后重试",
																		Toast.LENGTH_SHORT).show();
																mIsVerfy = false;
															}
														}
													});
										} else {
											Toast.makeText(VerifyActivity.this,
													"授权失败", Toast.LENGTH_SHORT).show();
											mIsVerfy = false;
										}
									}
	
									@Override
									public void onError(SocializeException e,
											SHARE_MEDIA platform) {
										mIsVerfy = false;
									}
	
									@Override
									public void onCancel(SHARE_MEDIA platform) {
										mIsVerfy = false;
									}
	
									@Override
									public void onStart(SHARE_MEDIA platform) {
										// The flow has only begun; its end clears the guard.
										mIsVerfy = true;
									}
								});
					}
				}
			});
		}
	}
	
	

	//QQ
	public void resetVerfiQQ(){
		String qq = Preferences.getInstance().getQQName();
		// Same bound test as the Sina row: a null or empty QQ name means not bound.
		if (null != qq && !qq.equals("")) {
			findViewById(R.id.verify_t_qq_layout).setOnClickListener(null);
			findViewById(R.id.verify_bind_qq_img).setVisibility(View.INVISIBLE);
			TextView text = (TextView)findViewById(R.id.verify_bind_qq_text);
			text.setVisibility(View.VISIBLE);
			text.setText(qq);
		} else {
			findViewById(R.id.verify_t_qq_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mIsVerfy) {
						mIsVerfy = true;
						
						final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
						// The QQ handler is built from the app's id and key resources and
						// registered with the social SDK on each tap, before doOauthVerify asks
						// for QQ authorization.
						final UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(
								VerifyActivity.this,getResources().getString(
							    		R.string.qq_app_id),getResources().getString(
							    		R.string.qq_app_key));
						qqSsoHandler.addToSocialSDK();
						
						mController.doOauthVerify(VerifyActivity.this, SHARE_MEDIA.QQ,
								new SocializeListeners.UMAuthListener() {
									@Override
									public void onComplete(Bundle value, SHARE_MEDIA platform) {
										// A null bundle and an empty openid are both reported as
										// failed authorization and both clear the guard.
										if (null == value) {
											Toast.makeText(VerifyActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
											mIsVerfy = false;
										} else {
											// Captured as final so the profile callback can use
											// it; for QQ the bound id is this openid from
											// authorization, not a value from the profile map as
											// in the Sina flow.
											final String openID = value.getString("openid");
											if (!TextUtils.isEmpty(openID)) {
												Toast.makeText(VerifyActivity.this, "授权成功.", Toast.LENGTH_SHORT).show();
												mController.getPlatformInfo(VerifyActivity.this, SHARE_MEDIA.QQ,
														new UMDataListener() {
															@Override
															public void onStart() {
															}
			
															@Override
															public void onComplete(int status, Map<String, Object> stringObjectMap) {
																if(status == 200 && null != stringObjectMap) {
																	String thirdId = openID;
																	String name =	(String) stringObjectMap.get("screen_name");
				
																	// Same result handling as the Sina bind, with the
																	// platform key "qq" and the stored QQ name updated
																	// only on 200.
																	Integer flag = HttpRun.socialBind(Preferences.getInstance().getUserID(), "qq", thirdId, name);
																	if(null == flag){
																		Toast.makeText(VerifyActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
																	} else if (flag == 200) {
																		Toast.makeText(VerifyActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
																		Preferences.getInstance().setQQName(name);
																		mHandler.sendEmptyMessage(MSG_REFLASH_QQ);
																	} else {
																		Helper.CreateDialogWithOk(VerifyActivity.this, "绑定失败", "该QQ已被其他账号绑定");
																	}
																	mIsVerfy = false;
																} else {
																	Toast.makeText(VerifyActivity.this, "获取用户信息失败,请稍后重试", Toast.LENGTH_SHORT).show();
																	mIsVerfy = false;
																}
															}
														});
											} else {
												Toast.makeText(VerifyActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
												mIsVerfy = false;
											}
										}
									}
	
									@Override
									public void onError(SocializeException e,
											SHARE_MEDIA platform) {
										mIsVerfy = false;
									}
	
									@Override
									public void onCancel(SHARE_MEDIA platform) {
										mIsVerfy = false;
									}
	
									@Override
									public void onStart(SHARE_MEDIA platform) {
										// The flow has only begun; its end clears the guard.
										mIsVerfy = true;
									}
								});
					}
				}
			});
		}
	}
	

	//QQ微博
	public void resetVerfiQQWeibo() {
		String qqWeibo = Preferences.getInstance().getQQWeiboName();
		// A non-empty stored name shows the account as bound; otherwise the row only receives a
		// click listener.
		if (null != qqWeibo && !qqWeibo.equals("")) {
			findViewById(R.id.verify_t_weibo_layout).setOnClickListener(null);
			findViewById(R.id.verify_bind_qq_weibo_img).setVisibility(View.INVISIBLE);
			TextView text = (TextView)findViewById(R.id.verify_bind_qq_weibo_text);
			text.setVisibility(View.VISIBLE);
			text.setText(qqWeibo);
		} else {
			findViewById(R.id.verify_t_weibo_layout).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
		}
	}

	/** 查找好友：手机通讯录、新浪微博、QQ **/
	private class OnFindFriendClickListener implements android.view.View.OnClickListener {
		/**
		 * Selects the friend source: 1 reads phone contacts, 2 fetches Sina friends, 3 checks the
		 * QQ binding.
		 */
		private int mType = 0;

		public OnFindFriendClickListener(int type) {
			mType = type;
		}

		@Override
		public void onClick(View v) {
			switch (mType) {
			case 1:
				// 手机联系人
				ArrayList<String> mPhoneNumList = new ArrayList<String>();// 联系人电话号码
				ArrayList<String> mNameList = new ArrayList<String>();// 联系人的用户名
				// 得到联系人信息
				ContentResolver resolver = VerifyActivity.this.getContentResolver();

				// 得到手机号码
				Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
				// With a null cursor the loop is skipped and FindFriendActivity is still started,
				// with two empty lists.
				if (null != phoneCursor) {
					while (phoneCursor.moveToNext()) {
						// 得到手机号码
						String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
						// 当手机号码为空的或者为空字段 跳过当前循环
						if (null == phoneNumber || phoneNumber.equals("")) {
							// Entries without a number are skipped before the name is read, which
							// keeps the number list and the name list the same length and
							// index-aligned.
							continue;
						}
						// Removes dashes and spaces so numbers compare as plain digits, e.g.
						// "12-34 56" becomes "123456".
						phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
						mPhoneNumList.add(phoneNumber);
						// 得到联系人名称
						String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
						// A null display name becomes "" so every number still has a matching
						// entry in the name list.
						if (null == contactName) {

							contactName = "";

						}
						mNameList.add(contactName);
					}
					// Closed only after the loop finishes; the cursor exists only when the query
					// returned non-null.
					phoneCursor.close();
				}

				Intent intent = new Intent();
				// Type 1 tells FindFriendActivity that the find array holds phone numbers rather
				// than Sina user ids.
				intent.putExtra(FindFriendActivity.PARAM_FIND_TYPE, 1);
				intent.putStringArrayListExtra(FindFriendActivity.PARAM_FIND_FIND_ARRAY, mPhoneNumList);
				intent.putStringArrayListExtra(FindFriendActivity.PARAM_FIND_NAME_ARRAY, mNameList);
				intent.setClass(VerifyActivity.this, FindFriendActivity.class);
				VerifyActivity.this.startActivity(intent);
				break;
			case 2:
				//新浪微博好友
				String sinaName = Preferences.getInstance().getSinaName();
				// Friend lookup requires a bound Sina account; otherwise the user is prompted to
				// bind first and no authorization starts.
				if (null != sinaName && !sinaName.equals("")) {
					
					final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
					mController.doOauthVerify(VerifyActivity.this, SHARE_MEDIA.SINA, new UMAuthListener() {

						@Override
						public void onStart(SHARE_MEDIA platform) {}

						@Override
						public void onComplete(Bundle value, SHARE_MEDIA platform) {
							// Friends are requested in any completed authorization without
							// checking the returned bundle; error and cancel end the flow
							// silently.
							mController.getFriends(VerifyActivity.this, new FetchFriendsListener() {
								@Override
								public void onStart() {}
								

								@Override
								public void onComplete(int status, List<UMFriend> friends) {
									if (status == 200) {
										// A successful call with a null or empty list only shows a
										// toast, so FindFriendActivity is never opened with no
										// friends.
										if (null == friends || friends.size() == 0) {
											Toast.makeText(VerifyActivity.this, "您暂时没有好友", Toast.LENGTH_SHORT).show();
										} else {
											ArrayList<String> mOpenIDList = new  ArrayList<String>();//联系人OPENID
											ArrayList<String> mNameList = new ArrayList<String>();//联系人的用户名
											
											// Each friend adds one id and one name, keeping both
											// lists index-aligned in the order the service
											// returned them.
											for (UMFriend friend : friends) {
												mOpenIDList.add(friend.getUsid());
												mNameList.add(friend.getName());
											}
											
											Intent intent = new Intent();
											// Type 2 marks the find array as Sina user ids,
											// matching the ids collected above.
											intent.putExtra(FindFriendActivity.PARAM_FIND_TYPE, 2);
											intent.putStringArrayListExtra(FindFriendActivity.PARAM_FIND_FIND_ARRAY, mOpenIDList);
											intent.putStringArrayListExtra(FindFriendActivity.PARAM_FIND_NAME_ARRAY, mNameList);
											intent.setClass(VerifyActivity.this, FindFriendActivity.class);
											VerifyActivity.this.startActivity(intent);
										}
									} else {
										Toast.makeText(VerifyActivity.this, "获取好友失败", Toast.LENGTH_SHORT).show();
									}
								}
							}, SHARE_MEDIA.SINA);
						}

						@Override
						public void onError(SocializeException e, SHARE_MEDIA platform) {}

						@Override
						public void onCancel(SHARE_MEDIA platform) {}
					});
				} else {
					Toast.makeText(VerifyActivity.this, "请先绑定新浪微博", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// QQ 好友
				String qq = Preferences.getInstance().getQQName();
				if (null != qq && !qq.equals("")) {
					
				} else {
					// Without a bound QQ account the user is asked to bind it first.
					Toast.makeText(VerifyActivity.this, "请先绑定QQ", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

}
