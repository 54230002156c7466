/*
 * Opens this app's launch activity when the broadcast arrives, passing the open extra on
 * unchanged.
 */
package com.valtavik.gamemania.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 点击通知：打开游戏并带上 open 参数
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A receiver context is not an activity, so starting an activity from it needs a new task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("open", intent.getStringExtra("open"));
        context.startActivity(launch);
    }
}
