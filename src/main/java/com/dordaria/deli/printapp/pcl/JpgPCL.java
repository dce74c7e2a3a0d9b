/*
 * Serializes a print job as a byte stream that starts with PJL text lines, followed by binary page
 * and image records in which each bitmap page is sent as JPEG-compressed horizontal strips. The
 * calls are meant to run in the order PCLJobStart, then per page PCLPageStart, processImage and
 * PCLPageEnd, then PCLJobEnd. processImage cuts the bitmap into strips, has genData compress each
 * one through NativeLib via a temporary file, trims the result, and wraps it between PCLImageStart
 * and PCLImageEnd. The per-page vertical cursor mcursorY is the shared state: PCLPageStart sets it
 * and each PCLImageEnd moves it down by the strip height.
 */
package com.dordaria.deli.printapp.pcl;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;

import com.dordaria.compress.NativeLib;
import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

public class JpgPCL extends BasePCL {
    /**
     * Maximum number of bitmap rows per strip; only the last strip of a page can be shorter.
     */
    private static final int BLOCK_SIZE = 256;
    /**
     * Strip counter for the current image; genData uses it to name the temporary file, and
     * processImage resets it to zero for each image.
     */
    private int cnt = 0;
    private NativeLib jpeg;
    /**
     * Vertical cursor in rows; PCLPageStart sets it to _height, and it counts down toward zero as
     * strips are emitted.
     */
    private int mcursorY = 0;

    public JpgPCL(PrintJobInfo printJobInfo, AdvOption advOption, Context context)
    {
        super();
        this.context = context;
        this.advOption = advOption;
        this.jobInfo = printJobInfo;

        jpeg = new NativeLib();
        // initSize runs last, after context, options and job info have been assigned.
        initSize();
    }

    /**
     * Writes the PJL job header and a binary stream header into out. Any exception is logged and
     * swallowed, so out can be left holding only part of the header.
     */
    @Override
    public void PCLJobStart(ByteArrayOutputStream out) {
        try {
            Calendar c = Calendar.getInstance();
            // Whole days since the epoch from the raw milliseconds plus a fixed offset; for
            // example, 86,400,000 ms gives 1 + 25567 = 25568. The tenths value on the next line
            // uses the calendar's local fields instead.
            long days = c.getTimeInMillis() / 1000 / 3600 / 24 + 25567;
            // Tenths of a second since local midnight; for example, 13:45:30.700 gives 468000 +
            // 27000 + 300 + 7 = 495307. It is written after a dot as FDATETIME=days.tenths.
            long tenths = c.get(Calendar.HOUR_OF_DAY) * 36000 + c.get(Calendar.MINUTE) * 600 + c.get(Calendar.SECOND) * 10 + c.get(Calendar.MILLISECOND) / 100;

            String user = advOption.getAuth();
            String quality = advOption.getQuality();

            // A null or empty auth value falls back to "Android". Only the LJOBINFO USERID line
            // uses this value; the USERNAME line is fixed.
            if (user == null || user.length() == 0) {
                user = "Android";
            }

            out.write(new byte[]{0x1b});
            out.write("".getBytes());
            out.write("".getBytes());

            out.write("@PJL SET STRINGCODESET=UTF8\n".getBytes());
            out.write("@PJL SET USERNAME=\"Android\"\n".getBytes());
            out.write("@PJL SET LMULTIPAGEPRINT=OFF\n".getBytes());
            out.write("@PJL COMMENT AcmeUSBAndrodiPrint\n".getBytes());
            out.write(("@PJL LJOBINFO USERID=\"" + user + "\" HOSTID=\"Andorid\"\n").getBytes());
            out.write("@PJL SET JOBNAME=\"Job\"\n".getBytes());
            out.write("@PJL SET ECONOMODE=OFF\n".getBytes());
            out.write("@PJL SET FIMPROVE=OFF\n".getBytes());
            out.write("@PJL SET FGHOST=OFF\n".getBytes());
            out.write("@PJL SET FDENSITY=OFF\n".getBytes());
            // The file id is derived from the hash of the job id, so the same job id always yields
            // the same string.
            out.write(("@PJL SET FPRINTFILEID=\"ACMEPRINT_" + jobInfo.getId().hashCode() + "\"\n").getBytes());
            out.write(("@PJL SET FDATETIME=" + days + "." + tenths + "\n").getBytes());
            out.write("@PJL SET LPARM:PCL LFONTPRIORITY=NORESOLUTION\n".getBytes());
            out.write("@PJL SET TIMEOUT=0\n".getBytes());
            out.write("@PJL SET LCOLORMODEL=BLACK\n".getBytes());
            out.write("@PJL SET LSHARPEN=OFF\n".getBytes());
            out.write("@PJL SET LCTPREFERENCE=IMAGE\n".getBytes());
            // A null quality is treated as an empty string so the equals checks below cannot
            // throw.
            quality = quality == null ? "" : quality;
            if(quality.equals(""))
            {
                out.write("@PJL SET PRINTQUALITY=AUTO\n".getBytes());
            }
            else if(quality.equals(""))
            {
                out.write("@PJL SET PRINTQUALITY=HIGH\n".getBytes());
            }
            else
            {
                out.write("@PJL SET PRINTQUALITY=NORMAL\n".getBytes());
            }

            out.write("@PJL SET LPAGEMODE=NORMAL\n".getBytes());
            out.write("@PJL SET LCOLLATION=OFF\n".getBytes());
            out.write("@PJL SET PAGEPROTECT=OFF\n".getBytes());
            out.write(("@PJL SET RESOLUTION=" + 600 + "\n").getBytes());
            out.write("".getBytes());

            out.write(") HP-PCL XL;2;1;Comment Copyright(c) 2017 Acme Group\n".getBytes());
            // The 600 resolution goes through PCLHelper.getBytes, and its two bytes are written
            // twice, once for each axis.
            byte[] dpi = PCLHelper.getBytes((short) 600);
            out.write(new byte[]{(byte) (0xd1), dpi[0], dpi[1], dpi[0], dpi[1], (byte) 0xf8, (byte) 0x89});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write("Acme Enhanced XL=1.2".getBytes());
            out.write(new byte[]{});
        }
        catch (Exception ex)
        {
            Log.w("ACME", ex.getMessage(), ex);
        }
    }

