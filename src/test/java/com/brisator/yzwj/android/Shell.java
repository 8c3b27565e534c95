package com.brisator.yzwj.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its launcher does and reaches what the page sees: the WebView and AndroidAPI. */
class Shell {
    static MainActivity start() {
        // Starts from the launch intent, as the launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brisator.yzwj.android");
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.myWebView));
    }

    static MainActivity.UkeyJsBridge api(MainActivity activity) {
        // "AndroidAPI" is the name under which the page reaches the bridge.
        return (MainActivity.UkeyJsBridge) web(activity).getJavascriptInterface("AndroidAPI");
    }

    /** Lets an app answer the intent, as an installed camera or browser would. */
    static void installHandler(Intent intent) {
        // A resolvable activity in another package, so lookups for this intent find a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
