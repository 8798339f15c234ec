/*
 * Drives a WeChat login round trip. A Wechat plugin call sends the auth request, and a response is
 * handed to WXEntryActivity over the SDK's message channel. The test then checks the script the
 * bridge sends to the page. When no JavaScript callback is waiting, the entry screen starts the
 * app itself instead. Wechat keeps the waiting callback in a static field, so the field is cleared
 * before each test.
 */
package com.milera.mmketang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.milera.mmketang.AppBridge;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xu.li.cordova.wechat.Wechat;

/** WeChat is another app: these tests install its package and answer as it does, through the SDK's own channel. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * Without this, a callback left by an earlier test would still receive the response, and the
     * no-callback case could not be reached.
     */
    @Before
    public void noCallbackWaits() throws Exception {
        Field pending = Wechat.class.getDeclaredField("currentCallbackContext");
        pending.setAccessible(true);
        pending.set(null, null);
    }

    /**
     * Adds a package named com.tencent.mm to the shadow package manager, signed with the value the
     * SDK class holds in WX_APP_SIGNATURE, which is read by reflection.
     */
    private static void installWechat(Activity activity) throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** Sends the response to the entry screen as WeChat does, and runs the screen it starts. */
    private static Activity answer(AppBridge app, BaseResp resp) {
        // The response goes into the bundle as the SDK serialises it, beside the same token that
        // args.token carries.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=" + Wechat.getSavedAppId(app.activity);
        args.bundle = bundle;
        // Cleared first so that the next started activity read below is the one send starts, not
        // an earlier one.
        shadowOf(app.activity).clearNextStartedActivities();
        MMessageActV2.send(app.activity, args);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // Setup runs the entry screen's whole start, and that is where it handles the response.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void loginResponseReachesTheJavaScriptCallbackAndCancelGivesItsErrorText() throws Exception {
        AppBridge app = new AppBridge();
        installWechat(app.activity);

        // The two arguments are the scope and the state; the state st-7 is echoed back in the
        // response below.
        app.exec("Wechat", "sendAuthRequest", "auth1", "[\"snsapi_userinfo\", \"st-7\"]");
        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.code = "c0de";
        login.state = "st-7";
        Activity entry = answer(app, login);
        String js = app.lastJs();
        // The success callback carries the response's code and state as JSON fields.
        assertTrue(js, js.contains("'auth1'") && js.contains("\"code\":\"c0de\"") && js.contains("\"state\":\"st-7\""));
        assertTrue(entry.isFinishing());

        app.exec("Wechat", "sendAuthRequest", "auth2", "[\"snsapi_userinfo\", \"st-8\"]");
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(app, cancelled);
        js = app.lastJs();
        // A cancel reaches auth2's callback as a failure (false) with the SDK's error text for a
        // user cancel.
        assertTrue(js, js.contains("'auth2',false") && js.contains("用户点击取消并返回"));
    }

    @Test
    public void responseWithNoWaitingCallbackBringsTheAppUp() throws Exception {
        AppBridge app = new AppBridge();
        // This test calls neither sendAuthRequest nor installWechat, so nothing waits for this
        // response.
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "c0de";
        answer(app, login);
        // answer already took the entry screen's own intent, so the next one is the start the
        // entry screen made, and it must target the app's main screen.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(app.activity.getPackageName(), started.getPackage());
        assertEquals(app.activity.getComponentName(), started.getComponent());
    }
}
