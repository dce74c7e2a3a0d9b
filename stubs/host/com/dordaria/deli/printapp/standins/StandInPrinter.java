/*
 * Stand-in for the USB laser printer and for the user's answer to Android's USB permission
 * dialog, which Robolectric lacks. The device has vendor id 12302, a serial number and a printer
 * interface (class 7, subclass 1, protocol 2) with bulk IN and OUT endpoints. It answers the
 * status command with a status frame (the README gives its format) and keeps every other byte it
 * receives as print data; once unplugged, every transfer fails.
 */
package com.dordaria.deli.printapp.standins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class StandInPrinter {
    public static final String SERIAL = "SN20261217";
    private static final byte[] STATUS_COMMAND = {(byte) 0xa5, 0x00, 0x0c, 0x50, (byte) 0xe0, 0x74, 0x08, 0x03};

    public static int vendorId = 12302;
    public static int status = 0;
    public static List<Integer> errors = new ArrayList<>();
    public static List<Integer> warnings = new ArrayList<>();
    /** When set, the user denies the permission request. */
    public static boolean deny = false;
    public static UsbDevice device;
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static byte[] pendingReply;

    /** Plugs the printer in: it appears in UsbManager's device list and ATTACHED is broadcast. */
    public static UsbDevice plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printer = new UsbInterface(0, 0, "Printer", 7, 1, 2);
        printer.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "Default", 0xc0, 1);
        configuration.setInterfaces(new Parcelable[]{printer});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "Acme", "Laser Printer", "1.0",
                new UsbConfiguration[]{configuration}, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The print data received so far. */
    public static synchronized byte[] received() {
        return received.toByteArray();
    }

    public static synchronized void reset() {
        vendorId = 12302;
        status = 0;
        errors = new ArrayList<>();
        warnings = new ArrayList<>();
        deny = false;
        received.reset();
        pendingReply = null;
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    static synchronized byte[] statusFrame() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(status);
        for (List<Integer> codes : Arrays.asList(errors, warnings)) {
            body.write(codes.size());
            for (int code : codes) {
                body.write(code >> 8);
                body.write(code);
            }
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xa5);
        frame.write(body.size() >> 8);
        frame.write(body.size());
        frame.write(body.toByteArray(), 0, body.size());
        return frame.toByteArray();
    }

    static synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        UsbManager manager = usbManager(org.robolectric.RuntimeEnvironment.getApplication());
        if (!manager.getDeviceList().containsValue(device)) {
            return -1; // unplugged
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            if (pendingReply == null) {
                return -1;
            }
            int n = Math.min(length, pendingReply.length);
            System.arraycopy(pendingReply, 0, buffer, offset, n);
            pendingReply = null;
            return n;
        }
        if (length >= STATUS_COMMAND.length
                && Arrays.equals(Arrays.copyOfRange(buffer, offset, offset + STATUS_COMMAND.length), STATUS_COMMAND)) {
            pendingReply = statusFrame();
        } else {
            received.write(buffer, offset, length);
        }
        return length;
    }

    /** The user's answer to the permission dialog: allow, or deny when set. */
    @Implements(UsbManager.class)
    public static class ShadowPrinterUsbManager extends ShadowUsbManager {
        /**
         * No dialog is shown: the grant and the PendingIntent both happen at once, inside this
         * call. On a device the intent is sent later, after the user answers.
         */
        @Implementation
        protected void requestPermission(UsbDevice usbDevice, PendingIntent pendingIntent) {
            if (!deny) {
                grantPermission(usbDevice);
            }
            try {
                pendingIntent.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, !deny));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection {
        /**
         * Claiming always succeeds here, whatever the interface or force flag; on Android,
         * claimInterface returns false when the interface cannot be claimed.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        /**
         * The timeout is ignored in both overloads. An IN transfer with no status reply waiting
         * fails at once with -1, where Android would wait up to the timeout for data.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return transfer(endpoint, buffer, offset, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return transfer(endpoint, buffer, 0, length);
        }

        @Implementation
        protected String getSerial() {
            return SERIAL;
        }
    }
}
