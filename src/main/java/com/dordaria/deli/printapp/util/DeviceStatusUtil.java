package com.dordaria.deli.printapp.util;

import com.dordaria.deli.printapp.model.PrinterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the printer's reply to UsbHelper's status command. The reply mirrors the request's
 * frame: 0xA5, a 2-byte big-endian length of what follows, a status byte, an error count and that
 * many 2-byte big-endian codes, then a warning count and its codes.
 */
public class DeviceStatusUtil {

    public static void calcStatus(PrinterModel model, byte[] reply) {
        if (reply == null || reply.length < 5 || (reply[0] & 0xff) != 0xA5) {
            return;
        }
        int end = 3 + (((reply[1] & 0xff) << 8) | (reply[2] & 0xff));
        if (end > reply.length) {
            return;
        }
        List<Integer> errors = new ArrayList<>();
        List<Integer> warns = new ArrayList<>();
        int pos = readCodes(reply, 4, end, errors);
        if (pos < 0 || readCodes(reply, pos, end, warns) < 0) {
            return;
        }
        model.setStatus(reply[3] & 0xff);
        model.setError(errors);
        model.setWarn(warns);
    }

    /** Reads a count and its codes from pos; returns the next position, or -1 past the end. */
    private static int readCodes(byte[] reply, int pos, int end, List<Integer> codes) {
        if (pos >= end) {
            return -1;
        }
        int count = reply[pos++] & 0xff;
        if (pos + count * 2 > end) {
            return -1;
        }
        for (int i = 0; i < count; i++, pos += 2) {
            codes.add(((reply[pos] & 0xff) << 8) | (reply[pos + 1] & 0xff));
        }
        return pos;
    }
}
