/*
 * Receives the results that the WeChat SDK sends back to the app and turns each one into a success
 * or an error on the Wechat plugin's current Cordova callback. onCreate and onNewIntent pass the
 * incoming intent to the IWXAPI from Wechat.getWxAPI, which calls back onReq or onResp. If that
 * API is null, the app's launch activity is started instead. onResp maps the response's error code
 * to an error message, or sends successful auth, card and mini-program responses to helpers that
 * build a JSON result. The callback context is static state that is fetched from Wechat on each
 * call, not stored here.
 */
package com.milera.mmketang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xu.li.cordova.wechat.Wechat;

public class EntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Sends the auth response's code, state, country and lang as one JSON object. If no JS call is
     * waiting, it returns without replying. A JSONException from put is swallowed, so success is
     * still sent with the fields set up to that point.
     */
    protected void onAuthResp(BaseResp resp) {
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        authResp.toString();
        CallbackContext currentCallbackContext = Wechat.getCurrentCallbackContext();
        if (currentCallbackContext == null) {
            return;
        }

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("code", authResp.code);
            resultJSON.put("state", authResp.state);
            resultJSON.put("country", authResp.country);
            resultJSON.put("lang", authResp.lang);
        } catch (JSONException e) {
        }
        currentCallbackContext.success(resultJSON);
    }

    /**
     * Replies with {"extMsg": ...}. Unlike onAuthResp there is no null check here, because onResp
     * has already checked the callback before it dispatches.
     */
    protected void onLaunchMiniProgramResp(WXLaunchMiniProgram.Resp resp) // 处理小程序回调
    {
        CallbackContext currentCallbackContext = Wechat.getCurrentCallbackContext();
        String extMsg = resp.extMsg;
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("extMsg", extMsg);
        } catch (Exception e) {
        }
        currentCallbackContext.success(resultJSON);
    }

    /**
     * The code treats cardItemList as a JSON array string. If it does not parse, resultJSON stays
     * empty and the callback receives success({}).
     */
    protected void onCardResp(BaseResp resp) {
        CallbackContext currentCallbackContext = Wechat.getCurrentCallbackContext();
        ChooseCardFromWXCardPackage.Resp chooseCardResp = (ChooseCardFromWXCardPackage.Resp) resp;
        String info = chooseCardResp.cardItemList;
        JSONObject resultJSON = new JSONObject();
        try {
            JSONArray array = new JSONArray(info);
            resultJSON.put("data", array);
        } catch (JSONException e) {
        }
        currentCallbackContext.success(resultJSON);
    }

    /** Starts the app's launch activity in a new task. */
    protected void launchHostApp() {
        // 尝试打开宿主App
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null API means the SDK cannot handle the intent, so the host app is brought up instead
        // and this activity is left open.
        IWXAPI api = Wechat.getWxAPI(this);
        if (api == null) {
            launchHostApp();
        } else {
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent rather than the one the
        // activity was created with.
        setIntent(intent);
        IWXAPI api = Wechat.getWxAPI(this);
        if (api == null) {
            launchHostApp();
        } else {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq){
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        resp.toString();
        CallbackContext currentCallbackContext = Wechat.getCurrentCallbackContext();
        // With no pending JS call there is no one to report to, so the app is brought forward and
        // the activity returns without calling finish().
        if (currentCallbackContext == null) {
            launchHostApp();
            return;
        }
        // Only ERR_OK reaches the type-specific handlers. Each other known code gets its own fixed
        // message, and any unknown code gets the generic one.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        onAuthResp(resp);
                        break;
                    case ConstantsAPI.COMMAND_CHOOSE_CARD_FROM_EX_CARD_PACKAGE: // 从微信卡包选择卡券
                        onCardResp(resp);
                        break;
                    case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                        onLaunchMiniProgramResp((WXLaunchMiniProgram.Resp) resp);
                        break;
                    default:
                        // A successful response of any other command type is reported as success
                        // with no payload.
                        currentCallbackContext.success();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                currentCallbackContext.error("用户点击取消并返回");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                currentCallbackContext.error("授权失败");
                break;
            case BaseResp.ErrCode.ERR_COMM:
                currentCallbackContext.error("普通错误");
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                currentCallbackContext.error("发送失败");
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                currentCallbackContext.error("微信不支持");
                break;
            default:
                currentCallbackContext.error("未知错误");
                break;
        }
        // Reached from every branch of the switch, so the activity closes once the callback has
        // been answered.
        finish();
    }

}
