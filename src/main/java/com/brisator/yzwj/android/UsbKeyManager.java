package com.brisator.yzwj.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to a USB key over the host API: interface 0 with one bulk endpoint each way. The key is
 * sent the UTF-8 text "PIN\nCODE" and answers the raw signature bytes, or nothing for a wrong PIN.
 */
public class UsbKeyManager {
    /**
     * Milliseconds, applied to each bulk transfer.
     */
    private static final int TIMEOUT = 5000;
    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    public String keyId;
    public String lastError;

    public UsbKeyManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /** The index-th attached device, or null. */
    public UsbDevice getDevice(int index) {
        // The index follows the map's iteration order, not the order in which devices were
        // attached.
        List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
        return index < devices.size() ? devices.get(index) : null;
    }

    /** Returns 0 when the key is open and keyId is its serial number; otherwise lastError says why. */
    public int openDevice(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            lastError = "no permission for " + device.getDeviceName();
            return 1;
        }
        if (device.getInterfaceCount() == 0) {
            lastError = "no interface";
            return 2;
        }
        // Only interface 0 is searched and claimed.
        UsbInterface usbInterface = device.getInterface(0);
        in = null;
        out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // If there are several bulk endpoints in one direction, the last one found wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
        }
        if (in == null || out == null) {
            lastError = "no bulk endpoints";
            return 3;
        }
        // Closes any earlier connection before it is replaced, so opening again does not leave one
        // open.
        if (connection != null) connection.close();
        connection = usbManager.openDevice(device);
        // Force-claims the interface, detaching a kernel driver if one holds it.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            lastError = "cannot open " + device.getDeviceName();
            return 4;
        }
        keyId = device.getSerialNumber();
        return 0;
    }

    /** Has the open key sign the login code with the PIN; returns the signature as Base64. */
    public String signLogin(String loginCode, String pin, UsbDevice device) throws Exception {
        // The PIN must not contain a newline, or the key would split it from the code in the wrong
        // place.
        byte[] request = (pin + "\n" + loginCode).getBytes(StandardCharsets.UTF_8);
        // A short write counts as a failure. Requires openDevice to have returned 0.
        if (connection.bulkTransfer(out, request, request.length, TIMEOUT) != request.length) {
            throw new IOException("USB key write failed");
        }
        // The signature must fit in 512 bytes.
        byte[] answer = new byte[512];
        int length = connection.bulkTransfer(in, answer, answer.length, TIMEOUT);
        // A timeout or error (-1) and an empty answer (0) both end up here.
        if (length <= 0) {
            throw new Exception("USB key refused to sign: wrong PIN?");
        }
        // NO_WRAP keeps the result on one line so it can sit inside a JavaScript string.
        return Base64.encodeToString(Arrays.copyOf(answer, length), Base64.NO_WRAP);
    }
}
