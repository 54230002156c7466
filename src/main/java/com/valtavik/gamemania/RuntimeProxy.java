/*
 * Answers the LayaAir engine's plugin calls for the host Activity. Value lookups return a cache
 * path or empty expansion paths. Platform calls such as Login or Pay only log, while Share and
 * SendMessageToPlatform turn the script's JSON into broadcasts or service starts that other
 * components receive. SendMessageToPlatform dispatches on an integer action code, and only action
 * 10001 replies through the supplied callback, with package and device details built by getIMEI.
 */
package com.valtavik.gamemania;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;

import com.valtavik.gamemania.entity.DeviceUuidFactory;
import com.valtavik.gamemania.net.RequestBuilder;
import com.valtavik.gamemania.notification.PushService;
import com.valtavik.gamemania.utils.Debug;

import layaair.game.IMarket.IPluginRuntimeProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeProxy implements IPluginRuntimeProxy {
	private String TAG = "RuntimeProxy";
	private Activity mActivity = null;

	public RuntimeProxy(Activity mainActivity)
	{
		mActivity = mainActivity;
	}

	/**
	 * Returns the parent of the Activity's cache directory with a trailing slash: "/a/b/cache"
	 * splits into "", "a", "b", "cache"; the last piece is dropped and each kept piece gets "/"
	 * appended, giving "/a/b/".
	 */
	public String getCacheDir(){
		String[] vString = mActivity.getCacheDir().toString().split("/");
		String sNewCache = "";
		for(int i=0;i<vString.length-1;i++){
			sNewCache += vString[i];
			sNewCache += "/";
		}
		return sNewCache;
	}

	public String getExpansionMainPath(){
		return "";
	}

	public String getExpansionPatchPath(){
		return "";
	}

	
	@Override
	public Object laya_get_value(String key) {
		Log.d(TAG, "laya_get_value key=" + key);
		String value = null;
		if(key.equalsIgnoreCase("CacheDir")){
			value = getCacheDir();
		}else if(key.equalsIgnoreCase("ExpansionMainPath")){
			value = getExpansionMainPath();
		}else if(key.equalsIgnoreCase("ExpansionPatchPath")){
			value = getExpansionPatchPath();
		}
		
		return value;
	}
	
	@Override
	public boolean laya_set_value(String key, Object value) {
		return false;
	}

	@Override
	public Object laya_invoke_Method(String key, Bundle param) {
		return null;
	}

	@Override
	public void laya_stop_game_engine() {	
		Log.d(TAG, "Login laya_stop_game_engine.");
	}

	/**
	 * Login, Logout, Pay, PushIcon, OpenBBS and GetFriendsList only log their JSON and never
	 * invoke the callback.
	 */
	@Override
    public void Login(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
		Log.d(TAG, "Login info = " + jsonObj.toString());
	}

    @Override
    public void Logout(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
    	Log.d(TAG, "Logout info = " + jsonObj.toString());
    }

    @Override
    public void Pay(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
    	Log.d(TAG, "Logout Pay = " + jsonObj.toString());
    }

    @Override
    public void PushIcon(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
    	Log.d(TAG, "Logout PushIcon = " + jsonObj.toString());
    }

    @Override
    public void Share(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
        Log.i(TAG, "Logout Share = " + jsonObj.toString());

        // A missing url or content key throws JSONException before sendBroadcast, so nothing is
        // sent.
        try {
            Intent intent = new Intent("shareDisplay");
            intent.putExtra("url",jsonObj.getString("url"));
            intent.putExtra("content",jsonObj.getString("content"));
            mActivity.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OpenBBS(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
    	Log.d(TAG, "Logout OpenBBS = " + jsonObj.toString());
    }

    @Override
    public void GetFriendsList(JSONObject jsonObj, ValueCallback<JSONObject> callback)
	{
    	Log.d(TAG, "Logout GetFriendsList = " + jsonObj.toString());
    }
    
    @Override
    public void SendMessageToPlatform(JSONObject jsonObj, ValueCallback<JSONObject> callback)
    {
		Log.d(TAG, "Logout SendMessageToPlatform = " + jsonObj.toString());
		try {
			// getInt throws when action is absent or not numeric; the catch at the bottom swallows
			// that and every other failure inside the cases, so the caller then gets no reply and
			// no broadcast.
			int action = jsonObj.getInt("action");
			// One Intent serves the cases that set an action on it; cases 10000 and 10002 send
			// fresh Intents instead.
			Intent intent = new Intent();
			switch (action) {
                case 10000:
                    //关闭webview
                    mActivity.sendBroadcast(new Intent("closeWeb"));
                    break;
                case 10001:
                    //获取IMEI
                    getIMEI(callback);
                    break;
                case 10002:
                    //玩家是否回到主页判断
                    mActivity.sendBroadcast(new Intent("isWebBack"));
                    break;
                case 10003: {
                    //发送本地通知
                    intent.setAction("sendNotification");
                    // All five fields are required: a missing one throws out of the switch before
                    // the broadcast. open is forwarded as its JSON text.
                    JSONObject dataJson = jsonObj.getJSONObject("data");
                    intent.putExtra("title", dataJson.getString("title"));
                    intent.putExtra("text", dataJson.getString("text"));
                    intent.putExtra("ticker", dataJson.getString("ticker"));
                    intent.putExtra("subText", dataJson.getString("subText"));
                    intent.putExtra("open", dataJson.getJSONObject("open").toString());
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10004: {
                    //修改用户头像
                    RequestBuilder.token = jsonObj.getString("value");
                    intent.setAction("choose_avatar");
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10005: {
                    intent.setAction("toast_info");
                    intent.putExtra("ToastStr", jsonObj.getString("value"));
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10006: {
                    intent.setAction("setApiUrl");
                    intent.putExtra("data", jsonObj.getString("data"));
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10007: {
                    // Starts PushService explicitly with data "startServer", then also broadcasts
                    // startServer for receivers.
                    Intent i = new Intent(PushService.ACTION);
                    i.putExtra("data", "startServer");
                    i.setClass(mActivity, PushService.class);
                    mActivity.startService(i);
                    intent.setAction("startServer");
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10008:{
                    //退出游戏
                    intent.setAction("exit_app");
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10009:{
                    //push体育数据
                    intent.setAction("pushSport");
                    intent.putExtra("data",jsonObj.getString("data"));
                    mActivity.sendBroadcast(intent);
                    break;
                }
                case 10010:{
                    //显示debug 信息
                    Debug.show(jsonObj.getString("data"));
                    break;
                }
				default:
					// Unknown codes are only logged.
					Log.i(TAG, "not find [" + action + "]");
					break;
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Throws NameNotFoundException if the package lookup fails; SendMessageToPlatform then
	 * swallows it, and the callback is never called.
	 */
	private void getIMEI(ValueCallback<JSONObject> callback ) throws PackageManager.NameNotFoundException {
		String pkName = mActivity.getPackageName();
		String versionName = mActivity.getPackageManager().getPackageInfo(pkName, 0).versionName;
		int versionCode = mActivity.getPackageManager().getPackageInfo(pkName, 0).versionCode;
		String model = Build.MODEL;             // 手机型号
		String carrier = Build.MANUFACTURER;
		DeviceUuidFactory duf = new DeviceUuidFactory(mActivity);
		String deviceId = duf.getDeviceUuid().toString();

		JSONObject result = new JSONObject();
		try {
			result.put("pkName", pkName);
			result.put("versionName", versionName);
			result.put("versionCode", versionCode);
			result.put("model", model);
			result.put("carrier", carrier);
			// The imei key carries the string form of the UUID from DeviceUuidFactory.
			result.put("imei", deviceId);
		} catch (JSONException e) {
			// A failed put leaves a partial object, which is still delivered to the callback.
			e.printStackTrace();
		}

		callback.onReceiveValue(result);

	}

}
