// Stand-in for the social sign-in SDK's single-sign-on handler: there is no other app to hear back from.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
