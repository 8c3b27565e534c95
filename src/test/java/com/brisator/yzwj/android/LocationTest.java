/*
 * Checks the location bridge. A GPS fix planted as the last known location is read by
 * getCurrentLocation and reaches the page through window.callbackCurrentLocation already
 * converted, while having no fix shows a toast instead. A third test calls CoordinateConverter
 * directly.
 */
package com.brisator.yzwj.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Location: the client's GCJ-02 fix reaches the page as WGS-84. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final MainActivity activity = Shell.start();

    @Test
    public void gpsFixReachesPageConverted() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.404);
        fix.setLatitude(39.915);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Shell.api(activity).getCurrentLocation();
        // Runs the main looper's pending work; the page call is only read after that.
        shadowOf(Looper.getMainLooper()).idle();
        Matcher call = Pattern.compile("window\\.callbackCurrentLocation\\(\\{lat:(.*),lon:(.*)\\}\\)")
                .matcher(Shell.web(activity).getLastEvaluatedJavascript());
        assertEquals(true, call.matches());
        // 39.915 drops to about 39.9136 and 116.404 to about 116.3978, within 1e-4.
        assertEquals(39.9136, Double.parseDouble(call.group(1)), 1e-4);
        assertEquals(116.3978, Double.parseDouble(call.group(2)), 1e-4);
    }

    @Test
    public void noFixToastsItsType() {
        Shell.api(activity).getCurrentLocation();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast ends with the error code, here 62, and the page gets no call.
        assertEquals("位置服务获取失败：62", ShadowToast.getTextOfLatestToast());
        assertNull(Shell.web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void pointOutsideChinaIsUnchanged() {
        // Longitude 2.3522 lies below the 72.004 bound, so both values come back exactly, with
        // zero tolerance.
        assertArrayEquals(new double[]{2.3522, 48.8566}, CoordinateConverter.convert(2.3522, 48.8566), 0);
    }
}
