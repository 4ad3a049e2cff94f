/*
 * On every broadcast it receives, whatever the intent's action, this receiver creates a WeChat API
 * instance. It then registers the value that Util.getMetaValue returns for "WAPP_ID" with the
 * given context.
 */
package com.evletix.sdk.wxin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
        msgApi.registerApp(Util.getMetaValue(context,"WAPP_ID","String"));
    }

}
