// Stand-in for the cloud-storage upload SDK's uploader. It uploads to the backend replacement instead:
// POST {server}/img/upload, multipart/form-data with the fields token, key (when given) and file; the
// server answers JSON {key, hash, w, h}. Runs on a worker thread; onProcess, then onSuccess with the JSON
// or onFailure, are called on the main thread. {server} is the Context's server_domain string where a
// Context is given, else IO.server.
package com.qiniu.io;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.utils.InputStreamAt;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import okio.BufferedSource;
import okio.Okio;

import java.io.IOException;

public class IO {
    /** The backend used by put(), which has no Context. */
    public static String server = "http://127.0.0.1:8642";

    private static final OkHttpClient client = new OkHttpClient();

    private interface Source {
        byte[] read() throws IOException;
    }

    /**
     * The extra argument is ignored in this stub, whereas the upload SDK's PutExtra carries extra
     * upload parameters such as the MIME type.
     */
    public static void putFile(final Context ctx, String uptoken, String key, final Uri uri, PutExtra extra, JSONObjectRet ret) {
        int id = ctx.getResources().getIdentifier("server_domain", "string", ctx.getPackageName());
        upload(id != 0 ? ctx.getString(id) : server, uptoken, key, new Source() {
            @Override
            public byte[] read() throws IOException {
                BufferedSource in = Okio.buffer(Okio.source(ctx.getContentResolver().openInputStream(uri)));
                try {
                    return in.readByteArray();
                } finally {
                    in.close();
                }
            }
        }, ret);
    }

    public static void put(String uptoken, String key, final InputStreamAt input, PutExtra extra, JSONObjectRet ret) {
        upload(server, uptoken, key, new Source() {
            @Override
            public byte[] read() {
                return input.getBytes();
            }
        }, ret);
    }

    private static void upload(final String base, final String uptoken, final String key, final Source source, final JSONObjectRet ret) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final byte[] bytes = source.read();
                    MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM)
                            .addFormDataPart("token", uptoken);
                    if (key != null) {
                        form.addFormDataPart("key", key);
                    }
                    form.addFormDataPart("file", key != null ? key : "?",
                            RequestBody.create(MediaType.parse("application/octet-stream"), bytes));
                    Request request = new Request.Builder().url(base + "/img/upload").post(form.build()).build();
                    Response response = client.newCall(request).execute();
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("upload failed: HTTP " + response.code() + " " + body);
                    }
                    final JSONObject json = new JSONObject(body);
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is reported only once, after the whole upload, with current
                            // equal to total; the upload SDK reports it as the bytes are sent.
                            ret.onProcess(bytes.length, bytes.length);
                            ret.onSuccess(json);
                        }
                    });
                } catch (final Exception e) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ret.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
