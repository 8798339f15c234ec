/*
 * Cordova web-view engine in which each overridden method forwards unchanged to a
 * SystemWebViewEngine built in the constructor. The constructor also checks whether the package
 * org.xwalk.core is installed and records the answer in the protected isXWalk. The system engine
 * is built either way, and this class never reads isXWalk. Because calls pass straight through,
 * the call order and state rules are those of the wrapped engine.
 */
package com.milera.plugins.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.ValueCallback;

import org.apache.cordova.engine.SystemWebViewEngine;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;

public class SharedEngine implements CordovaWebViewEngine {

    /**
     * Set once in the constructor and never replaced, so it is non-null for every forwarded call.
     */
    private CordovaWebViewEngine engine;
    protected boolean isXWalk = false;

    public SharedEngine(Context context, CordovaPreferences preferences) {
        boolean xwalkInstalled = this.checkApkInstall(context,"org.xwalk.core"); // 检查XWalk是否可用
        if (xwalkInstalled) {
            this.isXWalk = true;
        }
        engine = new SystemWebViewEngine(context,preferences); // Always Android WebView
    }

    @Override
    public boolean canGoBack() {
        return engine.canGoBack();
    }

    /**
     * Returns false for a null or empty name without querying. Otherwise it looks the package up,
     * and NameNotFoundException means it is not installed. GET_UNINSTALLED_PACKAGES also matches
     * packages that were uninstalled but kept their data.
     */
    public boolean checkApkInstall(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void clearCache() {
        engine.clearCache();
    }

    @Override
    public void clearHistory() {
        engine.clearHistory();
    }

    @Override
    public void destroy() {
        engine.destroy();
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        engine.evaluateJavascript(js, callback);
    }

    @Override
    public ICordovaCookieManager getCookieManager() {
        return engine.getCookieManager();
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return engine.getCordovaWebView();
    }

    @Override
    public String getUrl() {
        return engine.getUrl();
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public boolean goBack() {
        return engine.goBack();
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client, CordovaResourceApi resourceApi, PluginManager pluginManager, NativeToJsMessageQueue nativeToJsMessageQueue) {
        // The wrapped engine receives the same objects Cordova passes here, so its view and client
        // are wired exactly as if it were used directly.
        engine.init(parentWebView,cordova,client,resourceApi,pluginManager,nativeToJsMessageQueue);
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationHistory) {
        engine.loadUrl(url,clearNavigationHistory);
    }

    @Override
    public void setPaused(boolean value) {
        engine.setPaused(value);
    }

    @Override
    public void stopLoading() {
        engine.stopLoading();
    }
}
