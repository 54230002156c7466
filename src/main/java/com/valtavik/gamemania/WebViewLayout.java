/*
 * Hosts an in-app web page over the game. After inflation it finds its child views and builds a
 * broadcast receiver. init configures the WebView and exposes this object to page scripts, and
 * load registers the receiver and loads the URL, title and headers carried by an Intent. Page
 * scripts call the @JavascriptInterface methods, which forward to GameEngine.runJS or send
 * broadcasts, while incoming broadcasts retry a failed load, query the page or store API data.
 * init must run before load, and close undoes load by blanking the page, hiding the view and
 * unregistering the receiver.
 */
package com.valtavik.gamemania;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.gamemania.entity.SerializableMap;
import com.valtavik.gamemania.net.NetStateHelper;

import java.io.Serializable;

import layaair.game.Market.GameEngine;

import org.apache.commons.lang3.StringEscapeUtils;

public class WebViewLayout extends RelativeLayout implements View.OnClickListener {
    private WebView webView;//webview
    private static String TAG = WebViewLayout.class.getSimpleName();
    private ProgressBar progressBar;//进度条
    private View toolbar;
    private TextView title;

    private String webTitle;//webview 的title
    private String webUrl; //加载的url
    private String apiData;

    private ImageView refreshView;//加载失败要显示的图标
    private ViewGroup errorLayout;//加载失败显示的布局
    Animation rotate;

    private LinearLayout loadLayout;
    /**
     * Headers of the last three-argument load, reused by the retry path; null when none were given
     * or the map was empty.
     */
    private Serializable headersSerializable;
    private ImageView loadWaitAnim;
    private AnimationDrawable animationDrawable;
    private NetworkStateReceiver networkStateReceiver;
    private IntentFilter filter;

    public WebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs after the XML children are attached, so these lookups can succeed; the layout must
        // contain every id used here.
        webView = (WebView) findViewById(R.id.webViewUI);//初始化webview
        toolbar = findViewById(R.id.toolbar);
        title = (TextView) findViewById(R.id.tv_title);
        title.setTextColor(getResources().getColor(android.R.color.white));
        title.setVisibility(VISIBLE);
        findViewById(R.id.toolbar).setBackgroundResource(R.color.static_web_toolbar_bg);

        loadWaitAnim = (ImageView) findViewById(R.id.loadImagBg);
        // The loading image's drawable must be an AnimationDrawable or this cast fails; it
        // animates from inflation onward.
        animationDrawable = (AnimationDrawable) loadWaitAnim.getDrawable();
        animationDrawable.start();
        loadLayout = (LinearLayout) findViewById(R.id.loadLayout);

        progressBar = (ProgressBar) findViewById(R.id.web_progress);

        ImageView homesUpBtn = (ImageView) findViewById(R.id.btn_homes_up);
        homesUpBtn.setImageResource(R.drawable.ic_left_white_arrow);


        errorLayout = (ViewGroup) findViewById(R.id.network_error);
        refreshView = (ImageView) errorLayout.findViewById(R.id.refresh_icon);

        //设置点击事件
        homesUpBtn.setOnClickListener(this);
        errorLayout.setOnClickListener(this);

        //网络状态监听广播
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("isWebBack");
        filter.addAction("setApiUrl");
        // Only built here; load registers it with the filter above, and close unregisters it.
        networkStateReceiver = new WebViewLayout.NetworkStateReceiver();

