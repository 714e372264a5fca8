// Stand-in for the push SDK's Activity base class: a plain Activity that reports resume and pause.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
