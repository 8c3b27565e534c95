/*
 * Receives WeChat's answers through the SDK: onCreate hands the launching intent to the
 * application's shared API object, which calls back into onResp, and a successful login answer
 * passes its code to the main activity.
 */
package com.brisator.yzwj.android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.brisator.yzwj.android.BrisatorApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat delivers its answers to <package>.wxapi.WXEntryActivity; a successful login answer
 * hands its code to MainActivity.loginWithCode.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BrisatorApplication) getApplication()).wxApi.handleIntent(getIntent(), this);
        // Finishes right after dispatching, so this activity does not stay on screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or refused logins are dropped without any message.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ((BrisatorApplication) getApplication()).getMainActivity().loginWithCode(((SendAuth.Resp) resp).code);
        }
    }
}
