/*
 * Exercises MainActivity's WebView shell. Start-up loads the bundled asset page. Permissions are
 * checked only when that page finishes, and the office site loads once all of them are held. Other
 * tests cover the back key's per-URL rules and two-press exit, the bridge's refreshAll, tel: and
 * SSL handling in the WebViewClient, and how links opened in new windows are routed.
 */
package com.brisator.yzwj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The WebView shell: start, back key, refresh and links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own started activity.
     */
    private final MainActivity activity = Shell.start();
    private final ShadowWebView web = Shell.web(activity);
    private final WebView view = activity.findViewById(R.id.myWebView);

    /**
     * Calling onPageFinished by hand plays the asset page finishing, which starts the permission
     * check.
     */
    private void finishAssetPage() {
        web.getWebViewClient().onPageFinished(view, "file:///android_asset/index.html");
    }

    @Test
    public void startLoadsAssetPageThenOfficeSiteOncePermissionsAreGranted() {
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" JgrdApp/3.0"));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        finishAssetPage();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Three permissions are asked for; answering 0, PERMISSION_GRANTED, for each lets the
        // office site load.
        assertEquals(3, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0, 0});
        assertEquals("https://office.example/Mobile", web.getLastLoadedUrl());
    }

    @Test
    public void refusedPermissionShowsSettingsToastAndLoadsNothing() {
        finishAssetPage();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // One refusal is enough for the settings toast, and the asset page stays loaded.
        assertEquals("有权限未被授予，请至系统设置中手动配置！", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    }

    @Test
    public void permissionsAlreadyHeldLoadOfficeSiteWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        finishAssetPage();
        // With all three already granted, no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("https://office.example/Mobile", web.getLastLoadedUrl());
    }

    @Test
    public void backReloadsErrorPageOrGoesToWorkflowsOrFinishesOnSecondPress() {
        view.loadUrl("about:网页无法打开");
        // On the error page, back reloads it rather than leaving it.
        activity.onBackPressed();
        assertEquals(1, web.getReloadInvocations());
        view.loadUrl("https://office.example/Mobile/X");
        activity.onBackPressed();
        // Any page under /Mobile goes to /Mobile/Workflows, and other office pages go to
        // /Workflows.
        assertEquals("https://office.example/Mobile/Workflows", web.getLastLoadedUrl());
        view.loadUrl("https://office.example/X");
        activity.onBackPressed();
        assertEquals("https://office.example/Workflows", web.getLastLoadedUrl());
        // Once on /Workflows, back no longer navigates: the first press shows the press-again
        // toast and the second finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeFirstPageCommitsAsksForSecondPress() {
        // Clearing the shadow's originalUrl plays a WebView with no committed page yet; back must
        // still reach the two-press exit.
        ReflectionHelpers.setField(web, "originalUrl", null);
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPressesMoreThanTwoSecondsApartDoNotFinish() throws InterruptedException {
        view.loadUrl("https://elsewhere.example/");
        activity.onBackPressed();
        // Sleeping 2.1 s of real time puts the second press outside the two-second window, so it
        // counts as a first press again.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshAllClearsCacheAndReloads() {
        Shell.api(activity).refreshAll();
        assertTrue(web.wasClearCacheCalled());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void telLinksDialAndSslErrorsCancel() {
        WebViewClient client = web.getWebViewClient();
        // Returning true keeps tel: links out of the WebView; they open the dialer with
        // ACTION_DIAL instead of placing a call.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:12345"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());
        boolean[] cancelled = {false};
        // The error argument is null here, so the cancel path must not need it.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void newWindowLinksGoToToastPdfViewerMainWebViewOrOutsideApp() {
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(), 0, transport);
        web.getWebChromeClient().onCreateWindow(view, false, true, message);
        // The transport hands back the WebView that onCreateWindow created, and that window's own
        // client decides where each link goes.
        WebView window = transport.getWebView();
        WebViewClient client = shadowOf(window).getWebViewClient();

        // Word links are refused with a toast and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(window, "https://office.example/Workflows/ViewWorkflowFileWord/1"));
        assertEquals("不支持word文件！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Workflow views open PdfActivity with the link as its data URI.
        client.shouldOverrideUrlLoading(window, "https://office.example/Workflows/ViewWorkflow/7");
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://office.example/Workflows/ViewWorkflow/7", pdf.getDataString());

        // https office pages under /Mobile load in the main WebView, not the new window.
        client.shouldOverrideUrlLoading(window, "https://office.example/Mobile/News");
        assertEquals("https://office.example/Mobile/News", web.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(window, "http://office.example/Mobile/News");
        // The same page over plain http is treated as outside the app, and with no app to handle
        // it nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Shell.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/a")));
        client.shouldOverrideUrlLoading(window, "https://other.example/a");
        // Once an app resolves the URL, it is opened with ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());
    }
}
