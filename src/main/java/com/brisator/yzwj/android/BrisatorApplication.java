/*
 * Process-wide holder shared by the activities: it keeps a reference to the current MainActivity
 * and the WeChat API handle, which initWxApi creates from the stored app id and which must be
 * called before wxApi is used.
 */
package com.brisator.yzwj.android;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BrisatorApplication extends Application {
    private MainActivity mainActivity = null;
    private String wxAppId = "YOUR_WX_APP_ID";
    public IWXAPI wxApi;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void initWxApi(){
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
