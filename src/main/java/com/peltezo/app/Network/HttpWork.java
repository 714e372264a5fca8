/*
 * Sends blocking HTTP GET, DELETE, POST and PUT requests with OkHttp and reduces each response to
 * a pair of status code and body text, or null when the call throws. Each plain method builds a
 * fresh client and request, copies headers in through buildHeaders, executes synchronously and
 * hands the response to getResponseResult. Each Async variant calls its plain method directly when
 * off the main thread. On the main thread it runs that method inside an AsyncTask and waits on
 * get(), so the caller still receives the result synchronously.
 */
package com.peltezo.app.Network;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

public class HttpWork {

    private static final String TAG = "HttpWork";

    /**
     * Content type for JSON bodies, for callers to pass as mediaType to post, put and their Async
     * forms.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Pair<Integer, String> get(final String url,
                                            final HashMap<String, String> headerMap) {
        // A new client for each call, so no connection pool or settings are shared between
        // requests.
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder builder = (new Request.Builder()).url(url);
        buildHeaders(builder, headerMap);
        Request request = builder.build();
        try {
            // execute() blocks the current thread until the response arrives. Any status, such as
            // 404, comes back as an ordinary pair rather than an exception, so callers must read
            // the code themselves.
            Response response = httpClient.newCall(request).execute();
            return getResponseResult(response);
        } catch (Exception e) {
            Log.e(TAG, "http get error!url:" + url, e);
            return null;
        }
    }

    /**
     * Android rejects network calls on the main thread, so there the request is moved to a worker
     * while this thread waits for it; the result is the same as calling get directly.
     */
    public static Pair<Integer, String> getAsync(final String url,
                                                 final HashMap<String, String> headerMap) {
        // Off the main thread the request runs here: a task started from another task would wait
        // behind it in AsyncTask's serial queue for ever.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return get(url, headerMap);
        }
        try {
            // A local class, so doInBackground can read the final url and headerMap parameters;
            // the varargs it receives are unused, which matches execute() being called with none.
            class HttpAsyncTask extends AsyncTask<String, Object, Pair<Integer, String>> {

                @Override
                protected Pair<Integer, String> doInBackground(String... objects) {
                    return HttpWork.get(url, headerMap);
                }
            }
            HttpAsyncTask asyncTask = new HttpAsyncTask();
            // execute() queues the task and get() blocks this thread until doInBackground returns
            // its pair, which is itself null when get failed.
            Pair<Integer, String> result = asyncTask.execute().get();
            return result;
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Same flow as get, with the request method set to DELETE.
     */
    public static Pair<Integer, String> delete(final String url,
                                               final HashMap<String, String> headerMap) {
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder builder = (new Request.Builder()).delete().url(url);
        buildHeaders(builder, headerMap);
        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            return getResponseResult(response);
        } catch (Exception e) {
            Log.e(TAG, "http get error!url:" + url, e);
            return null;
        }
    }

    /**
     * Same thread rule as getAsync, wrapped around delete instead of get.
     */
    public static Pair<Integer, String> deleteAsync(final String url,
                                                 final HashMap<String, String> headerMap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return delete(url, headerMap);
        }
        try {
            class HttpAsyncTask extends AsyncTask<String, Object, Pair<Integer, String>> {

                @Override
                protected Pair<Integer, String> doInBackground(String... objects) {
                    return delete(url, headerMap);
                }
            }
            HttpAsyncTask asyncTask = new HttpAsyncTask();
            Pair<Integer, String> result = asyncTask.execute().get();
            return result;
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static Pair<Integer, String> post(final String url,
                                             final HashMap<String, String> headerMap,
                                             final String content,
                                             final MediaType mediaType) {
        OkHttpClient httpClient = new OkHttpClient();

        // The content string becomes the body, encoded with the charset named in mediaType, so
        // passing JSON sends UTF-8.
        RequestBody requestBody = RequestBody.create(mediaType, content);
        Request.Builder builder = (new Request.Builder()).url(url).post(requestBody);
        buildHeaders(builder, headerMap);
        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            return getResponseResult(response);
        } catch (Exception e) {
            Log.e(TAG, "http post error!url:" + url, e);
            return null;
        }
    }

    /**
     * Same thread rule as getAsync, with all four parameters captured by the local task class for
     * post.
     */
    public static Pair<Integer, String> postAsync(final String url,
                                                  final HashMap<String, String> headerMap,
                                                  final String content,
                                                  final MediaType mediaType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return post(url, headerMap, content, mediaType);
        }
        try {
            class HttpAsyncTask extends AsyncTask<String, Object, Pair<Integer, String>> {

                @Override
                protected Pair<Integer, String> doInBackground(String... objects) {
                    return post(url, headerMap, content, mediaType);
                }
            }
            HttpAsyncTask asyncTask = new HttpAsyncTask();
            Pair<Integer, String> result = asyncTask.execute().get();
            return result;
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static Pair<Integer, String> put(final String url,
                                            final HashMap<String, String> headerMap,
                                            final String content,
                                            final MediaType mediaType) {

        OkHttpClient httpClient = new OkHttpClient();

        RequestBody requestBody;
        // Stays null unless both the call and the body read succeed, so the single return below
        // covers both outcomes.
        Pair<Integer, String> httpResp = null;

        Request.Builder builder = (new Request.Builder()).url(url);
        // Null and empty content are treated alike: no RequestBody is built and put is handed null
        // instead.
        if((content != null) && !content.equals(""))
        {
            requestBody = RequestBody.create(mediaType, content);
            builder.put(requestBody);
        }
        else
        {
            builder.put(null);
        }
        buildHeaders(builder, headerMap);
        Request request = builder.build();

        try {
            Response response = httpClient.newCall(request).execute();
            httpResp = getResponseResult(response);
        } catch (Exception e) {
            Log.e(TAG, "http post error!url:" + url, e);
        }
        return httpResp;

    }

    /**
     * Same thread rule as getAsync, wrapped around put with all four parameters captured.
     */
    public static Pair<Integer, String> putAsync(final String url,
                                                  final HashMap<String, String> headerMap,
                                                  final String content,
                                                  final MediaType mediaType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return put(url, headerMap, content, mediaType);
        }
        try {
            class HttpAsyncTask extends AsyncTask<String, Object, Pair<Integer, String>> {

                @Override
                protected Pair<Integer, String> doInBackground(String... objects) {
                    return put(url, headerMap, content, mediaType);
                }
            }
            HttpAsyncTask asyncTask = new HttpAsyncTask();
            Pair<Integer, String> result = asyncTask.execute().get();
            return result;
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Adds every map entry as a request header, and a null or empty map leaves the builder
     * untouched. HashMap iteration order is unspecified, so headers go out in no fixed order, and
     * each name appears once because map keys are unique. The builder is returned for chaining,
     * though the callers here ignore the return value.
     */
    private static Request.Builder buildHeaders(Request.Builder builder,
                                                final HashMap<String, String> headerMap) {
        if (null == headerMap || (headerMap.size() == 0)) {
            return builder;
        }
        Iterator<String> iter = headerMap.keySet().iterator();
        while (iter.hasNext()) {
            String header = iter.next();
            String value = headerMap.get(header);
            builder.addHeader(header, value);
        }
        return builder;
    }

    /**
     * Reads the whole body into memory as a string and pairs it with the numeric status. This
     * consumes the body, so the response cannot be read again afterwards.
     */
    private static Pair<Integer, String> getResponseResult(Response response) throws IOException {
        int code = response.code();
        String body = response.body().string();
        return new Pair<>(code, body);
    }

}
