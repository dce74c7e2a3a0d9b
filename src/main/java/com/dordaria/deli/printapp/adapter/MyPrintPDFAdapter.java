package com.dordaria.deli.printapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyPrintPDFAdapter extends PrintDocumentAdapter {
    /**
     * Page count from the most recent layout. It starts at 1 until a layout replaces it.
     */
    private int totalpages;
    private int pageHeight;
    private int pageWidth;

    private PdfRenderer pdfRender = null;
    /**
     * Last descriptor opened by onLayout or onWrite; onFinish closes it if it is still set.
     */
    private ParcelFileDescriptor mFileDescriptor = null;
    private Context context;
    private String pdfPath;
    private PdfDocument mPdfDocument;
    private List<Bitmap> mlist;
    // 预览PDF显示在预览窗口中
    private boolean isPreview = false;
    // 生成的PDF以供预览
    private PdfDocument previewPdf;
    private File tempFile = null;
    private File previewFile = null;

    public MyPrintPDFAdapter(Context context, String pdfPath) {
        totalpages = 1;
        this.context = context;
        this.pdfPath = pdfPath;
    }

    @Override
    public void onStart() {
        super.onStart();
        mlist = new ArrayList<>();
    }

    // 1 计算打印总页数
    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {
        // The preview flag is stored and logged, but it does not change how the layout is
        // computed.
        isPreview = metadata.getBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
        Log.d("DELI", "PDFLayout start - " + isPreview);
        // Tells the framework whether the layout differs from the previous one. With no old
        // attributes, as on the first layout, it stays true.
        boolean isChanged = true;
        if (oldAttributes != null) {
            isChanged = !oldAttributes.equals(newAttributes);
        }
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        if (pdfPath == null) {
            callback.onLayoutFailed("File is not found");
            return;
        }
        String url = pdfPath.toLowerCase();
        if (url.startsWith("file://")) {
            pdfPath = pdfPath.substring(7);
        }
        try {
            File file = new File(pdfPath);
            mFileDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            if (mFileDescriptor != null)
                pdfRender = new PdfRenderer(mFileDescriptor);
            // The renderer is used only to read the page count, so it is closed and cleared right
            // away.
            totalpages = pdfRender.getPageCount();
            pdfRender.close();
            pdfRender = null;

            // A zero page count fails the layout instead of reporting an empty document.
            if (totalpages > 0) {
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(Const.JOB_NAME_PDF)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(totalpages).build();
                callback.onLayoutFinished(info, isChanged);
            } else {
                callback.onLayoutFailed("Page count is zero.");
            }
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
            callback.onLayoutFailed(e.getMessage());
        }
    }

    // 2 将PDF文件原样写入
    @Override
    public void onWrite(final PageRange[] pageRanges,
                        final ParcelFileDescriptor destination,
                        final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        Log.d("DELI", "PDFPrint-onWrite - " + isPreview);
        try {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            File file = new File(pdfPath);
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            // Auto-close streams close their descriptors when the streams close, so closing both
            // below releases the source file and the destination.
            FileInputStream inStream = new ParcelFileDescriptor.AutoCloseInputStream(mFileDescriptor);
            FileOutputStream outStream = new ParcelFileDescriptor.AutoCloseOutputStream(destination);

            byte[] buf = new byte[1024];
            int bytesread;
            // read returns -1 at end of file, which ends the loop. Each pass writes only the bytes
            // actually read, so a final partial chunk is copied exactly.
            while ((bytesread = inStream.read(buf,0, buf.length)) > 0){
                outStream.write(buf, 0, bytesread);
            }

            inStream.close();
            outStream.close();

            // The whole file is reported as ALL_PAGES regardless of which ranges were requested.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            Log.d("DELI", "onWrite PDF done");
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
            callback.onWriteFailed(e.getMessage());
        }
    }

    /**
     * Returns true when page lies inside any of the ranges, with both ends inclusive. For example,
     * a range of 2..4 matches 2, 3 and 4.
     */
    private boolean pageInRange(PageRange[] pageRanges, int page) {
        for (int i = 0; i < pageRanges.length; i++) {
            if ((page >= pageRanges[i].getStart())
                    && (page <= pageRanges[i].getEnd()))
                return true;
        }
        return false;
    }

    // 3 回收数据 内存清理
    @Override
    public void onFinish() {
        // Each resource is released and nulled only if it is set, so a repeated call has nothing
        // left to release. An exception is logged and not rethrown.
        Log.d("DELI", "onFinish-pdfadapter");
        try {
            if (mlist != null) {
                mlist.clear();
                mlist = null;
            }
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
            if (pdfRender != null) {
                pdfRender.close();
                pdfRender = null;
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
                mFileDescriptor = null;
            }

            if (mPdfDocument != null) {
                mPdfDocument.close();
                mPdfDocument = null;
            }
            if (previewPdf != null) {
                previewPdf.close();
                previewPdf = null;
            }
        } catch (Exception e) {
            Log.e("DELI", e.getMessage(), e);
        }
    }
}
