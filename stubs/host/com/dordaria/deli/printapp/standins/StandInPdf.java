/*
 * Stand-ins for Android's PdfRenderer and PdfDocument, which Robolectric lacks (they are native),
 * handed on to PDFBox. PdfDocument pages are drawn on bitmap canvases and written as page images.
 */
package com.dordaria.deli.printapp.standins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StandInPdf {
    /** PdfDocument pages are drawn at this many pixels per point. */
    private static final int SCALE = 2;

    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        @RealObject
        private PdfRenderer realRenderer;
        PDDocument document;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        }

        @Implementation
        protected int getPageCount() {
            return document.getNumberOfPages();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() throws IOException {
            document.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) document.getPage(index).getMediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) document.getPage(index).getMediaBox().getHeight();
        }

        /** Renders the page at the transform's scale, then draws it through the transform. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            // renderMode is ignored here, whereas Android's PdfRenderer throws unless it is
            // exactly one of its display and print modes.
            Matrix matrix = transform == null ? new Matrix() : new Matrix(transform);
            float[] values = new float[9];
            matrix.getValues(values);
            float scale = (float) Math.max(Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]), 0.01);
            BufferedImage image = new PDFRenderer(document).renderImage(index, scale, ImageType.RGB);
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            Bitmap page = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            matrix.preScale(1 / scale, 1 / scale);
            Canvas canvas = new Canvas(destination);
            if (clip != null) {
                canvas.clipRect(clip);
            }
            canvas.drawBitmap(page, matrix, null);
            page.recycle();
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
        private final List<Bitmap> bitmaps = new ArrayList<>();
        private Bitmap current;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
            current = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE, pageInfo.getPageHeight() * SCALE,
                    Bitmap.Config.ARGB_8888);
            current.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(current);
            canvas.scale(SCALE, SCALE);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            infos.add(page.getInfo());
            bitmaps.add(current);
            current = null;
        }

        @Implementation
        protected List<PdfDocument.PageInfo> getPages() {
            // The live list is handed out here, whereas Android's PdfDocument returns an
            // unmodifiable view.
            return infos;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // Each page is saved as one lossless image at twice its point size, not as the drawn
            // content that Android's PdfDocument records.
            try (PDDocument document = new PDDocument()) {
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap bitmap = bitmaps.get(i);
                    PDPage page = new PDPage(new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight()));
                    document.addPage(page);
                    BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_RGB);
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0,
                                page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    }
                }
                document.save(out);
            }
        }

        @Implementation
        protected void close() {
            bitmaps.clear();
        }
    }
}
