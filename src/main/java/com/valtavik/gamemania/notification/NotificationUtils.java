/*
 * Shows a system notification built from an intent's extras, with fixed sound, light, vibration,
 * priority and visibility settings. Tapping it sends a broadcast to NotificationReceiver carrying
 * the original "open" extra, and the notification then cancels itself.
 */
package com.valtavik.gamemania.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.valtavik.gamemania.R;

public class NotificationUtils {

    /**
     * 发送通知
     */
    public static void sendNotification(Context context, Intent intent) {
        // The intent must carry extras; each field then falls back to a literal default when its
        // key is absent, so a missing "id" gives 1 and a missing "title" gives "title".
        Bundle bundle = intent.getExtras();

        int id = bundle.getInt("id", 1);
        String title = bundle.getString("title", "title");
        String text = bundle.getString("text", "text");
        String ticker = bundle.getString("ticker", "ticker");
        String subText = bundle.getString("subText", "subText");

        Intent broadcastIntent = new Intent(context, NotificationReceiver.class);
        broadcastIntent.putExtra("open", bundle.getString("open"));
        // The notification id doubles as the request code, so each id keeps its own pending
        // intent, and FLAG_UPDATE_CURRENT replaces the "open" extra of an earlier one with the
        // same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(title)//设置通知栏标题
                .setContentText(text) //设置通知栏显示内容
                .setContentIntent(pendingIntent) //设置通知栏点击意图
                .setTicker(ticker) //通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
                .setPriority(Notification.PRIORITY_DEFAULT) //设置该通知优先级
                .setAutoCancel(true)//设置这个标志当用户单击面板就可以让通知将自动取消
                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                .setDefaults(Notification.DEFAULT_ALL)//向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(null,true)
                .setSubText(subText)
                .setSmallIcon(R.mipmap.ic_launcher);


        Notification notification = mBuilder.build();
        // Notifying with an id that is already showing replaces that notification rather than
        // adding a second one.
        mNotificationManager.notify(id, notification);

    }

}
