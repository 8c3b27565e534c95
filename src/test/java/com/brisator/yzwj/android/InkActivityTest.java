/*
 * Drives the signature screen end to end. openPad asks the page bridge for a signature image,
 * builds InkActivity from the intent the main activity started, sizes the pad and draws one
 * stroke. The tests then press the screen's tagged buttons and feed the result back into
 * MainActivity.onActivityResult, checking which JavaScript the page receives.
 */
package com.brisator.yzwj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Signature capture: InkActivity started by the page, its PNG handed back to the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InkActivityTest {
    private final MainActivity main = Shell.start();
    private InkActivity ink;
    private SignaturePad pad;

    private void openPad(int width, int height) {
        Shell.api(main).getSignImage();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 is the one passed back to onActivityResult further down.
        assertEquals(2, started.requestCode);
        ink = Robolectric.buildActivity(InkActivity.class, started.intent).setup().get();
        pad = ink.findViewById(R.id.signature_pad);
        // The pad gets an explicit size, which fixes the size of the bitmap it exports.
        pad.layout(0, 0, width, height);
        long t = 1000;
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves 10 ms apart each step by (50, 20), so the stroke runs from (100, 100)
            // to (1100, 500), where ACTION_UP lands.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 50, 100 + i * 20, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 1100, 500, 0));
    }

    private void click(String tag) {
        ink.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    @Test
    public void confirmHandsPageInkedPngCappedAt1200Wide() {
        // A 2400x800 pad exports at 1200 wide, and keeping its 3:1 shape gives 400 high.
        openPad(2400, 800);
        assertFalse(pad.isEmpty());
        click("confirm");
        ShadowActivity result = shadowOf(ink);
        // Success comes back as code 1, the same code handed to onActivityResult below.
        assertEquals(1, result.getResultCode());
        String image = result.getResultIntent().getStringExtra("image");
        byte[] png = Base64.decode(image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1200, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        int[] pixels = new int[1200 * 400];
        bitmap.getPixels(pixels, 0, 1200, 0, 0, 1200, 400);
        // At least one pixel with nonzero alpha shows that the stroke reached the PNG.
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> p >>> 24 != 0));
        main.onActivityResult(2, 1, result.getResultIntent());
        assertEquals("window.callbackGetSignImage('" + image + "')", Shell.web(main).getLastEvaluatedJavascript());
    }

    @Test
    public void resetClearsAndCancelReturnsNothing() {
        openPad(600, 400);
        click("reset");
        assertTrue(pad.isEmpty());
        // Reset clears the pad but leaves the screen open.
        assertFalse(ink.isFinishing());
        click("cancel");
        assertTrue(ink.isFinishing());
        assertEquals(0, shadowOf(ink).getResultCode());
        main.onActivityResult(2, 0, shadowOf(ink).getResultIntent());
        // A cancel with code 0 makes the main activity call no page function.
        assertNull(Shell.web(main).getLastEvaluatedJavascript());
    }
}
