package com.brisator.yzwj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.brisator.yzwj.android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** WeChat login; the test stands in for the WeChat app as the WeChat SDK sees it. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final MainActivity activity = Shell.start();

    private void installWeChat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer, sent through the SDK's own channel from a context of WeChat's package. */
    private WXEntryActivity answer(SendAuth.Resp resp) {
        Context wechat = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.brisator.yzwj.android";
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(wechat, args);
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, sent).setup().get();
    }

    @Test
    public void withoutWeChatLoginToastsAndSendsNothing() {
        Shell.api(activity).wxLogin();
        assertEquals("未安装微信！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void weChatAnswerWithCodeLoadsAuthorizeUrl() throws Exception {
        installWeChat();
        Shell.api(activity).wxLogin();
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C42";
        WXEntryActivity entry = answer(resp);
        assertEquals("https://office.example/Mobile/AppWxLoginAuthorize?code=C42", Shell.web(activity).getLastLoadedUrl());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledAnswerLoadsNothing() throws Exception {
        installWeChat();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.code = "C42";
        assertTrue(answer(resp).isFinishing());
        assertEquals("file:///android_asset/index.html", Shell.web(activity).getLastLoadedUrl());
    }
}
