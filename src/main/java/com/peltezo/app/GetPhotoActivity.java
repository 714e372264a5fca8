/*
 * Lets the user take a photo with the camera or pick one from the gallery, and returns the image's
 * file path to the caller. Two layouts act as buttons through LayoutOnTouchListener, which calls
 * an OnActionUpListener on a short tap; each listener starts an activity for result.
 * onActivityResult looks up the returned content URI in the MediaStore DATA column and returns
 * that path, together with the view ID received at launch, before finishing. The view ID is
 * carried through saved state so it survives recreation.
 */
package com.peltezo.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

public class GetPhotoActivity extends InstrumentedActivity {
	public static final String PICPATH_KEY = "PicPath";
	public static final String VIEW_ID_KEY = "ViewID";

	/**
	 * Request codes for the two sources. onActivityResult never checks them, so camera and gallery
	 * results follow the same path.
	 */
	private static int RESULT_LOAD_IMAGE_FROM_LIB = 40;
	private static int RESULT_LOAD_IMAGE_FROM_CAMERA = 41;
	private RelativeLayout mCameraBtnLayout;
	private RelativeLayout mLibBtnLayout;
	private int mViewID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_photo);

		// -1 marks a missing extra. The toast warns the user, but the activity continues and would
		// return -1 as the view ID.
		mViewID = savedInstanceState == null ? getIntent().getIntExtra(
				VIEW_ID_KEY, -1) : savedInstanceState.getInt(VIEW_ID_KEY);
		if (mViewID == -1) {
			Toast.makeText(getApplicationContext(), "发生未知错误，请重试",
					Toast.LENGTH_LONG).show();
		}

		mCameraBtnLayout = (RelativeLayout) findViewById(R.id.get_photo_camera_layout);
		ActionFromCramera cs = new ActionFromCramera();
		LayoutOnTouchListener csListener = new LayoutOnTouchListener();
		csListener.setOnActionUpListener(cs);
		mCameraBtnLayout.setOnTouchListener(csListener);

		mLibBtnLayout = (RelativeLayout) findViewById(R.id.get_photo_lib_layout);
		ActionFromLib ls = new ActionFromLib();
		LayoutOnTouchListener lsListener = new LayoutOnTouchListener();
		lsListener.setOnActionUpListener(ls);
		mLibBtnLayout.setOnTouchListener(lsListener);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(VIEW_ID_KEY, mViewID);
	}

	interface OnActionUpListener {
		public void actionUp();
	}

	/**
	 * Turns touches on a layout into a pressed background and a tap callback. mDownMills is set on
	 * each DOWN and compared on UP.
	 */
	private class LayoutOnTouchListener implements View.OnTouchListener {
		private int mInterval = 300;
		private long mDownMills = 0;
		private OnActionUpListener mOnActionUpListener = null;

		public void setOnActionUpListener(OnActionUpListener l) {
			mOnActionUpListener = l;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isProcess = false;
			// Returning true for DOWN keeps the later MOVE, UP and CANCEL events coming to this
			// listener; UP and CANCEL themselves return false.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				v.setBackgroundResource(R.drawable.bg_dialog_active);
				mDownMills = System.currentTimeMillis();
				isProcess = true;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				v.setBackgroundColor(v.getResources().getColor(R.color.white));
				break;
			}
			case MotionEvent.ACTION_UP: {
				v.setBackgroundColor(v.getResources().getColor(R.color.white));
				// Only a short press counts as a click
				if ((System.currentTimeMillis() - mDownMills) < mInterval) {
					// For example, a DOWN at 1000 ms and an UP at 1250 ms give 250, which is under
					// 300, so the callback fires; an UP at 1400 ms does nothing.
					if (mOnActionUpListener != null) {
						mOnActionUpListener.actionUp();
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				isProcess = true;
				break;
			}
			}

			return isProcess;
		}

	}

	private class ActionFromCramera implements OnActionUpListener {

		@Override
		public void actionUp() {
			// No output URI extra is set, so the result is handled only through data.getData() in
			// onActivityResult.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, RESULT_LOAD_IMAGE_FROM_CAMERA);
		}
	}

	private class ActionFromLib implements OnActionUpListener {
		@Override
		public void actionUp() {
			Intent i = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE_FROM_LIB);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a null intent sets no result and leaves this activity open.
		if (resultCode == RESULT_OK) {
			if (null != data) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				if (selectedImage == null) {
					Toast.makeText(getBaseContext(),
							"选取失败，应用无此图片的访问权限。请将此图片放置于相册中",
							Toast.LENGTH_LONG).show();
				} else {
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// No cursor, no row or no DATA column gives no file path: the pick fails.
					String picturePath = null;
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (cursor.moveToFirst() && columnIndex != -1)
							picturePath = cursor.getString(columnIndex);
						cursor.close();
					}
					if (picturePath == null) {
						Toast.makeText(getBaseContext(),
								"选取失败，应用无此图片的访问权限。请将此图片放置于相册中",
								Toast.LENGTH_LONG).show();
						return;
					}

					// The path and the view ID go back in one bundle under PICPATH_KEY and
					// VIEW_ID_KEY.
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString(PICPATH_KEY, picturePath);
					b.putInt(VIEW_ID_KEY, mViewID);
					i.putExtras(b);
					setResult(RESULT_OK, i);

					finish();
				}
			}
		}
	}

}
