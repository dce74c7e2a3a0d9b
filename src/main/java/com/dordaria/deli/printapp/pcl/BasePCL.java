/*
 * Base for encoders that turn rendered page bitmaps into a printer byte stream. A subclass sets
 * jobInfo, advOption and context, then calls initSize, which derives the page's pixel size and DPI
 * and caches their byte encodings for later headers. The job and page hooks write nothing unless
 * overridden, and processImage must be supplied by each subclass. The static helpers pack numbers
 * into little-endian bytes.
 */
package com.dordaria.deli.printapp.pcl;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;

import com.dordaria.deli.printapp.model.AdvOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public abstract class BasePCL {
    protected String TAG = "EXAMPLECO";
    protected PrintJobInfo jobInfo;
    protected AdvOption advOption;
    protected int _width;
    protected int _height;
    protected int _dpi;
    /**
     * Encodings of _width, _height and _dpi set by initSize; they stay null until it runs, so
     * header writers depend on it having been called.
     */
    protected byte[] bw;
    protected byte[] bh;
    protected byte[] bd;
    protected Context context;

    /**
     * Uses the standard size PCLHelper matches, else the job's own media size, and rounds mils to
     * pixels at the horizontal DPI only. Example: 8500 x 11000 mils at 600 dpi gives 5100 x 6600,
     * and 5100 is then padded up to 5104 so both are multiples of 8.
     */
    protected void initSize() {
        // 标准纸型
        PrintAttributes.MediaSize stdMediaSize = PCLHelper.isStdMediaSize(jobInfo.getAttributes().getMediaSize());
        if (stdMediaSize == null) {
            stdMediaSize = jobInfo.getAttributes().getMediaSize();
        }

        _dpi =jobInfo.getAttributes().getResolution().getHorizontalDpi();
        _width = (int) (((double) stdMediaSize.getWidthMils() / 1000 * _dpi) + 0.5);
        _height = (int) (((double) stdMediaSize.getHeightMils() / 1000 * _dpi) + 0.5);
        while (_width % 8 != 0) {
            _width++;
        }
        while (_height % 8 != 0) {
            _height++;
        }
        // The swap happens after padding, so both sides stay multiples of 8.
        if (advOption.isRotate()) {
            int temp = _width;
            _width = _height;
            _height = temp;
        }

        // The short casts keep only the low 16 bits, so values above 32767 wrap.
        bh = PCLHelper.getBytes((short) _height);
        bw = PCLHelper.getBytes((short) _width);
        bd = PCLHelper.getBytes((short) _dpi);
    }

    public void PCLJobStart(ByteArrayOutputStream bos) {
    }

    public void PCLJobEnd(ByteArrayOutputStream bos) {
    }

    public void PCLPageStart(ByteArrayOutputStream bos) {
    }

    public void PCLPageEnd(ByteArrayOutputStream bos) {
    }

    public abstract void processImage(ByteArrayOutputStream bos, FileOutputStream fos, Bitmap bmp, int pgno);

    // 辅助方法
    protected static byte[] intToByte(int i) {
        // Least significant byte first: 0x12345678 becomes 78 56 34 12.
        byte[] bytes = new byte[4];
        bytes[0] = Integer.valueOf(0xff & i).byteValue();
        bytes[1] = Integer.valueOf((0xff00 & i) >> 8).byteValue();
        bytes[2] = Integer.valueOf((0xff0000 & i) >> 16).byteValue();
        bytes[3] = Integer.valueOf((i >> 24) & 0xff).byteValue();
        return bytes;
    }
    protected static byte[] longToByte(long number) {
        long temp = number;
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            // The right shift is arithmetic, so a negative number fills the high bytes with 0xFF.
            b[i] = new Long(temp & 0xff).byteValue();// 将最低位保存在最低位
            temp = temp >> 8; // 向右移8位
        }
        return b;
    }
    /**
     * Returns a reversed copy and leaves the input as it is; null or empty input throws.
     */
    protected static byte[] reverseByteArr(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new RuntimeException("bytes字节数组不能为空");
        }

        byte[] returnVal = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            returnVal[bytes.length - i - 1] = bytes[i];
        }

        return returnVal;
    }
    public String getSDPath() {
        // Falls back to internal storage when the external files directory is unavailable (null).
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).toString();
    }


}
