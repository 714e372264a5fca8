/*
 * Uploads a file path, a content Uri or a byte array to Qiniu storage under a key using an upload
 * token, reporting the outcome through the JSONObjectRet callback. It also builds an image URL
 * from a domain and a key.
 */
package com.peltezo.app.Network;

import android.content.Context;
import android.net.Uri;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.qiniu.utils.InputStreamAt;

public class QiniuUtils {
    public static void upload(Context ctx, String key, String uptoken, String path, JSONObjectRet ret)
    {
        PutExtra extra = new PutExtra();
        Uri uri = Uri.parse("file://" + path);
        IO.putFile(ctx, uptoken, key, uri, extra, ret);
    }

    public static void upload(Context ctx, String key, String uptoken, Uri uri, JSONObjectRet ret)
    {
        PutExtra extra = new PutExtra();
        IO.putFile(ctx, uptoken, key, uri, extra, ret);
    }

    public static void upload(String key, String uptoken, byte[] bitmap, JSONObjectRet ret)
    {
        PutExtra extra = new PutExtra();
        IO.put(uptoken, key, new InputStreamAt(bitmap), extra, ret);
    }

    public static String getImgUrl(String imgDomain, String key)
    {
        // Joins the two with one slash, so domain D and key k give D/k.
        return String.format("%s/%s", imgDomain, key);
    }
}