        //旋转动画
        rotate = AnimationUtils.loadAnimation(getContext(), R.anim.refresh_icon_rotation);
    }

    /**
     * 初始化
     */
    public void init() {
        // Navigation to a different host goes to an external ACTION_VIEW activity, and returning
        // true keeps the WebView from loading it; same-host links return false and load in place.
        // If no activity can show the link, it is dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri host_url = Uri.parse(view.getUrl());
                Uri content_url = Uri.parse(url);
                if (!host_url.getHost().equals(content_url.getHost())) {
                    Log.i(TAG, host_url.getHost() + "|" + content_url.getHost());
                    //其他域名的页面交给浏览器打开，不把 js 接口暴露给它
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, content_url));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        WebSettings setting = webView.getSettings();

        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        String appCachePath = getContext().getCacheDir().getAbsolutePath();
        setting.setAppCachePath(appCachePath);
        setting.setAppCacheEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Both names bind the same object, so page scripts see the same @JavascriptInterface
        // methods as SportsManager and as HtmlWindow.
        webView.addJavascriptInterface(this, "SportsManager");
        webView.addJavascriptInterface(this, "HtmlWindow");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 both the overlay and the bar disappear. Below 100 the bar is revealed
                // only while the toolbar shows, so a page without a toolbar keeps the full
                // loadLayout overlay instead.
                if (progress == 100) {
                    loadLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE
                            && WebViewLayout.this.toolbar.getVisibility() == VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // All three openFileChooser forms funnel into this one, which only sends an
                // openFileChooser broadcast.
                Intent intent = new Intent("openFileChooser");
                getContext().sendBroadcast(intent);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        });
    }

    public void load(Intent intent) {
        // A null intent does nothing at all: no engine call, no receiver registration, no load.
        if (intent != null) {
            GameEngine.getInstance().runJS(10006);
            //注册广播
            getContext().registerReceiver(networkStateReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
            // The receiver registered just above only hears senders holding
            // Manifest.permission.C2D_MESSAGE; every load registers it again.
            webTitle = intent.getStringExtra("webviewTitle");
            String url = intent.getStringExtra("webviewUrl");
            Serializable header = intent.getSerializableExtra("webviewHeaders");

            // The header shows unless the extra says false. The loading overlay is shown only when
            // the header is hidden, matching the progress bar rule in init.
            boolean headVisible = intent.getBooleanExtra("webHeadVisibility", true);

            if (headVisible) {
                toolbar.setVisibility(VISIBLE);
            } else {
                toolbar.setVisibility(GONE);
            }

            if (toolbar.getVisibility() == GONE) {
                loadLayout.setVisibility(VISIBLE);
            } else {
                loadLayout.setVisibility(GONE);
            }

            loadUrl(url, header, webTitle);
        }
    }


    /**
     * 加载url 统一管理
     *
     * @param url 传入的url
     */
    private void loadUrl(String url) {
        // Retry path used by taps and connectivity changes; it reuses headersSerializable from the
        // last three-argument load. Being offline only reveals the error layout, and the load is
        // still attempted.
        progressBar.setVisibility(View.GONE);
        if (!NetStateHelper.isOnline(getContext())) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
        }
        if (url != null) {
            webUrl = url;
            if (headersSerializable != null) {
                webView.loadUrl(url, ((SerializableMap) headersSerializable).getMap());
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * 加载url 统一管理
     *
     * @param url      传入的url
     * @param value    传入的h请求头
     * @param titleStr 标题
     */
    private void loadUrl(String url, Serializable value, String titleStr) {
        progressBar.setVisibility(View.GONE);
        webTitle = titleStr;
        title.setText(webTitle);

        if (!NetStateHelper.isOnline(getContext())) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
        }

        if (url != null) {
            webUrl = url;
            // Cleared first, so a load without headers or with an empty map also makes later
            // retries go without headers.
            headersSerializable = null;

            if (value != null) {
                // The headers extra must be a SerializableMap; any other Serializable fails this
                // cast.
                SerializableMap map = (SerializableMap) value;
                if (map.getMap().size() != 0) {
                    headersSerializable = value;
                    webView.loadUrl(url, map.getMap());
                    return;
                }
            }

            webView.loadUrl(url);
        }
    }

    /**
     * 关闭界面
     */
    @JavascriptInterface
    public void hide() {
        // Only forwards a close request to the game engine; this view itself is hidden by close().
        GameEngine.getInstance().runJS(1,"'close'");
    }

    @JavascriptInterface
    public void closeSports() {
        hide();
    }

    @JavascriptInterface
    public void changePage(int receiveFragment) {
        closeSports();
        //改变页面
        GameEngine.getInstance().runJS(10001,receiveFragment);
    }

    @JavascriptInterface
    public void changeSportsMoney(long balance, long thirdBalance) {
        GameEngine.getInstance().runJS(10002,balance,thirdBalance);
    }

    @JavascriptInterface
    public void transferCallback(long money, long balance, int isSuccess) {
        GameEngine.getInstance().runJS(10003,money,balance,isSuccess);
    }

    @JavascriptInterface
    public void login() {
        closeSports();
        GameEngine.getInstance().runJS(10004);
    }

    @JavascriptInterface
    public void sendEvent(String json) {
        // Escaping and single quotes turn the JSON into one JavaScript string literal; a double
        // quote becomes \" and a single quote becomes \'.
        GameEngine.getInstance().runJS(10005,"'"+StringEscapeUtils.escapeEcmaScript(json)+"'");
    }

    @JavascriptInterface
    public void share(int type,String url,String content){
        Intent intent = new Intent();
        intent.setAction("Share");
        intent.putExtra("type",type);
        intent.putExtra("url",url);
        intent.putExtra("content",content);
        getContext().sendBroadcast(intent);
    }

    @JavascriptInterface
    public String getApiUrl(){

        // Returns what the last setApiUrl broadcast carried, or null before one has arrived.
        return apiData;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_homes_up: {
                //关闭webview
                hide();
            }
            break;
            case R.id.network_error: {
                // Restarts the spin only when it is not already spinning, so repeated taps don't
                // reset it; the retry runs on every tap.
                if (rotate.hasEnded() || !rotate.hasStarted())
                    refreshView.startAnimation(rotate);
                loadUrl(webUrl);
                break;
            }
        }
    }

    class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the view is visible.
            if (WebViewLayout.this.getVisibility() == VISIBLE) {
                switch (intent.getAction()) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Retries only while the error layout is up, which means the last load was
                        // attempted offline.
                        if (WebViewLayout.this.errorLayout.getVisibility() == VISIBLE)
                            loadUrl(webUrl);
                        break;
                    case "isWebBack":
                        //玩家回到主页的js判断
                        Log.i(TAG,"isWebBack");
                        // Calls the page's own IsBackHome function in the current document.
                        webView.loadUrl("javascript:IsBackHome()");
                        break;
                    case "setApiUrl":
                        Log.i(TAG,"setApiUrl");
                        apiData = intent.getStringExtra("data");
                        break;
                }
            }
        }
    }

    /*
     * 关闭 WebView
     */
    public void close() {
        Log.i(TAG, "closeWeb");
        // Navigating to the bundled asset unloads the current page before the view is hidden.
        webView.loadUrl("file:///android_asset/test.html");
        setVisibility(INVISIBLE);
        try {
            getContext().unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
            //未加载过页面，广播没有注册
        }
    }

    public void pushMessage(Object data) {
        Log.i(TAG, "pushMessage=" + data);

        // String.valueOf turns null into "null"; the escaped text reaches the page's revampOdd as
        // a single-quoted literal.
        webView.loadUrl("javascript:revampOdd('" + StringEscapeUtils.escapeEcmaScript(String.valueOf(data)) + "')");
    }
}
