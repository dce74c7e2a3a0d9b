/*
 * Stand-in for the WebView engine, which Robolectric lacks: a page load finishes and calls the
 * WebViewClient as on a device, and the print document adapter lays the loaded text out into
 * PDF pages.
 */
package com.dordaria.deli.printapp.standins;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {

    /**
     * Setting a client at once runs the successful page-load callbacks, even before any page is
     * loaded. A real WebView calls them only as a load goes on.
     */
    @Override
    @Implementation
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Only the string given to the last loadDataWithBaseURL is printed, laid out as raw text
        // with any markup shown as is; a real WebView prints the rendered page.
        return new TextAdapter(documentName, getLastLoadDataWithBaseURL().data);
    }

    /** Lays the text out line by line onto pages of the size the print system asks for. */
    static class TextAdapter extends PrintDocumentAdapter {
        private final String name;
        private final String text;
        private PrintAttributes attributes;
        private StaticLayout layout;
        private int linesPerPage;
        private int pages;

        TextAdapter(String name, String text) {
            this.name = name;
            this.text = text;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                             LayoutResultCallback callback, Bundle extras) {
            attributes = newAttributes;
            PrintedPdfDocument document = new PrintedPdfDocument(RuntimeEnvironment.getApplication(), attributes);
            int width = document.getPageContentRect().width() - 72;
            int height = document.getPageContentRect().height() - 72;
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(12);
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            linesPerPage = Math.max(1, height / (layout.getLineBottom(0) - layout.getLineTop(0)));
            pages = (layout.getLineCount() + linesPerPage - 1) / linesPerPage;
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(), true);
        }

        /**
         * The requested page ranges and the cancellation signal are ignored. Every page is
         * written, and ALL_PAGES is reported.
         */
        @Override
        public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal signal,
                            WriteResultCallback callback) {
            PrintedPdfDocument document = new PrintedPdfDocument(RuntimeEnvironment.getApplication(), attributes);
            for (int i = 0; i < pages; i++) {
                PdfDocument.Page page = document.startPage(i);
                Canvas canvas = page.getCanvas();
                int top = layout.getLineTop(i * linesPerPage);
                int bottom = layout.getLineTop(Math.min(layout.getLineCount(), (i + 1) * linesPerPage));
                canvas.translate(36, 36 - top);
                canvas.clipRect(0, top, layout.getWidth(), bottom);
                layout.draw(canvas);
                document.finishPage(page);
            }
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                document.writeTo(out);
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
            document.close();
        }
    }
}