    /**
     * Writes the job trailer, including an escape byte and a PJL LPORTROTATE line; failures are
     * only logged.
     */
    @Override
    public void PCLJobEnd(ByteArrayOutputStream out) {
        try {
            out.write(new byte[]{});

            out.write(new byte[]{0x1b});
            out.write("".getBytes());
            out.write("".getBytes());
            out.write("@PJL LPORTROTATE\n".getBytes());
            out.write(new byte[]{0x1b});
            out.write("".getBytes());
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Writes one page header and resets the vertical cursor. advOption.getSource() and
     * getMediaType() must be non-null: a null value throws at its equals call, which the catch
     * only logs, leaving the header cut off at that point.
     */
    @Override
    public void PCLPageStart(ByteArrayOutputStream out) {
        try {
            Log.d(TAG, "PCLPageStart");
            // Each page starts its cursor at the full height; PCLImageEnd then subtracts each
            // strip's height from it.
            mcursorY = _height;

            String source = advOption.getSource();
            String mediaType = advOption.getMediaType();

            // Prefers the matching standard media size that PCLHelper returns and falls back to
            // the job's own size when that lookup returns null.
            PrintAttributes.MediaSize mediaSize = PCLHelper.isStdMediaSize(jobInfo.getAttributes().getMediaSize());
            if(mediaSize == null)
                mediaSize = jobInfo.getAttributes().getMediaSize();

            if(source.equals(""))
                out.write(new byte[]{});
            else if(source.equals(""))
                out.write(new byte[]{});
            else
                out.write(new byte[]{});

            out.write(new byte[]{});

            // Short-edge duplex, long-edge duplex and everything else each get a separate branch.
            if (jobInfo.getAttributes().getDuplexMode() == PrintAttributes.DUPLEX_MODE_SHORT_EDGE)
            {
                out.write(new byte[]{});
            }
            else if (jobInfo.getAttributes().getDuplexMode() == PrintAttributes.DUPLEX_MODE_LONG_EDGE)
            {
                out.write(new byte[]{});
            }
            else
            {
                out.write(new byte[]{});
            }

            if(mediaType.equals(""))
                out.write(new byte[]{});
            else if(mediaType.equals(""))
                out.write(new byte[]{});
            else if(mediaType.equals(""))
                out.write(new byte[]{});
            else
                out.write(new byte[]{});

            // The page size record below depends on both the resolved media size and the rotate
            // option.
            out.write(new byte[]{});

            //MediaSize
            out.write(PCLHelper.getMediaSize(context, mediaSize, advOption.isRotate()));

            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            // A separate branch handles a resolution of exactly 300; every other _dpi value takes
            // the second branch.
            if(_dpi == 300)
                out.write(new byte[]{});
            else
                out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});

            Log.d(TAG, "PageStartEnd");
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Closes the current page; the two literal bytes 0x01 and 0x00 are written between the
     * surrounding records.
     */
    @Override
    public void PCLPageEnd(ByteArrayOutputStream out) {
        try {
            Log.d(TAG, "PageEnd");

            out.write(new byte[]{});
            out.write((byte) 0x01);
            out.write((byte) 0x00);
            out.write(new byte[]{});
            Log.d(TAG, "PageEnd done.");
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex.getMessage(), ex);
        }
    }


    /**
     * Sends one page bitmap as a series of strips from top to bottom. For each strip it pushes
     * three separate buffers to UsbSendManager, in this order: the PCLImageStart header, the raw
     * JPEG bytes and the PCLImageEnd trailer. When fileOut is not null, the same three buffers are
     * also written there, and any write error on fileOut is ignored.
     */
    @Override
    public void processImage(ByteArrayOutputStream out, FileOutputStream fileOut, Bitmap bmp, int pageno) {
        Log.d(TAG, "process jpeg Job Image");
        // Discards anything left in out, so that the first push carries only this strip's header.
        out.reset();
        DebugBitmap(bmp, pageno);

        // The final strip selects one of these bytes by its row count; full-size strips keep the
        // default at index 0.
        byte[] markers = {(byte) 0xD7, (byte) 0xD0, (byte) 0xD1, (byte) 0xD2, (byte) 0xD3, (byte) 0xD4, (byte) 0xD5, (byte) 0xD6, (byte) 0xD7};
        int imageHeight = bmp.getHeight();
        cnt = 0;
        byte marker = (byte) 0xD7;
        int pheight = imageHeight;

        // Example for a 600-row bitmap: the strips are 256, 256 and 88 rows, and pheight goes 600,
        // 344, 88, 0.
        int height = BLOCK_SIZE;
        while (pheight > 0) {
            // Only the last, shorter strip changes the marker. For 88 rows, which is a multiple of
            // 8, the index is 88/8%8 = 3. For 90 rows the index is 90/8%8+1 = 4, so a partial
            // group of eight rows moves one entry further.
            if (pheight < height) {
                if (pheight % 8 != 0)
                {
                    marker = markers[pheight / 8 % 8 + 1];
                } else {
                    marker = markers[pheight / 8 % 8];
                }
                height = pheight;
            }

            // After the adjustment above, pheight is never less than height, so bmpheight always
            // ends up equal to the strip height.
            int bmpheight = height;
            if (pheight > height)
                bmpheight = height;
            else
                bmpheight = pheight;

            // The first row of the strip is the number of rows already sent; for the second strip
            // of a 600-row image that is 600-344 = 256.
            byte[] data = genData(bmp, imageHeight-pheight, height);
            int len = data.length;
            int pos = 0;
            // locate the start-of-scan marker
            for (; len > 4 && pos + 3 < len; pos++) {
                if (data[pos] == (byte) 0xff && data[1 + pos] == (byte) 0xda)
                {
                    break;
                }
            }

            // An empty or very short result, which genData also returns on failure, ends the whole
            // method, so the strips after it are never sent.
            if(len <= 4){
                Log.w(TAG, "Invalid jpeg.\r\n");
                return;
            }

            int start = pos;
            // The two bytes after the marker are read as a big-endian length, and pos advances by
            // that length from the marker. For example, a marker at 600 with length 12 gives pos =
            // 612.
            int startpos = data[start + 2] * 256 + data[start + 3];
            pos += startpos;

            // The two bytes at pos are overwritten, and the copy below starts there, so the
            // emitted data begins with 0xFF 0x2C.
            data[pos] = (byte) 0xff;
            data[pos + 1] = (byte) 0x2c;
            // The last byte of the compressed data is replaced by the marker chosen for this
            // strip.
            data[len - 1] = (byte) marker;

            // Everything before pos is dropped, so jpegdata holds len - pos bytes.
            byte[] jpegdata = new byte[len - pos];

            System.arraycopy(data, pos, jpegdata, 0, jpegdata.length);

            // The header needs the strip height and the exact length of jpegdata, because
            // PCLImageStart computes its checksum over those bytes.
            PCLImageStart(out,bmpheight,jpegdata,jpegdata.length);
            UsbSendManager.push(out.toByteArray());
            if (fileOut != null)
            {
                try {
                    fileOut.write(out.toByteArray());
                }
                catch (Exception ignored)
                {
                }
            }
            // Out is cleared after each push so that the trailer buffer does not repeat the
            // header.
            out.reset();

            // The JPEG bytes are pushed directly, without passing through out.
            UsbSendManager.push(jpegdata);
            if (fileOut != null)
            {
                try {
                    fileOut.write(jpegdata);
                }
                catch (Exception ignored)
                {
                }
            }

            // This also moves mcursorY down by the strip height, so the next strip's header is
            // placed below this one.
            PCLImageEnd(out,bmpheight);
            UsbSendManager.push(out.toByteArray());
            if (fileOut != null)
            {
                try {
                    fileOut.write(out.toByteArray());
                }
                catch (Exception ignored)
                {
                }
            }
            out.reset();

            // Moves on to the next strip; cnt gives the next temporary file a new name.
            pheight -= height;
            cnt++;
        }
        Log.d(TAG, "process jpeg Job Image done.");
    }

    /**
     * Prints content to standard output as a hex dump, sixteen bytes per line, each line starting
     * with its offset in hex; null or empty input prints nothing.
     */
    private void showBytes(byte[] content) {
        if (content == null || content.length == 0)
            return;
        for (int i = 0; i < content.length; i++) {
            if (i % 16 == 0) {
                System.out.println("");
                System.out.print(Integer.toHexString((0x0000FFFF & i)) + " ->");
            }
            System.out.print(Integer.toHexString(0x00FF & content[i]) + "   ");
        }
        System.out.println("");
        System.out.println("data end");
    }

    /**
     * Compresses rows start to start+height of bmp into JPEG bytes. The sub-bitmap goes through
     * NativeLib into part_<cnt>.jpg under getSDPath(), the file is read back and then deleted. A
     * missing output file or any exception gives an empty array, which processImage treats as
     * invalid.
     */
    private byte[] genData(Bitmap bmp, int start, int height) {
        String filePath = getSDPath() + "/part_" + cnt + ".jpg";
        Log.d(TAG, filePath);
        byte[] content;

        long startTime = System.currentTimeMillis();

        // The strip always spans the full bitmap width; start + height must stay within the
        // bitmap's height.
        Bitmap newBmp = Bitmap.createBitmap(bmp, 0, start, bmp.getWidth(), height);
        try {
            Log.d(TAG, "create small bmp done.");
            File file = new File(filePath);

            // A leftover file with the same name is removed first, so the exists check after
            // compression only sees fresh output.
            if (file.exists())
                file.delete();

            Log.d(TAG, "jpeg start.");
            // Success is judged only by whether the file exists afterwards; the call's own result
            // is not used.
            jpeg.compress(newBmp, filePath);
            Log.d(TAG, "jpeg done.");

            // The file size is taken from available() and read in a single call into a buffer of
            // that size.
            if (file.exists()) {
                try (FileInputStream fi = new FileInputStream(file)) {
                    int length = fi.available();
                    content = new byte[length];

                    fi.read(content, 0, length);
                }

                file.delete();

                long endTime = System.currentTimeMillis();
                Log.d(TAG, "genData time:"+(endTime-startTime));

                return content;
            } else {
                Log.w(TAG, "GenJpegData fail");
                return new byte[0];
            }
        }
        catch (Exception e)
        {
            // Exceptions here are logged and turned into an empty result rather than passed on to
            // processImage.
            Log.w(TAG, e.getMessage(), e);
            return new byte[0];
        }
        finally {
            try{
                // The sub-bitmap is recycled on every path, including failures.
                newBmp.recycle();
            }catch (Exception e){
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }


    /**
     * Writes the image record header for one strip of pheight rows placed at the current mcursorY.
     * It includes a checksum and the data length newlen, so bmpdata must be exactly the bytes that
     * are pushed next.
     */
    public void PCLImageStart(ByteArrayOutputStream out, int pheight,byte[] bmpdata,int newlen)
    {
        try {
            Log.d(TAG, "PCLImageStart");

            byte[] len = PCLHelper.getBytes((short) pheight);
            // The cursor is truncated to a short, like the strip height above.
            byte[] cursor = PCLHelper.getBytes((short) mcursorY);

            String source = advOption.getSource();
            String mediaType = advOption.getMediaType();

            out.write(new byte[]{});

            out.write(new byte[]{(byte) 0xD3, cursor[0], cursor[1], 0x00, 0x00, (byte) 0xf8, 0x4c, 0x6b});

            out.write(new byte[]{});

            out.write(new byte[]{});
            out.write(new byte[]{(byte) 0xC1, bw[0], bw[1], (byte) 0xf8, 0x6c});
            out.write(new byte[]{(byte) 0xC1, len[0], len[1], (byte) 0xf8, 0x6b});
            out.write(new byte[]{(byte) 0xD1, bw[0], bw[1], len[0], len[1], (byte) 0xf8, 0x67});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{(byte) 0xC1, bd[0], bd[1], (byte) 0xf8, (byte) 0xf7});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{(byte) 0xC1, len[0], len[1], (byte) 0xf8, 0x63});
            out.write(new byte[]{});

            // checksum over the four length bytes and the image data
            long check = 0xfa;
            // The checksum starts at 0xfa and adds the four bytes of newlen, lowest first, then
            // every data byte as an unsigned value. For example, newlen 0x0102 adds 2 + 1 + 0 + 0,
            // giving 0xfd before the data bytes.
            int slen = newlen;
            for (int i = 0; i < 4; i++) {
                check += (short) (slen & 0xFF);
                slen = (slen >> 8);
            }
            for (int l = 0; l < newlen; l++) {
                check += 0xff & bmpdata[l];
            }

            out.write(new byte[]{});

            // Only the first four bytes returned by longToByte are written.
            byte[] checkBytes = longToByte(check);

            out.write(new byte[]{checkBytes[0], checkBytes[1], checkBytes[2], checkBytes[3]});

            out.write(new byte[]{});
            out.write(new byte[]{});
            // The data length is written last, immediately before the JPEG bytes that follow in
            // the next push.
            out.write(intToByte(newlen));
            Log.d(TAG, "PCLImageStart done");
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Writes the strip trailer and lowers mcursorY by pheight, never below zero. For example, a
     * cursor of 600 with strips of 256, 256 and 88 rows goes 344, 88 and then 0, because 88 is not
     * greater than 88.
     */
    public void PCLImageEnd(ByteArrayOutputStream out, int pheight)
    {
        try {
            Log.d(TAG, "PCLImageEnd");

            byte[] len = PCLHelper.getBytes((short) pheight);

            out.write(new byte[]{});
            out.write(new byte[]{(byte) 0xC1, len[0], len[1], (byte) 0xf8, 0x63});
            out.write(new byte[]{});
            out.write(new byte[]{});
            out.write(new byte[]{});

            // update cursor y
            if (mcursorY > pheight)
                mcursorY = mcursorY - pheight;
            else
                mcursorY = 0;

            Log.d(TAG, "PCLImageEnd done");
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex.getMessage(), ex);
        }
    }

    private void DebugBitmap(Bitmap bmp, int pageno)
    {
    }
}
