// Stand-in for the social sign-in SDK's service. Signing in to a platform always succeeds with an ID that
// the stand-in makes once per install and platform and keeps in SharedPreferences; the profile's screen
// name is made from that ID; friend lists are empty; revoking succeeds. onStart is called at once, the
// result later on the main thread, with status 200.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {
    private static final String PREFS = "social_sign_in_stand_in";

    private final SocializeConfig config = new SocializeConfig();

    UMSocialService() {
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        String id = idFor(context, platform);
        final Bundle value = new Bundle();
        value.putString("uid", id);
        value.putString("openid", id);
        listener.onStart(platform);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        String id = idFor(context, platform);
        final Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", id);
        info.put("screen_name", platform.name().toLowerCase(Locale.ROOT) + "_" + id.substring(0, 8));
        // the SINA callers read a number (1 = male), the QQ callers compare with "男" (male)
        info.put("gender", platform == SHARE_MEDIA.SINA ? (Object) Integer.valueOf(1) : "男");
        listener.onStart();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(200, info);
            }
        });
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(200, null);
            }
        });
    }

    public void getFriends(Context context, final SocializeListeners.FetchFriendsListener listener, SHARE_MEDIA platform) {
        listener.onStart();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(200, new ArrayList<UMFriend>());
            }
        });
    }

    public SocializeConfig getConfig() {
        return config;
    }

    private static String idFor(Context context, SHARE_MEDIA platform) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(platform.name(), null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(platform.name(), id).commit();
        }
        return id;
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
