/*
 * Hosts the office web app in a WebView and gives it native features through a JavaScript bridge:
 * location, signature capture, WeChat login, USB key login, camera upload and PDF viewing. Each of
 * these answers asynchronously and pushes its result into the page by calling a window callback
 * through evaluateJavascript. The first page is a bundled asset. When it finishes loading, runtime
 * permissions are checked, and the mobile site is loaded once all of them are granted. Links that
 * open a new window land in a hidden second WebView, whose client sends workflow documents to
 * PdfActivity, office links back to the main view and other links to an external app.
 */
package com.brisator.yzwj.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends Activity {
    private WebView webView = null;
    /**
     * Never attached to the layout. It only receives popup windows from onCreateWindow, so that
     * its own client can route each popup's first URL.
     */
    private WebView pdfWebView = null;
    /**
     * Same object as this, kept so that inner classes and callbacks can refer to the activity.
     */
    private MainActivity myActivity = null;
    LocationClient mLocationClient = null;
    /**
     * Stays true until all requested permissions are held. While it is true, every finished page
     * runs the check again, and once it is cleared the redirect to the mobile site happens only
     * once.
     */
    private boolean needPermissionCheck = true;
    private UkeyJsBridge ukeyJsBridge = null;

    public class UkeyJsBridge{
       Activity activity;
       public UkeyJsBridge(Activity activity_in){
           activity = activity_in;
       }

       /**
        * Both are created lazily on the first uKeyLogin, so handleUsbAttached relies on that call
        * having run first.
        */
       UsbManager usbManager = null;
       UsbKeyManager usbKeyManager = null;
       /**
        * Login code from the page, kept so the login can be retried when a key is plugged in
        * later.
        */
       String loginCode = null;
       /**
        * Records whether usbReceiver is registered, so it is unregistered at most once.
        * Unregistering a receiver that is not registered throws.
        */
       boolean receiverRegistered = false;

       /**
        * Retries the login on every USB attach broadcast while a login is waiting, whichever
        * device caused it.
        */
       BroadcastReceiver usbReceiver = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {
               if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                   handleUsbAttached();
               }
           }
       };

        /**
         * Clears the WebView cache, including its disk files, and then reloads the current page on
         * the UI thread.
         */
        @JavascriptInterface
        public void refreshAll() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache(true);
                    webView.reload();
                }
            });
        }

        /**
         * Starts a new location request. The fix arrives in BaiduLocationListener, which passes it
         * to window.callbackCurrentLocation.
         */
        @JavascriptInterface
        public void getCurrentLocation() {
            mLocationClient.restart();
        }

        /**
         * Request code 2 sends InkActivity's result to onActivityResult, which hands the Base64
         * PNG to window.callbackGetSignImage.
         */
        @JavascriptInterface
        public void getSignImage(){
            Intent intent = new Intent();
            intent.setClass(activity,InkActivity.class);
            MainActivity.this.startActivityForResult(intent, 2);
        }

        /**
         * Sends a WeChat authorization request for user info when WeChat is installed, and
         * otherwise only shows a toast.
         */
        @JavascriptInterface
        public void wxLogin(){
            if(app.wxApi.isWXAppInstalled()){
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "test";
                app.wxApi.sendReq(req);
            }else{
                Toast.makeText(myActivity,"未安装微信！",Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Tries the first device the key manager reports: opens it, signs the stored login code,
         * and on success gives the key id and token to window.uKeyLoginCallback and stops
         * listening for attach broadcasts. It returns false when there is no device, when opening
         * fails or when signing throws, and the last two cases also show the error in a toast.
         */
        boolean handleUsbAttached(){
            UsbDevice device = usbKeyManager.getDevice(0);
            if(device != null){
                Toast msg;
                // Zero means the device opened. Any other value leaves the reason in lastError,
                // which the else branch shows.
                if(usbKeyManager.openDevice(device)==0){
                    try {
                        String token = usbKeyManager.signLogin(loginCode, "123", device);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // evaluateJavascript has to run on the UI thread, so the call is
                                // posted there, with the token captured by the Runnable.
                                webView.evaluateJavascript("window.uKeyLoginCallback('"+usbKeyManager.keyId+"','"+token+"')",null);
                            }
                        });
                        if(receiverRegistered){
                            activity.unregisterReceiver(usbReceiver);
                            receiverRegistered = false;
                        }
                        return true;
                    } catch (Exception e) {
                        msg = Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG);
                    }
                }else {
                    msg = Toast.makeText(activity, "error:" + usbKeyManager.lastError, Toast.LENGTH_LONG);
                }
                msg.show();
            }
            return false;
        }

        /**
         * Entry point for key login from the page. It stores the code and tries any key that is
         * already plugged in. If that fails, it registers usbReceiver so the next attach tries
         * again.
         */
        @JavascriptInterface
        public void uKeyLogin(String loginCode_in) {
            if(usbManager == null){
                usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            }
            if(usbKeyManager == null){
                usbKeyManager = new UsbKeyManager(usbManager);
            }

            // 从Js端提供的登录码保存下来
            loginCode = loginCode_in;
            // Because the receiver is registered only after a failed attempt, a key already in the
            // port logs in without waiting for a broadcast.
            if(!handleUsbAttached())
            {
                // 注册接收器接收USB设备插入通知
                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                activity.registerReceiver(usbReceiver,filter);
                receiverRegistered = true;
            }
        }
   }

    /**
     * Handles fixes from mLocationClient. Only GPS and network fixes count: any other type shows
     * its type code in a toast and leaves the client running, while a good fix stops the client
     * before passing coordinates to the page.
     */
    public class BaiduLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            if(locType!=BDLocation.TypeGpsLocation&&locType!=BDLocation.TypeNetWorkLocation) {
                Toast.makeText(myActivity, "位置服务获取失败：" + locType, Toast.LENGTH_SHORT).show();
            }else{
                mLocationClient.stop();
                // Index 0 is used as longitude and index 1 as latitude, the same order as the
                // arguments.
                double[] lonlat = CoordinateConverter.convert(location.getLongitude(),location.getLatitude());
                webView.evaluateJavascript("window.callbackCurrentLocation({lat:" + lonlat[1] + ",lon:" + lonlat[0] + "})", null);
            }
        }
    }

    /**
     * Time of the last back press that only showed the exit hint. At 0 the first press always
     * shows the hint.
     */
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed(){
        String url="";
        if(webView!=null){
            String title = webView.getTitle();
            if(title!=null && title.contains("网页无法打开")){
                Toast.makeText(MainActivity.this, "开始刷新页面", Toast.LENGTH_SHORT).show();
                webView.reload();
                return;
            }
            url = webView.getUrl();
        }
        // Before the first page commits, the WebView has no title and no URL yet.
        if(url==null) url="";
        // Mobile pages return to the mobile Workflows list and desktop pages to the desktop one. A
        // URL already ending in /Workflows falls through to the exit logic.
        if(url.startsWith("https://office.example/") && !url.endsWith("/Workflows")){
            if(url.startsWith("https://office.example/Mobile"))
                webView.loadUrl("https://office.example/Mobile/Workflows");
            else
                webView.loadUrl("https://office.example/Workflows");
        }else if(System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }else {
            finish();
        }
    }

    /**
     * Pending file-chooser callback from the page. Each request is answered once, with null
     * meaning cancelled, and the field is cleared afterwards.
     */
    private ValueCallback<Uri[]> fileCallback;

    private WebChromeClient chromeClient = new WebChromeClient() {
        // Popups open in the hidden pdfWebView: the transport is handed that view and the message
        // is sent, so the popup's first URL goes through pdfWebView's shouldOverrideUrlLoading.
        // Returning true tells WebView that a window was supplied.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(pdfWebView);
            resultMsg.sendToTarget();
            return true;
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        // Every file input is served by the camera, whatever the chooser's accept types are. The
        // previous capture file is deleted and a new timestamped PNG path is prepared under images
        // on external storage. The camera writes to that path, and onActivityResult with request
        // code 1 answers the callback.
        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if(imageFile!=null && imageFile.exists()){
                imageFile.delete();
            }
            imageFile = new File(Environment.getExternalStorageDirectory()+"/images/"+getTimeStamp() + ".png");
            // The camera only writes the file, so the folder has to exist before the capture
            // starts.
            if (!imageFile.getParentFile().exists())
                imageFile.getParentFile().mkdirs();

            fileCallback = filePathCallback;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("mime_type", "image/png");
            // With EXTRA_OUTPUT the camera writes the full-size photo to this URI instead of
            // returning a thumbnail, and the grant flags let it write through a content URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //判断系统是否已经有系统相机应用
            if (intent.resolveActivity(getPackageManager()) != null) {
                MainActivity.this.startActivityForResult(intent, 1);
            } else {
                Toast.makeText(myActivity, "未找到系统相机！", Toast.LENGTH_SHORT).show();
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            return true;
        }
    };

    /**
     * From Android N on, file URIs cannot be handed to other apps, so a FileProvider content URI
     * is built instead. The authority string must match the provider declared for the app. Older
     * versions use the plain file URI.
     */
    private Uri getImageUri(){
        Uri uri;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            uri= FileProvider.getUriForFile(myActivity,"com.brisator.yzwj.android",imageFile);
        }else{
           uri=Uri.fromFile(imageFile);
        }
        return uri;
    }


    /**
     * Request 1 is the camera for a file chooser and request 2 is the signature screen. Request 0
     * from PdfActivity falls through without effect.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){

        if (requestCode == 1 ) {
            if (fileCallback == null) {
                return;
            }
            // The file exists only if the camera wrote it, because the code never creates it. A
            // cancelled capture therefore leaves no file, and null goes back to the page.
            if(imageFile!=null &&  imageFile.exists()) {
                //压缩图片
                try {
                    Bitmap newBm = BitmapFactory.decodeFile(imageFile.getPath());
                    if (newBm == null) {
                        throw new IOException("not an image: " + imageFile);
                    }
                    int width = newBm.getWidth();
                    int height = newBm.getHeight();
                    // The longer side is capped at 1600 px: a 4000x3000 photo scales by 0.4 to
                    // 1600x1200, and smaller photos are rewritten at their own size.
                    int maxLength = Math.max(width, height);
                    if (maxLength > 1600) {
                        float scale = (float) 1600 / maxLength;
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale,scale);
                        newBm = Bitmap.createBitmap(newBm,0,0,newBm.getWidth(),newBm.getHeight(),matrix,true);
                    }
                    // Overwrites the capture file in place (append is false), so the page receives
                    // the reduced PNG at the same path.
                    try (FileOutputStream out = new FileOutputStream(imageFile.getPath(), false)) {
                        if (!newBm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            throw new IOException("cannot write " + imageFile);
                        }
                        out.flush();
                    }
                    fileCallback.onReceiveValue(new Uri[]{Uri.fromFile(imageFile)});
                }catch(IOException ioex){
                    // An empty, undecodable or unwritten photo is handed on as a cancelled pick.
                    fileCallback.onReceiveValue(null);
                }
            }else{
                fileCallback.onReceiveValue(null);
            }
            // Cleared on every path, so a later chooser starts fresh and this one is never
            // answered twice.
            fileCallback = null;
        }else if(requestCode==2 && resultCode>0) {
            String imageBase64 = data.getStringExtra("image");
            // Base64 text contains no quotes and, with NO_WRAP, no line breaks, so it fits inside
            // the single-quoted argument.
            webView.evaluateJavascript("window.callbackGetSignImage('"+imageBase64+"')",null);
        }
    }
    /**
     * Current capture target, shared by onShowFileChooser, getImageUri and onActivityResult, and
     * replaced on each chooser request.
     */
    private File imageFile = null;
    /**
     * Fourteen-digit local time down to the second, used as the capture file name.
     */
    public static String getTimeStamp(){
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return  timeStampFormat.format(new Date());
    }

    private BrisatorApplication app = null;

    /**
     * Loads the office WeChat authorize page with the code appended unchanged as a query
     * parameter.
     */
    public void loginWithCode(String code){
        webView.loadUrl("https://office.example/Mobile/AppWxLoginAuthorize?code="+code);
    }

    /**
     * The order of setup matters. The app's WeChat API and activity reference are set first, and
     * the location client is configured before the bridge can restart it. The JavaScript interface
     * is added before the first load, because an interface only appears in pages loaded after it
     * is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (BrisatorApplication)getApplication();
        app.setMainActivity(this);

        // 初始化微信API
        app.initWxApi();

        myActivity = this;
        mLocationClient = new LocationClient(getApplicationContext());

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度

        option.setCoorType("gcj02");//设置返回经纬度坐标类型：国测局坐标

        option.setScanSpan(0);//设置发起定位请求的间隔，单位ms

        option.setOpenGps(true);//设置使用gps

        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BaiduLocationListener());

        webView = findViewById(R.id.myWebView);
        // Created in code and never shown; onCreateWindow hands it every popup.
        pdfWebView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Without multiple-window support, onCreateWindow is not called for target=_blank links or
        // window.open.
        settings.setSupportMultipleWindows(true);
        // The first replace strips "Mobile" and the second adds it back, so the agent ends up with
        // exactly one "Mobile Safari" whether it had one before or not. For example, "...
        // Safari/x" becomes "... Mobile Safari/x", and then the app marker is appended.
        String ua = settings.getUserAgentString();
        ua=ua.replace("Mobile Safari","Safari");
        ua=ua.replace("Safari","Mobile Safari");
        settings.setUserAgentString(ua+" JgrdApp/3.0");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bundled start page finishing triggers the check. While any permission is
                // missing, each finished page asks again, and the mobile site loads here only when
                // all three are already held.
                if (needPermissionCheck) {
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
                    ArrayList<String> checkList = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        if (ContextCompat.checkSelfPermission(myActivity, permission) != PackageManager.PERMISSION_GRANTED)
                            checkList.add(permission);
                    }
                    if (checkList.size() > 0) {
                        // The answer arrives in onRequestPermissionsResult, which loads the mobile
                        // site when everything is granted.
                        ActivityCompat.requestPermissions(myActivity, checkList.toArray(new String[checkList.size()]), 1);
                    } else {
                        needPermissionCheck = false;
                        webView.loadUrl("https://office.example/Mobile");
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 拨打电话
                if(url.startsWith("tel:")){

                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                    myActivity.startActivity(intent);

                    return true;    // 返回true将拦截 url 地址的加载
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(chromeClient);
        ukeyJsBridge = new UkeyJsBridge(this);
        webView.addJavascriptInterface(ukeyJsBridge,"AndroidAPI");

        // Set before the asset page loads, so that page's onPageFinished runs the permission
        // check.
        needPermissionCheck = true;
        webView.loadUrl("file:///android_asset/index.html");

        // Handles each popup's first navigation and always returns true, so pdfWebView never loads
        // a page itself. Word workflow files are refused with a toast, other ViewWorkflow URLs
        // open in PdfActivity, office URLs load in the main WebView, and anything else goes to an
        // external app if one can handle it.
        pdfWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked first, because a Word URL also contains the ViewWorkflow path tested
                // next.
                if(url.contains("/Workflows/ViewWorkflowFileWord/")){
                    Toast.makeText(myActivity, "不支持word文件！", Toast.LENGTH_LONG).show();
                    return true;
                }
                if(url.contains("/Workflows/ViewWorkflow")){
                    Intent webViewIntent = new Intent();
                    webViewIntent.setClass(myActivity, PdfActivity.class);
                    // 获得跳转页面url
                    webViewIntent.setData(Uri.parse(url));
                    // onActivityResult does not act on request code 0.
                    myActivity.startActivityForResult(webViewIntent,0);
                    // 返回true将拦截 url 地址的加载
                    return true;
                }
                if(isOfficeUrl(url)){
                    webView.loadUrl(url);
                }else{
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // With no app able to open the link, nothing happens, but the load is still
                    // blocked.
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        myActivity.startActivity(browserIntent);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Matches only https URLs whose host equals the office host, ignoring case. An http link or a
     * subdomain counts as external, and so does null.
     */
    private static boolean isOfficeUrl(String url){
        if(url == null){
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "office.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onDestroy(){
        // A login still waiting for a key stops listening with the screen.
        if(ukeyJsBridge.receiverRegistered){
            unregisterReceiver(ukeyJsBridge.usbReceiver);
            ukeyJsBridge.receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isAccept = true;
        for(int r :grantResults){
            if(r!= PackageManager.PERMISSION_GRANTED) {
                isAccept = false;
                break;
            }
        }
        if(isAccept) {
            needPermissionCheck = false;
            webView.loadUrl("https://office.example/Mobile");
        }else
            Toast.makeText(this,"有权限未被授予，请至系统设置中手动配置！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        super.unregisterReceiver(receiver);
    }
}
