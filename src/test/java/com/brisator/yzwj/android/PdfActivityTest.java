/*
 * Tests PdfActivity against a MockWebServer. open starts the viewer on a server URL and pumps the
 * main looper while the download runs, and the server's queued response decides the outcome. A
 * real two-page PDF built with PDFBox is paged in a RecyclerView. A truncated body, a non-PDF
 * content type or an unreachable server each end in a toast.
 */
package com.brisator.yzwj.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.function.Predicate;

/** PDF viewer: download with the office cookie from a server on this machine, then render. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfActivityTest {
    /**
     * Each test instance has its own server, and server.url starts it on first use.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Starts the viewer on the server's URL and runs its UI work until done holds or 5 s pass. */
    private PdfActivity open(Predicate<PdfActivity> done) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class)
                .setData(Uri.parse(server.url("/Workflows/ViewWorkflow/7").toString()));
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        // Up to 500 rounds of a 10 ms sleep give about 5 s. The sleep gives background work time,
        // and idle runs whatever the viewer has posted to the main looper.
        for (int i = 0; i < 500 && !done.test(activity); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static Buffer twoPagePdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                // Pages are 100x150 points, each with a filled 50x50 square whose corner sits at
                // (10, 10) from the bottom left.
                PDPage page = new PDPage(new PDRectangle(100, 150));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(10, 10, 50, 50);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return new Buffer().write(out.toByteArray());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pdfIsDownloadedWithCookieAndShownPageByPage() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody(twoPagePdf()));
        // The cookie is stored under the office host, not the test server's, yet the request
        // carries it, so the viewer reads cookies by the office host.
        CookieManager.getInstance().setCookie("office.example", "session=s1");
        // A set adapter marks that the PDF was parsed.
        PdfActivity activity = open(viewer -> viewer.pagerView.getAdapter() != null);
        assertEquals("session=s1", server.takeRequest().getHeader("Cookie"));
        RecyclerView.Adapter adapter = activity.pagerView.getAdapter();
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) activity.pagerView.getChildAt(0), 0);
        // Binds the second page, index 1, into a fresh holder.
        adapter.bindViewHolder(holder, 1);
        Bitmap page = ((BitmapDrawable) ((ImageView) holder.itemView).getDrawable()).getBitmap();
        // The 100x150 page renders at twice its size, 200x300.
        assertEquals("200x300", page.getWidth() + "x" + page.getHeight());
        // Pixel (60, 240) maps to PDF point (30, 150 - 120) = (30, 30), which is inside the
        // square, so the pixel is opaque black.
        assertEquals(0xff000000, page.getPixel(60, 240));
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The root's second child is the close control; clicking it finishes the viewer.
        root.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutCookieBrokenPdfIsFetchedThenToastsAndFinishes() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4 cut off"));
        PdfActivity activity = open(PdfActivity::isFinishing);
        // No cookie was set in this test, so the request goes out without one.
        assertNull(server.takeRequest().getHeader("Cookie"));
        // The body starts like a PDF but is cut off, so parsing fails and the cannot-parse toast
        // shows.
        assertEquals("无法解析文件！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherContentTypeOrNoServerToasts() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html></html>"));
        PdfActivity activity = open(PdfActivity::isFinishing);
        // A text/html answer is refused by its content type with the unsupported-format toast.
        assertEquals("不支持此格式文件！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        server.shutdown();
        // Resetting stops the earlier toast from satisfying the wait below; with the server gone,
        // any toast is accepted.
        ShadowToast.reset();
        open(viewer -> ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
