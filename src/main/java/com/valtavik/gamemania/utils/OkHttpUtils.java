/*
 * Wraps a single lazily built OkHttpClient for blocking and asynchronous requests. On top of it,
 * it checks whether a URL serves a non-empty body and streams a download to a file while reporting
 * whole-percent progress. Every public method calls init first, so the shared client exists before
 * any call is made.
 */
package com.valtavik.gamemania.utils;

import android.util.Log;

import com.valtavik.gamemania.interfaces.IDownloadEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import layaair.autoupdateversion.AutoUpdateAPK;
import layaair.game.config.config;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static final String TAG = OkHttpUtils.class.getSimpleName();

    /**
     * Created on the first call to init and reused by every request afterwards.
     */
    private static OkHttpClient mHttpClient;

    private static void init() {

        if (mHttpClient == null) {
            OkHttpClient.Builder ohc = new OkHttpClient.Builder();
            // Timeouts: 100 s to connect, 100 s to write and 300 s to read.
            ohc.connectTimeout(100, TimeUnit.SECONDS);
            ohc.writeTimeout(100,TimeUnit.SECONDS);
            ohc.readTimeout(300, TimeUnit.SECONDS);
            mHttpClient = ohc.build();
        }
    }

    /**
     * The blocking overloads run on the caller's thread, which therefore cannot be Android's main
     * thread. The caller owns the returned response and must close it.
     */
    public static Response getRequest(String path) throws IOException {
        init();
        Request.Builder builder = new Request.Builder();

        builder.url(path);

        Request request = builder.build();
        return getRequest(request);
    }

    /**
     * The enqueued overloads return at once, and OkHttp calls the callback on its own worker
     * thread.
     */
    public static void getRequest(String path, Callback callback) {
        init();
        Request.Builder builder = new Request.Builder();

        builder.url(path);

        Request request = builder.build();
        Call call = mHttpClient.newCall(request);
        call.enqueue(callback);
    }

    public static Response getRequest(Request request) throws IOException {
        init();

        Call call = mHttpClient.newCall(request);
        return call.execute();
    }

    public static void getRequest(Request request,Callback callback) {
        init();
        Call call = mHttpClient.newCall(request);
        call.enqueue(callback);
    }






    /**
     * A URL counts as valid only with code 200 and a declared length above zero; an unknown length
     * (-1) counts as invalid. The caller's callback always gets null call and response, so it only
     * learns which method fired.
     */
    public static void checkUrlExist(final String url, final Callback callback) {

        getRequest(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "未找到补丁下载");
                callback.onFailure(null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, response.code() + " | " + response.body().contentLength());
                if(response.code() == 200 && response.body().contentLength() > 0){
                    Log.i(AutoUpdateAPK.class.getSimpleName(),"此【" + url + "】有效");
                    callback.onResponse(null,null);
                } else {
                    Log.i(AutoUpdateAPK.class.getSimpleName(),"此【" + url + "】无效");
                    callback.onFailure(null,null);
                }
                response.close();
            }
        });
    }



    public static void downloadFile(String path, IDownloadEntity callback) {
        // The target directory comes from the config property "UpdateDownloadPath".
        downloadFile(path, callback, config.GetInstance().getProperty("UpdateDownloadPath"));

    }

    public static void downloadFile(final String path, IDownloadEntity callback, String parentFile) {
        // The file name is the last path segment of the URL.
        String name = getNameFromUrl(path);
        downloadFile(path, callback, parentFile, name);

    }


    public static void downloadFile(final String path, final IDownloadEntity callback, final String parentFile, final String name) {
        getRequest(path, new Callback() {

            private int m_iProgressValue = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                callback.failure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[512];
                int len = 0;
                FileOutputStream fos = null;
                try {

                    is = response.body().byteStream();
                    // A non-2xx code becomes an IOException, so it reaches failure through the
                    // catch below with text such as "404 Not Found".
                    if (!response.isSuccessful()) {
                        throw new IOException(response.code() + " " + response.message());
                    }
                    long sum = 0;
                    long total = response.body().contentLength();
                    File file = new File(parentFile, name);
                    fos = new FileOutputStream(file);


                    int lastProgressValue = 0;
                    
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);

                        sum += len;
                        // Example: 512 bytes read of 2048 gives (512 / 2048) * 100 = 25.
                        m_iProgressValue = (int) ((sum * 1.0f / total) * 100f);

                        // Progress is reported only when the whole-number percent changes, giving
                        // at most one call per percent.
                        if (m_iProgressValue != lastProgressValue) {
                            callback.progress(m_iProgressValue);
                            lastProgressValue = m_iProgressValue;
                        }

                    }
                    fos.flush();

                    // success is called before the streams are closed in the finally block.
                    callback.success();

                } catch (Exception e) {
                    callback.failure(e.getMessage());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                    }

                }

            }
        });


    }

    private static String getNameFromUrl(String path) {

        // With no slash, the whole string is returned; a query stays attached, so "a/b.apk?x=1"
        // gives "b.apk?x=1".
        return path.substring(path.lastIndexOf("/") + 1);
    }

}
