/*
 * Drives the page's file input through the WebChromeClient. onShowFileChooser starts the camera
 * for request code 1 with a FileProvider output URI, and onActivityResult answers the page's
 * ValueCallback. The test writes the photo itself and checks the scaled file the page gets. It
 * also checks the null answers for no camera, an empty photo and a cancel.
 */
package com.brisator.yzwj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/** Photo upload: the page's file input, the camera round trip and the scaled photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
    private final MainActivity activity = Shell.start();
    /**
     * Tells a null answer apart from no answer at all; each round resets it first.
     */
    private boolean answered;
    private Uri[] files;
    private final ValueCallback<Uri[]> page = uris -> {
        answered = true;
        files = uris;
    };

    private void chooseFile() {
        WebView view = activity.findViewById(R.id.myWebView);
        // Returning true means the app keeps the callback and must answer it later.
        assertTrue(Shell.web(activity).getWebChromeClient().onShowFileChooser(view, page, null));
    }

    /** One test: FileProvider keeps its roots in a static cache that outlives Robolectric's temp dirs. */
    @Test
    public void cameraPhotoIsScaledTo1600AndHandedToPageOrNullWithoutPhotoOrCameraOrForEmptyPhoto() throws Exception {
        chooseFile();
        assertEquals("未找到系统相机！", ShadowToast.getTextOfLatestToast());
        assertTrue(answered);
        // With no camera installed, the page is answered at once with null, after a toast.
        assertNull(files);
        Shell.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        chooseFile();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI under the app's FileProvider authority, which equals the
        // package name.
        assertEquals("content://com.brisator.yzwj.android", output.getScheme() + "://" + output.getAuthority());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // Writes a 3200x2400 PNG where the camera would save its photo.
            Bitmap.createBitmap(3200, 2400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result data is null, so the photo is found through the output URI, not the intent.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(1, files.length);
        assertEquals(output.getLastPathSegment(), files[0].getLastPathSegment());
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(files[0].getPath(), photo);
        // 3200x2400 halves to 1600x1200, keeping 4:3, and stays PNG.
        assertEquals("1600x1200 image/png", photo.outWidth + "x" + photo.outHeight + " " + photo.outMimeType);
        answered = false;
        chooseFile();
        Uri empty = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Leaves a zero-byte file, the empty photo, before the camera is cancelled.
        activity.getContentResolver().openOutputStream(empty).close();
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(files);
        answered = false;
        chooseFile();
        // A cancel with nothing written also gives the page null.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(files);
    }
}
