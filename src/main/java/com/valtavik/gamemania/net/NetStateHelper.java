/*
 * Reports whether the device is online: a connected active network counts as online, and no active
 * network counts as offline.
 */
package com.valtavik.gamemania.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStateHelper {

    /**
     * 当前网络是否可用
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
