/*
 * Tests the bridge's uKeyLogin against Robolectric's USB manager. attachKey builds a device with
 * one vendor interface and two bulk endpoints, ShadowUsbKey holds the PIN and produces the
 * expected signature, and callback rebuilds the JavaScript the page should get. A present key
 * signs at once, and a missing key is awaited through a single attach broadcast. Permission or PIN
 * problems end in a toast.
 */
package com.brisator.yzwj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.brisator.yzwj.android.stubs.ShadowUsbKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Base64;

/** USB key login against the key stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UsbKeyLoginTest {
    private final MainActivity activity = Shell.start();
    private final ShadowWebView web = Shell.web(activity);
    private final Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);

    @Before
    public void keyHoldsTheAppsPin() {
        // Set before each test because the last test changes it and the field is static.
        ShadowUsbKey.pin = "123";
    }

    private void attachKey(String serial, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "key", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // Address 0x81 has the IN direction bit set and 0x01 does not, which gives the one bulk
        // endpoint each way that openDevice needs.
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "key", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The serial is given to the builder and also returned by the reader, so keyId equals it.
        UsbDevice key = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "key", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // Without permission, openDevice stops at its first check.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(key, permitted);
    }

    private String callback(String serial, String code) throws Exception {
        // java.util.Base64's basic encoder gives the same text as the Android NO_WRAP encoding
        // used in UsbKeyManager.
        return "window.uKeyLoginCallback('" + serial + "','" + Base64.getEncoder().encodeToString(ShadowUsbKey.sign(code)) + "')";
    }

    @Test
    public void attachedKeySignsLoginCode() throws Exception {
        attachKey("K1", true);
        Shell.api(activity).uKeyLogin("abc");
        // With the key present, the answer comes synchronously, with no looper idle.
        assertEquals(callback("K1", "abc"), web.getLastEvaluatedJavascript());
    }

    @Test
    public void withoutKeyLoginWaitsForAttachOnce() throws Exception {
        Shell.api(activity).uKeyLogin("abc");
        // With no key yet, nothing reaches the page until a key is attached.
        assertNull(web.getLastEvaluatedJavascript());
        attachKey("K2", true);
        activity.sendBroadcast(attached);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(callback("K2", "abc"), web.getLastEvaluatedJavascript());
        // The attach receiver is unregistered after its one use.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(attached).isEmpty());
    }

    @Test
    public void keyWithoutPermissionOrWithOtherPinToasts() {
        attachKey("K3", false);
        Shell.api(activity).uKeyLogin("abc");
        // The permission failure reaches the toast as text starting with error:.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error:"));
        attachKey("K3", true);
        ShadowUsbKey.pin = "999";
        Shell.api(activity).uKeyLogin("abc");
        // A PIN other than the key's makes it answer nothing, and UsbKeyManager's exception
        // message is toasted.
        assertEquals("USB key refused to sign: wrong PIN?", ShadowToast.getTextOfLatestToast());
        assertNull(web.getLastEvaluatedJavascript());
    }
}
