package com.dordaria.deli.printapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import com.dordaria.compress.NativeLib;
import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.model.PrinterModel;
import com.dordaria.deli.printapp.pcl.ImgUtil;
import com.dordaria.deli.printapp.pcl.JpgPCL;
import com.dordaria.deli.printapp.pcl.PCLHelper;
import com.dordaria.deli.printapp.pcl.UsbSendManager;
import com.dordaria.deli.printapp.standins.StandInPrinter;
import com.dordaria.deli.printapp.util.DeviceStatusUtil;
import com.dordaria.deli.printapp.util.PrinterManager;
import com.dordaria.deli.printapp.util.UsbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTestBase {

    /**
     * Narrows each int to its low byte, so values above 127 such as 0xA5 can be written as
     * unsigned literals.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void statusFrameGivesStatusErrorsAndWarnings() {
        PrinterModel model = new PrinterModel();
        // Read by the assertions, the frame is: header 0xA5, a two-byte length of 9 that counts
        // the bytes after it, status 16, an error count of 1 with code 0x1106, then a warning
        // count of 2 with codes 0x110D and 0x1121, each code big-endian.
        DeviceStatusUtil.calcStatus(model, bytes(0xA5, 0, 9, 16, 1, 0x11, 0x06, 2, 0x11, 0x0D, 0x11, 0x21));
        assertEquals(Collections.singletonList(0x1106), model.getError());
        assertEquals(Arrays.asList(0x110D, 0x1121), model.getWarn());
        // Errors are cleared first because any error makes getStatus report 0xfe instead of the
        // parsed 16, as the next test shows.
        model.setError(Collections.emptyList());
        assertEquals(16, model.getStatus());
    }

    @Test
    public void emptyShortOrForeignReplyLeavesModelUnchanged() {
        PrinterModel model = new PrinterModel();
        model.setStatus(2);
        model.setWarn(Collections.singletonList(0x110D));
        // The four replies are: empty; a length of 8 with only three bytes after it; a length of 3
        // whose error count of 2 has no codes; and a frame that starts with 0x5A instead of 0xA5.
        for (byte[] reply : new byte[][]{new byte[0], bytes(0xA5, 0, 8, 0, 1, 0x11), bytes(0xA5, 0, 3, 0, 2, 0),
                bytes(0x5A, 0, 3, 0, 0, 0)}) {
            DeviceStatusUtil.calcStatus(model, reply);
            assertEquals(2, model.getStatus());
            assertEquals(Collections.singletonList(0x110D), model.getWarn());
        }
    }

    @Test
    public void statusTextsAndErrorsOverrideStatus() {
        PrinterModel model = new PrinterModel();
        // A fresh model reports loading before any status is set.
        assertEquals(R.string.EN_PRINTER_STATUS_LOADING, model.getStatusStrId());
        // Status 99 has no text of its own and falls back to the unknown text.
        int[][] texts = {{0, R.string.EN_PRINTER_STATUS_IDLE}, {16, R.string.EN_PRINTER_STATUS_PRINTING},
                {255, R.string.EN_PRINTER_STATUS_OFFLINE}, {99, R.string.EN_PRINTER_STATUS_UNKNOWN}};
        for (int[] text : texts) {
            model.setStatus(text[0]);
            assertEquals(text[1], model.getStatusStrId());
        }
        model.setStatus(0);
        assertEquals(PrinterInfo.STATUS_IDLE, model.getAndroidStatus());
        // 0x9999 has no string of its own, while 0x11B5 does, through getErrorStrId.
        model.setError(Arrays.asList(0x11B5, 0x9999));
        assertEquals(R.string.EN_PRINTER_STATUS_ERROR, model.getStatusStrId());
        // While errors are set, the status reads 0xfe whatever was set before, and Android sees
        // the printer as unavailable.
        assertEquals(0xfe, model.getStatus());
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, model.getAndroidStatus());
        assertEquals(app.getString(R.string.EN_ERROR_STATUS_UNKNOWN), model.getErrorStr(app));
        assertEquals(R.string.EN_ERROR_STATUS_PPR_JAM_INSIDE, model.getErrorStrId(0x11B5));
        assertEquals(R.string.EN_ERROR_STATUS_TNR_DETECT_EMPTY, model.getErrorStrId(0x11EE));
    }

    @Test
    public void systemAndNearSystemSizesAreSentByName() {
        // The by-name form is 0xC8 0xC0, the name length 2, the ASCII name, then 0xF8 0x25.
        byte[] a4 = bytes(0xC8, 0xC0, 2, 'A', '4', 0xF8, 0x25);
        assertArrayEquals(a4, PCLHelper.getMediaSize(app, PCLHelper.SystemMediaSize[0], false));
        // A custom size named "My A4" still goes out as A4, because its 7941 x 11366 mils are the
        // size that getUserMediaSize gives for a saved 210 x 297 mm paper, as the lines below
        // check.
        assertArrayEquals(a4, PCLHelper.getMediaSize(app, new MediaSize("CUS_My A4", "My A4", 7941, 11366), false));
        MediaSize user = PCLHelper.getUserMediaSize(withPaper("[{\"name\":\"My A4\",\"width\":210,\"height\":297}]"))[0];
        assertEquals(7941, user.getWidthMils());
        assertEquals(11366, user.getHeightMils());
    }

    private Context withPaper(String papers) {
        // commit writes the preferences synchronously, so the lookup that follows already sees the
        // saved papers.
        app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putString("CustomizePaper", papers).commit();
        return app;
    }

    /**
     * Expected command for a size sent by value: 0xD5, two 4-byte floats from PCLHelper.getBytes,
     * then 0xF8 0x2F 0xC0 2 0xF8 0x30.
     */
    private static byte[] sizeCommand(float first, float second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xD5);
        out.write(PCLHelper.getBytes(first), 0, 4);
        out.write(PCLHelper.getBytes(second), 0, 4);
        out.write(bytes(0xF8, 0x2F, 0xC0, 2, 0xF8, 0x30), 0, 6);
        return out.toByteArray();
    }

    @Test
    public void customSizesAreSentByClampedSizeFromSavedPaper() {
        withPaper("[{\"name\":\"Card\",\"width\":180,\"height\":250}]");
        MediaSize card = new MediaSize("CUS_Card", "Card", 6760, 9516);
        // Card is found by name among the saved papers, so its 180 x 250 mm become 1800 and 2500,
        // in tenths of a millimetre. With the boolean set, the two values swap.
        assertArrayEquals(sizeCommand(1800, 2500), PCLHelper.getMediaSize(app, card, false));
        assertArrayEquals(sizeCommand(2500, 1800), PCLHelper.getMediaSize(app, card, true));
        MediaSize wide = new MediaSize("CUS_Wide", "Wide", 12000, 2000);
        // Wide is not saved, so its mils are used. 12000 mils is 304.8 mm and is clamped down to
        // 2970. 2000 mils is 50.8 mm and is raised to 1250.
        assertArrayEquals(sizeCommand(2970, 1250), PCLHelper.getMediaSize(app, wide, false));
    }

    @Test
    public void largeQueuesSpillToFilesAndKeepOrder() throws Exception {
        addPrinter();
        File cache = new File(app.getCacheDir(), "send/");
        // init takes the folder path with a trailing slash; the spill files for the queue go into
        // that folder.
        UsbSendManager.init(cache.getPath() + "/");
        byte[][] chunks = new byte[7][];
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        boolean spilled;
        synchronized (StandInPrinter.class) {
            for (int i = 0; i < chunks.length; i++) {
                // Seven chunks of 6 MiB, 42 MiB in all. Each chunk is filled with its own index,
                // so a lost or reordered chunk changes the received bytes.
                chunks[i] = new byte[6 * 1024 * 1024];
                Arrays.fill(chunks[i], (byte) i);
                UsbSendManager.push(chunks[i]);
                expected.write(chunks[i], 0, chunks[i].length);
            }
            // Any file in the folder means part of the queue went to disk instead of staying in
            // memory.
            spilled = cache.list().length > 0;
        }
        assertTrue(spilled);
        waitUntil(() -> StandInPrinter.received().length == expected.size());
        assertArrayEquals(expected.toByteArray(), StandInPrinter.received());
        UsbSendManager.stop();
    }

    @Test
    public void failedSendStopsQueueAndRefusesMoreData() throws Exception {
        addPrinter();
        // The printer is unplugged before init, so the first send fails.
        StandInPrinter.unplug(app);
        UsbSendManager.init(new File(app.getCacheDir(), "send").getPath() + "/");
        // The first push is accepted and returns 0; the failure shows only later, through isError.
        assertEquals(0, UsbSendManager.push(new byte[10]));
        waitUntil(() -> UsbSendManager.isError);
        // Once isError is set, push refuses data with -1, and the queue holds nothing.
        assertEquals(-1, UsbSendManager.push(new byte[10]));
        assertEquals(0, UsbSendManager.size());
    }

    @Test
    public void grayIsOpaqueAndQuarterTurnsStayOnTheCanvas() {
        Bitmap red = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Pure red comes out as opaque gray 76, which matches 0.299 x 255 = 76.2.
        assertEquals(Color.rgb(76, 76, 76), ImgUtil.gray(red).getPixel(0, 0));

        // A 4 x 2 bitmap turns into 2 x 4. So x 1 is the right-hand column after 90 degrees, and y
        // 3 is the bottom row after 270.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // The top left corner turns to the top right at 90 degrees and to the bottom left at 270.
        assertEquals(Color.BLACK, ImgUtil.rotate(bitmap, 90).getPixel(1, 0));
        assertEquals(Color.BLACK, ImgUtil.rotate(bitmap, 270).getPixel(0, 3));
    }

    @Test
    public void bandThatCannotBeCompressedIsSkipped() {
        PrintJobInfo jobInfo = new PrintJobInfo();
        jobInfo.setAttributes(new PrintAttributes.Builder().setMediaSize(MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("600", "600 dpi", 600, 600)).build());
        JpgPCL pcl = new JpgPCL(jobInfo, new AdvOption(), app);
        // A folder holding a file takes the first band's file name, so the band cannot be written.
        assertTrue(new File(app.getExternalFilesDir(null), "part_0.jpg/file").mkdirs());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The band is the first one, 64 x 24, with index 0, so it needs the file name that the
        // folder above blocks.
        pcl.processImage(out, null, Bitmap.createBitmap(64, 24, Bitmap.Config.ARGB_8888), 0);
        // Nothing is written and processImage returns normally: the band is dropped and the rest
        // of the page is not stopped.
        assertEquals(0, out.size());
    }

    private String read(String text, String charset) throws Exception {
        File file = new File(app.getFilesDir(), "text.txt");
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        PrintPDFActivity screen = Robolectric.buildActivity(PrintPDFActivity.class).get();
        return ReflectionHelpers.callInstanceMethod(screen, "readFile",
                ClassParameter.from(String.class, "file://" + file.getPath()));
    }

    @Test
    public void textFilesAreReadInTheCharsetThatDecodesThem() throws Exception {
        // Each line comes back ended by \r\n, including the last line, which had no newline in the
        // file.
        assertEquals("plain\r\nascii\r\n", read("plain\nascii", "US-ASCII"));
        assertEquals("中文 UTF-8\r\n", read("中文 UTF-8", "UTF-8"));
        // The same characters written as GBK must still come back intact, so readFile cannot
        // assume UTF-8.
        assertEquals("打印机\r\n", read("打印机", "GBK"));
    }

    @Test
    public void usbScanKeepsPrinterVendorsAndSkipsDeniedDevices() {
        StandInPrinter.vendorId = 1234;
        StandInPrinter.plugIn(app);
        // Vendor 1234 is not one the scan keeps, so the list stays empty.
        assertTrue(UsbHelper.getInstance().tryGetUsbList().isEmpty());
        StandInPrinter.unplug(app);
        // idle runs the queued main-looper work, so the unplug is handled before the next device
        // is plugged in.
        idle();

        StandInPrinter.vendorId = 11141;
        StandInPrinter.deny = true;
        // Vendor 11141 is kept. With deny set, the permission request below is refused.
        StandInPrinter.plugIn(app);
        assertEquals(1, UsbHelper.getInstance().tryGetUsbList().size());
        UsbHelper.getInstance().tryGetUsbPermission(null);
        idle();
        // The refused device is remembered in denyDevices.
        assertEquals(1, UsbHelper.getInstance().denyDevices.size());
        StandInPrinter.deny = false;
        UsbHelper.getInstance().tryGetUsbPermission(null);
        idle();
        // With permission now granted, the device is still not asked again while it stays in
        // denyDevices, so no printer appears.
        assertTrue(UsbHelper.getInstance().getPrinters().isEmpty());
        UsbHelper.getInstance().denyDevices.clear();
        UsbHelper.getInstance().tryGetUsbPermission(null);
        idle();
        // After denyDevices is cleared, the request goes through and the printer is added with id
        // "DL" plus its serial.
        assertEquals("DL" + StandInPrinter.SERIAL, UsbHelper.getInstance().getPrinters().get(0).getId());
    }

    @Test
    public void savedPrintersLoadAsOfflineWithoutErrors() {
        PrinterModel model = new PrinterModel();
        model.setId("DL1");
        model.setName("One");
        model.setStatus(0);
        model.setError(Collections.singletonList(0x1106));
        PrinterManager.getInstance().addPrinter(model, app);
        // Clearing the singleton forces loadSavedPrinters to rebuild the list from preferences
        // instead of reusing the model in memory.
        ReflectionHelpers.setStaticField(PrinterManager.class, "instance", null);
        PrinterManager.getInstance().loadSavedPrinters(app);
        PrinterModel loaded = PrinterManager.getInstance().findOne("DL1");
        assertEquals("One", loaded.getName());
        // A reloaded printer starts offline at 0xff with no errors, whatever status and errors it
        // was saved with.
        assertEquals(0xff, loaded.getStatus());
        assertTrue(loaded.getError().isEmpty());
        PrinterManager.getInstance().removePrinter("DL1", app);
        // Removing the last printer deletes the "PrinterList" key rather than saving an empty
        // list.
        assertFalse(app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).contains("PrinterList"));
    }

    /** Compresses a 64x24 band as JpgPCL does, with a black square at (x, y). */
    private byte[] band(int x, int y) throws Exception {
        Bitmap band = Bitmap.createBitmap(64, 24, Bitmap.Config.ARGB_8888);
        band.eraseColor(Color.WHITE);
        // A default Paint fills in black, so the band is white with a black 16 x 16 square.
        new Canvas(band).drawRect(x, y, x + 16, y + 16, new Paint());
        File file = new File(app.getCacheDir(), "band.jpg");
        new NativeLib().compress(band, file.getPath());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void bandsOfOneSizeShareStandardTablesAndDecodeAsDrawn() throws Exception {
        byte[] first = band(8, 0);
        byte[] second = band(40, 8);
        int scan = 0;
        // Finds the start-of-scan marker FF DA. Everything before the scan data depends on the
        // band size only, not on what was drawn.
        while (first[scan] != (byte) 0xFF || first[scan + 1] != (byte) 0xDA) {
            scan++;
        }
        // Skips the two marker bytes and the segment, whose low length byte counts its own two
        // length bytes. For a one-component scan the length is 8, so this moves 10 bytes past the
        // marker.
        scan += 2 + first[scan + 3];
        // Two bands with different drawings share every header byte up to the scan data.
        assertArrayEquals(Arrays.copyOf(first, scan), Arrays.copyOf(second, scan));
        // The file ends with the end-of-image marker.
        assertArrayEquals(bytes(0xFF, 0xD9), Arrays.copyOfRange(first, first.length - 2, first.length));

        // DQT: the standard's luminance table at quality 90, in zigzag order; DHT: its luminance tables
        int[] quality90 = JPEGQTable.K1Luminance.getScaledInstance(0.2f, true).getTable();
        for (int[] zigzag : new int[][]{{0, 0}, {1, 1}, {2, 8}, {5, 2}, {63, 63}}) {
            // Each pair is a zigzag position and its natural-order index; for example, zigzag 2 is
            // natural index 8. The table bytes start at 7: 2 for SOI, 2 for the DQT marker, 2 for
            // its length and 1 for the precision and table id.
            assertEquals(quality90[zigzag[1]], first[7 + zigzag[0]]);
        }
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        for (JPEGHuffmanTable table : new JPEGHuffmanTable[]{JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance}) {
            // 0x00 marks DC table 0 and 0x10 marks AC table 0.
            tables.write(table == JPEGHuffmanTable.StdDCLuminance ? 0x00 : 0x10);
            for (short length : table.getLengths()) {
                tables.write(length);
            }
            for (short value : table.getValues()) {
                tables.write(value);
            }
        }
        int dht = 2 + 69 + 13 + 4; // after SOI, DQT, SOF0 and the DHT marker with its length
        // Both tables follow one DHT marker back to back, so a single comparison covers them.
        assertArrayEquals(tables.toByteArray(), Arrays.copyOfRange(first, dht, dht + tables.size()));

        // Java's own JPEG decoder must read the band back at its full 64 x 24 size.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(first));
        assertEquals(64, image.getWidth());
        assertEquals(24, image.getHeight());
        // Each entry is x, y and the expected gray. (12, 4) and (20, 12) fall inside the square,
        // which spans 8 to 24 across and 0 to 16 down, so they are black. The other three points
        // fall outside it. The tolerance of 24 allows for JPEG loss.
        for (int[] point : new int[][]{{12, 4, 0}, {20, 12, 0}, {4, 4, 255}, {50, 12, 255}, {20, 20, 255}}) {
            assertEquals(point[2], image.getRaster().getSample(point[0], point[1], 0), 24);
        }
    }
}
