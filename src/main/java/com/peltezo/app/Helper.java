package com.peltezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Dialog, hashing and share utilities of the app screens. Sharing goes through Android intents:
 * the platform app ids and keys are not needed for that and are not read.
 */
public class Helper {

    /**
     * Shows a dialog with the title, the message and one OK button that only dismisses it, and
     * returns at once.
     */
    public static void CreateDialogWithOk(Context ctx, String title, String msg) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * The MD5 of the UTF-8 bytes of the string, as 32 lower-case hex characters.
     */
    public static String stringToMD5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public static void shareToQQ(Activity activity, String appId, String appKey, String title, String content,
                                 String imageUrl, String targetUrl) {
        shareText(activity, title, content + " " + targetUrl);
    }

    public static void shareToQZone(Activity activity, String appId, String appKey, String title, String content,
                                    String imageUrl, String targetUrl) {
        shareText(activity, title, content + " " + targetUrl);
    }

    public static void shareToWeixin(Activity activity, String weixinAppId, String title, String content,
                                     String imageUrl, String targetUrl) {
        shareText(activity, title, content + " " + targetUrl);
    }

    public static void shareToPengyouquan(Activity activity, String weixinAppId, String title, String content,
                                          String imageUrl, String targetUrl) {
        shareText(activity, title, content + " " + targetUrl);
    }

    public static void shareToSina(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    public static void shareToSms(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        start(activity, intent);
    }

    private static void shareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    // A device without an app for the intent (e.g. no SMS app) gets a toast instead of a crash.
    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
