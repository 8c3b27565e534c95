/*
 * Hosts a signature pad and returns the drawing to the activity that started it. A "confirm" tag
 * scales the drawing to at most 1200 px wide and encodes it, "reset" clears the pad and keeps the
 * screen open, and any other tag closes it. MainActivity starts it with request code 2 and reads
 * the result in its onActivityResult.
 */
package com.brisator.yzwj.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;

/**
 * Screen for drawing a signature; returns it to the caller as a Base64 PNG in the "image" extra
 * with result code 1, or RESULT_CANCELED with no data on any other button tag.
 */
public class InkActivity extends Activity {
    private SignaturePad signaturePad;

    /**
     * The view's tag picks the action. Reset returns before setResult, so only confirm and cancel
     * end the activity.
     */
    public void btnClick(View v){
        String tag = v.getTag().toString();
        Intent data = null;
        int resultCode = RESULT_CANCELED;
        if("confirm".equals(tag)){
            Bitmap signatureBitmap = signaturePad.getTransparentSignatureBitmap();
            int width = signatureBitmap.getWidth();
            // Caps the width at 1200 px and keeps the aspect ratio: a 2400x800 drawing scales by
            // 0.5 to 1200x400, and narrower drawings pass unchanged.
            if(width > 1200){
                float scale = (float)1200/width;
                Matrix matrix = new Matrix();
                matrix.setScale(scale,scale);
                signatureBitmap = Bitmap.createBitmap(signatureBitmap,0,0,signatureBitmap.getWidth(),signatureBitmap.getHeight(),matrix, true);
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG keeps the transparent background, and the quality value of 100 has no effect on
            // this lossless format.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG,100,byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The launching intent is reused as the result data, so any extras the caller put in
            // it also travel back.
            data = getIntent();
            // NO_WRAP keeps the text on one line, because MainActivity places it inside a
            // single-quoted JavaScript string.
            data.putExtra("image", Base64.encodeToString(byteArray, Base64.NO_WRAP));
            resultCode = 1;
        }else if("reset".equals(tag)){
            signaturePad.clear();
            return;
        }
        setResult(resultCode,data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ink);
        signaturePad = findViewById(R.id.signature_pad);
    }
}
