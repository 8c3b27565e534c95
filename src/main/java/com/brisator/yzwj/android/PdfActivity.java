/*
 * Downloads the document at the intent's data URI using the office-site cookies, saves it in the
 * cache directory and shows it page by page with PdfRenderer in a ViewPager2. OkHttp delivers the
 * response on a background thread, so toasts, finish and the renderer setup are all posted back to
 * the UI thread. A non-PDF response, a broken file or a zero-page file closes the screen with a
 * toast, while network and other errors only show the message. The renderer is shared with the
 * page adapter and is closed when it is replaced or when the activity is destroyed.
 */
package com.brisator.yzwj.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import image.viewer.widget.view.PageImageView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfActivity extends Activity {
    ViewPager2 pagerView;
    PdfActivity activity;
    /**
     * Owned by the activity. The adapter uses it to open pages one at a time, so it must stay open
     * while the adapter is attached.
     */
    private PdfRenderer renderer;

    /**
     * Runs on the UI thread. It closes any earlier renderer, opens the file read-only, and either
     * sets a page adapter or finishes with a toast.
     */
    public void showPdf(File file) {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            // An unreadable or broken file is reported like an empty one; the renderer never
            // took the descriptor, so it is closed here.
            try {
                if (descriptor != null)
                    descriptor.close();
            } catch (IOException closeError) {

            }
        }
        // A file with zero pages is treated the same as one that failed to open.
        if (renderer == null || renderer.getPageCount() == 0) {
            Toast.makeText(activity, "无法解析文件！", Toast.LENGTH_LONG).show();
            activity.finish();
        } else {
            pagerView.setAdapter(new PdfPageAdapter(this, renderer));
        }
    }

    public void closeBtnClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        pagerView = findViewById(R.id.pdfViewer);
        activity = this;

        Uri url = getIntent().getData();


        OkHttpClient client = new OkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url.toString());
        // Sends the office-site cookies so the download uses the logged-in session.
        // Not logged in means no cookie, and the request goes without the header.
        String cookie = CookieManager.getInstance().getCookie("office.example");
        if (cookie != null)
            builder.addHeader("Cookie", cookie);
        Request request = builder.build();

        // Asynchronous: both callbacks below run on an OkHttp thread, not the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] buf = new byte[4096];

                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // The content type must equal application/pdf exactly, so a value with
                    // parameters after it fails this comparison and the screen closes. A missing
                    // content type throws and is caught below.
                    if(!"application/pdf".equals(response.body().contentType().toString())){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "不支持此格式文件！", Toast.LENGTH_LONG).show();
                                activity.finish();
                            }
                        });
                        return;
                    }
                    // Fixed name, so each download overwrites the previously cached file.
                    final File file = new File(activity.getCacheDir(), "1.pdf");
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    int leng;
                    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                    while ((leng = is.read(buf)) != -1) {
                        fos.write(buf, 0, leng);
                    }
                    fos.flush();
                    // Closed before showPdf so the whole file is on disk when the renderer opens
                    // it. The second close in finally has no effect.
                    fos.close();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A screen closed during the download must not open a renderer.
                            if (!activity.isDestroyed())
                                showPdf(file);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // 回调运行在后台线程，提示需切回主线程
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Releases the connection on every path, including the early return for a
                    // non-PDF type.
                    response.close();
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {

                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closing the renderer here releases its file descriptor when the screen goes away.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        super.onDestroy();
    }

    class PdfPageViewHolder extends RecyclerView.ViewHolder {
        public PdfPageViewHolder(PageImageView v) {
            super(v);
            // ViewPager2 requires its pages to fill it, hence MATCH_PARENT in both directions.
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private class PdfPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final int pageCount;
        private final PdfRenderer renderer;

        private PdfPageAdapter(Context context, PdfRenderer renderer) {
            this.context = context;
            // The page count is read once, when the adapter is created.
            this.pageCount = renderer.getPageCount();
            this.renderer = renderer;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PdfPageViewHolder(new PageImageView(context));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // PdfRenderer allows only one open page at a time, so each page is opened, drawn and
            // closed within a single bind.
            PdfRenderer.Page page = renderer.openPage(position);
            // Renders at twice the page size in each direction: a 595x842 page gives a 1190x1684
            // ARGB bitmap of about 8 MB.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            // With null clip and transform, the whole page is scaled to fill the bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            ((PageImageView) holder.itemView).setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            return pageCount;
        }
    }
}
