/*
 * Shows a coupon box in a WebView inside a dimmed dialog whose height matches the screen height,
 * with a JavaScript bridge exposed to the page as "inApp". onCreate builds the container, bridge,
 * WebView and client, and attaches them through setupWebView. If the shared AdPopcornParameter is
 * already initialized, it then posts the load task to the main thread. Otherwise it starts a
 * background thread running ParameterInitTask. When detached, the WebView is blanked and
 * destroyed. The back key walks back through the WebView's history before handing control to
 * PopupController.
 */
package com.igaworks.adpopcorn.activity.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.igaworks.adpopcorn.cores.AdPopcornCore;
import com.igaworks.adpopcorn.cores.AdPopcornParameter;
import com.igaworks.adpopcorn.cores.PopupController;
import com.igaworks.adpopcorn.cores.common.LogHelper;

public class APDialogCreator$CouponBoxDialog extends Dialog {
    WebView webView;
    private WebViewClient webViewClient;
    private int screenHeight;
    private LinearLayout container;
    private APDialogCreator$CouponBoxDialog$AndroidBridgeEventHandler bridgeHandler;
    Context context;
    int retryCount;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    AdPopcornParameter adPopcornParameter;
    private final String logTag = "CouponBoxDialog";
    LogHelper logger = new LogHelper();
    

    /**
     * Window attributes are set here, before onCreate. Flag 2 dims what lies behind the dialog by
     * 0.4, and soft input mode 32 pans the window for the keyboard. screenHeight is read now
     * because onCreate uses it for both layouts.
     */
    public APDialogCreator$CouponBoxDialog(Context context, int theme) {
        super(context, theme);
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.flags = 2;
        windowParams.dimAmount = 0.4F;
        windowParams.y = -80;
        this.getWindow().setAttributes(windowParams);
        this.getWindow().setSoftInputMode(32);
        WindowManager windowManager = (WindowManager)context.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        this.screenHeight = display.getHeight();
        this.context = context;
        this.adPopcornParameter = AdPopcornCore.getInstance(this.context).getParameter();

    }
    
    /**
     * This relies on onCreate having already created webView, webViewClient, bridgeHandler and
     * container. It runs in both branches, so content is set whether or not parameters are ready.
     */
    private void setupWebView(){
    	this.webView.setWebViewClient(this.webViewClient);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        
        this.webView.addJavascriptInterface(this.bridgeHandler, "inApp");
        this.container.addView(this.webView);
        this.setContentView(this.container);
    }
    
    /**
     * mainHandler is bound to the main looper, so calling this from any thread runs
     * CouponBoxLoadTask on the UI thread.
     */
    final void postInitialization() {
    	mainHandler.post(new CouponBoxLoadTask(this));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.container = new LinearLayout(this.context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        // Width -2 is WRAP_CONTENT; the height is fixed to the screen height taken in the
        // constructor.
        android.view.ViewGroup.LayoutParams containerParams = new android.view.ViewGroup.LayoutParams(-2, this.screenHeight);
        this.container.setLayoutParams(containerParams);
        
        this.bridgeHandler = new APDialogCreator$CouponBoxDialog$AndroidBridgeEventHandler(this, this.context);
        this.webView = new WebView(this.context);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(-2, this.screenHeight);
        this.webView.setLayoutParams(webViewParams);
        this.webViewClient = new CouponBoxWebViewClient(this);
        
        // Parameters ready: continue right away; otherwise create them on a background thread.
        if(this.adPopcornParameter.isInitialized()){
        	this.logger.log(this.logTag, "AdPOPcornParameter already initialized", 2);
        	
        	this.setupWebView();
        	this.postInitialization();
        }else{
        	this.logger.log(this.logTag, "AdPOPcornParameter creating...", 2);
        	this.setupWebView();
        	// Parameter creation runs off the UI thread; the WebView is already attached, so
        	// loading waits for that task.
        	Thread thread = new Thread(new ParameterInitTask(this));
            thread.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check makes a repeated detach a no-op, and clearing the field marks the WebView
        // as unusable afterwards.
        if(this.webView != null) {
            this.webView.loadUrl("about:blank");
            this.webView.destroy();
            this.webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After detach webView is null, so the back key throws here, the exception is swallowed,
        // and handling falls through to super.onKeyDown.
        try {
            // Key code 4 is the back key; it is consumed either by WebView navigation or by
            // PopupController.
            if(keyCode == 4) {
                if(this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                	PopupController.handleBackKey();
                }

                return true;
            }
        } catch (Exception e) {
            ;
        }

        return super.onKeyDown(keyCode, event);
    }
    
}
