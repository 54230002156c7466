/*
 * Runs a background thread that polls the notification endpoint every five minutes, posting the
 * ids already shown today. Each item the server returns is shown through NotificationUtils and
 * recorded in SharedPreferences with the time it was shown. The first poll after each thread start
 * always runs; later polls run only while isLoop holds. A broadcast receiver registered in
 * onCreate also shows notifications sent to it directly, and onDestroy stops the thread and starts
 * the service again.
 */
package com.valtavik.gamemania.notification;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.valtavik.gamemania.Manifest;
import com.valtavik.gamemania.utils.OkHttpUtils;
import com.valtavik.gamemania.utils.SystemUtils;
import com.valtavik.gamemania.utils.UrlUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service implements Runnable{

    /**
     * Action of the intent that onDestroy uses to start the service again.
     */
    public static final String ACTION = "com.gamemania.push.server";

    /**
     * Preference key holding a string set of JSON records of the form {"id": ..., "timer":
     * millis}, one per notification shown.
     */
    private static final String REND_DATA = "rendData";

    private static final String TIMER = "timer";

    private static final String TAG = PushService.class.getSimpleName();
    private Thread thread;

    private SharedPreferences sp;

    private AlarmManager am;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Mode 0 is MODE_PRIVATE.
        sp = getSharedPreferences("notification", 0);

        IntentFilter filter = new IntentFilter();

        filter.addAction("sendNotification");
        // Only senders holding the app's C2D_MESSAGE permission can deliver the "sendNotification"
        // broadcast.
        registerReceiver(receiver,filter, Manifest.permission.C2D_MESSAGE, null);

        am = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){

                case "sendNotification":

                    Log.i(TAG, "sendNotification");
                    // The broadcast's extras go straight to NotificationUtils, so they must use
                    // the same keys that sendNotification below puts on its intent.
                    NotificationUtils.sendNotification(PushService.this, intent);

                    break;
            }

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // At most one polling thread runs; a start command while it is alive does nothing. A fresh
        // thread resets firstPostDone so that its first poll runs at once.
        if(thread == null || !thread.isAlive()){
            firstPostDone = false;
            thread = new Thread(this);
            thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        try {

            // The loop only ends when the sleep is interrupted, which onDestroy triggers.
            while (true) {


                if (!firstPostDone || isLoop()) {
                    firstPostDone = true;
                    post();
                }
                // 5分钟
                Thread.sleep(5*60*1000l);
            }


        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }
    /**
     * True when SystemUtils.isProcessRunning reports the app's own package as not running, which
     * gates every poll after the first.
     */
    private boolean isLoop() {
        return !SystemUtils.isProcessRunning(getApplicationContext(), getApplicationContext().getPackageName());
    }

    /**
     * 是否已执行过首次请求
     */
    private boolean firstPostDone;


    /**
     * Always returns null; any failure, from bad stored JSON to network errors, is caught and
     * printed, and that poll is dropped.
     */
    public String post() {

        Log.i(TAG, "post Notification");

        // 复制一份，不能直接修改 SharedPreferences 返回的集合
        Set<String> sets = new HashSet<String>(sp.getStringSet(REND_DATA, new HashSet<String>()));
        String path = UrlUtils.getNotificationUrl();

        try {

            long current = System.currentTimeMillis();
            Iterator<String> iterator = sets.iterator();
            while (iterator.hasNext()) {
                JSONObject json = new JSONObject(iterator.next());
                long timer = json.getLong(TIMER);

                // A record from 23:59 yesterday is dropped at 00:01 today, so the server is only
                // told about ids shown on the current calendar day.
                if (!DateUtils.isSameDay(new Date(timer),new Date(current))) {
                    Log.i(TAG,"clears");
                    iterator.remove();
                }

            }

            Request.Builder builder = new Request.Builder();
            builder.url(path);



            int i = 0;
            // The array is sized after pruning, so it holds exactly the surviving ids.
            String[] ids = new String[sets.size()];

            for (String str: sets) {
                JSONObject json = new JSONObject(str);
                ids[i++] = json.getString("id");


            }
            FormBody.Builder formBody = new FormBody.Builder();
            // With no records left, the form sends "id" with an empty value.
            formBody.add("id", StringUtils.join(ids, ","));

            RequestBody body = formBody.build();
            builder.post(body);
            Response response = OkHttpUtils.getRequest(builder.build());
            // Only a 200 counts as success; any other code is logged and the response closed
            // without touching the stored set.
            if (response.code() ==200) {
                String str = new String(response.body().bytes());

                JSONObject json = new JSONObject(str);
                JSONArray array = json.getJSONArray("data");

                SharedPreferences.Editor edit = sp.edit();


                for (i = 0; i<array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    JSONObject sent = new JSONObject();

                    sent.put("id", item.getString("id"));
                    sent.put(TIMER, System.currentTimeMillis());
                    // Records are whole JSON strings, so an id shown twice in one day gives two
                    // entries with different timers, and both report the same id next time.
                    sets.add(sent.toString());

                    try {
                        // A JSONException for one item is caught here, so one malformed item does
                        // not stop the rest or the save below.
                        sendNotification(item.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                edit.putStringSet(REND_DATA, sets);
                edit.apply();
            } else {
                Log.e(TAG, "请求失败=" + path);
                response.close();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the item's fields into the extras NotificationUtils reads. "id" must parse as an int,
     * and "open" must be a JSON object, which is passed on as a string; a missing field throws
     * JSONException.
     */
    public void sendNotification(String str) throws JSONException{
        JSONObject json = new JSONObject(str);
        Intent intent = new Intent();
        intent.putExtra("id", json.getInt("id"));
        intent.putExtra("title", json.getString("title"));
        intent.putExtra("text", json.getString("text"));
        intent.putExtra("ticker", json.getString("ticker"));
        intent.putExtra("subText", json.getString("subText"));
        intent.putExtra("open", json.getJSONObject("open").toString());
        NotificationUtils.sendNotification(this, intent);

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        if (thread != null) {
            thread.interrupt();
        }
        // Starting the service from its own onDestroy brings it back as soon as it is destroyed.
        Intent i = new Intent(ACTION);
        i.setClass(this, PushService.class);
        startService(i);
        super.onDestroy();
    }

}
