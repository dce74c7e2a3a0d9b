/*
 * Encodes a bitmap as a greyscale baseline JPEG file in one pass. compress first derives the
 * scaled quantisation table, the canonical Huffman codes and the DCT cosine basis. It then writes
 * the fixed header segments and walks the image in strips of eight rows and blocks of eight
 * columns, turning each block into quantised coefficients, then symbols, then packed bits. The
 * previous DC value and the bit buffer carry over from block to block across the whole image,
 * because the scan has no restart points. The partial last byte is padded before the end marker.
 */
package com.dordaria.compress;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * JPEG compression of one band of a page for JpgPCL.
 * Writes a baseline JPEG file of the band's luminance: one component, 8x8 blocks, no restart
 * markers, and fixed tables (the JPEG standard's luminance quantisation table at quality 90 and
 * its luminance Huffman tables), so that every band of a given size has the same header and the
 * printer needs only the scan data.
 */
public class NativeLib {

    /**
     * Overwrites the file at path. Height and width each go into two header bytes, so neither may
     * exceed 65535. The bitmap is read one strip at a time through getPixels, so only eight rows
     * of pixels are held at once.
     */
    public void compress(Bitmap bitmap, String path) throws IOException {
        // Maps each zigzag position to its row-major index in the 8x8 block: position 2 is index
        // 8, the first entry of the second row.
        final int[] zigzag = {0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
                12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
                35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
                58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
        // Stored row-major, the same order as the coefficients it divides.
        final int[] luminance = {16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
                14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
                18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
                49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
        // Counts of DC codes of each length from 1 to 16 bits; they add up to 12, one for each
        // entry of dcValues.
        final int[] dcBits = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        final int[] dcValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // These counts add up to 162, one for each entry of acValues. Each AC symbol packs a run
        // of zeros in its high nibble and a size in its low nibble; 0x00 ends a block and 0xf0
        // stands for sixteen zeros.
        final int[] acBits = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
        final int[] acValues = {0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12,
                0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08,
                0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16,
                0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
                0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
                0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79,
                0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98,
                0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6,
                0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4,
                0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea,
                0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa};
        final int quality = 90;

        // quantisation table scaled to the quality, and the Huffman codes (code, length) by symbol
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        int[] quant = new int[64];
        for (int i = 0; i < 64; i++) {
            // At quality 90 the scale is 200 - 180 = 20 percent, so the first entry 16 becomes (16
            // * 20 + 50) / 100 = 3 and the last, 99, becomes 20. The clamp keeps every divisor
            // between 1 and 255, the range a one-byte table entry allows.
            quant[i] = Math.max(1, Math.min(255, (luminance[i] * scale + 50) / 100));
        }
        int[][] dcCodes = new int[2][256];
        int[][] acCodes = new int[2][256];
        // Assigns canonical codes: within one length the codes count up by one, and moving to the
        // next length doubles the next free code. For the DC table no 1-bit codes exist, symbol 0
        // gets 00, symbols 1 to 5 get 010 through 110, and symbol 6 gets 1110.
        for (int t = 0; t < 2; t++) {
            int[] bits = t == 0 ? dcBits : acBits;
            int[] values = t == 0 ? dcValues : acValues;
            int[][] codes = t == 0 ? dcCodes : acCodes;
            int code = 0;
            int k = 0;
            for (int length = 1; length <= 16; length++) {
                for (int i = 0; i < bits[length - 1]; i++, k++) {
                    // Row 0 holds the code and row 1 its length, both indexed by the symbol byte,
                    // so a symbol absent from the table has length 0.
                    codes[0][values[k]] = code++;
                    codes[1][values[k]] = length;
                }
                code <<= 1;
            }
        }
        // Orthonormal 8-point DCT basis: row 0 is scaled by sqrt(1/8) and the others by 1/2, so
        // the 2-D transform below needs no further scaling. A flat block of level-shifted value L
        // gives a DC output of 8L.
        double[][] cosine = new double[8][8];
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                cosine[u][x] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path), 65536)) {
            // Start-of-image marker, then the quantisation segment. Its length of 67 counts its
            // own two bytes, one precision and table id byte, and the 64 entries, which the format
            // lists in zigzag order while quant stays row-major.
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xdb, 0, 67, 0});
            for (int i = 0; i < 64; i++) {
                out.write(quant[zigzag[i]]);
            }
            // Baseline frame header: 8-bit samples, height, width, and one component with id 1,
            // sampling 1x1 and quantisation table 0.
            out.write(new byte[]{(byte) 0xff, (byte) 0xc0, 0, 11, 8, (byte) (height >> 8), (byte) height,
                    (byte) (width >> 8), (byte) width, 1, 1, 0x11, 0});
            // The Huffman segment's length is 2 + 17 + 12 + 17 + 162 = 210, which fits in the low
            // byte. Each table is preceded by its class and id byte, 0x00 for DC and 0x10 for AC.
            out.write(new byte[]{(byte) 0xff, (byte) 0xc4, 0, (byte) (2 + 17 + dcValues.length + 17 + acValues.length)});
            for (int t = 0; t < 2; t++) {
                out.write(t << 4);
                for (int b : t == 0 ? dcBits : acBits) {
                    out.write(b);
                }
                for (int v : t == 0 ? dcValues : acValues) {
                    out.write(v);
                }
            }
            // Scan header: one component using DC and AC tables 0, spectral range 0 to 63 and no
            // successive approximation; the entropy-coded data follows directly.
            out.write(new byte[]{(byte) 0xff, (byte) 0xda, 0, 8, 1, 1, 0, 0, 63, 0});

            // pixels holds one strip. codes and lengths hold a block's Huffman codes and appended
            // value bits: at most a DC pair, 63 AC pairs, three run-of-sixteen codes and an end
            // code, fewer than 160 entries.
            int[] pixels = new int[width * 8];
            double[] block = new double[64];
            double[] rows = new double[64];
            int[] coefficient = new int[64];
            int[] codes = new int[160];
            int[] lengths = new int[160];
            // These three persist across all blocks. Each DC is coded as a difference from the
            // previous block's DC, and bits not yet filling a whole byte wait at the low end of
            // buffer.
            int previousDc = 0;
            long buffer = 0;
            int buffered = 0;
            for (int top = 0; top < height; top += 8) {
                // The last strip may be shorter than eight rows; lines limits the read so that
                // getPixels stays inside the bitmap.
                int lines = Math.min(8, height - top);
                bitmap.getPixels(pixels, 0, width, 0, top, width, lines);
                for (int left = 0; left < width; left += 8) {
                    // the block's luminance, level shifted; edges repeat the last row and column
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            // For a width of 100 the last block starts at column 96, and its
                            // columns 100 to 103 reuse column 99; rows past the image bottom
                            // likewise reuse the strip's last row.
                            int p = pixels[Math.min(y, lines - 1) * width + Math.min(left + x, width - 1)];
                            // Weighted sum of red, green and blue in thousandths, with +500 for
                            // rounding; alpha is ignored. Pure white gives 255, stored as 127
                            // after the shift by 128.
                            int lum = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff) + 500) / 1000;
                            block[y * 8 + x] = lum - 128;
                        }
                    }
                    // Separable transform: each row is transformed against the basis into rows,
                    // then each column of that result, giving coefficient[v * 8 + u] with v the
                    // vertical frequency.
                    for (int y = 0; y < 8; y++) {
                        for (int u = 0; u < 8; u++) {
                            double sum = 0;
                            for (int x = 0; x < 8; x++) {
                                sum += cosine[u][x] * block[y * 8 + x];
                            }
                            rows[y * 8 + u] = sum;
                        }
                    }
                    for (int v = 0; v < 8; v++) {
                        for (int u = 0; u < 8; u++) {
                            double sum = 0;
                            for (int y = 0; y < 8; y++) {
                                sum += cosine[v][y] * rows[y * 8 + u];
                            }
                            // Rounds to the nearest integer after dividing by the row-major
                            // divisor; with divisor 3, a DC sum of -8 becomes -3.
                            coefficient[v * 8 + u] = (int) Math.round(sum / quant[v * 8 + u]);
                        }
                    }

                    // the block's symbols: DC difference, then AC runs of zeros, in zigzag order
                    int n = 0;
                    // k runs over zigzag positions, and run counts the zeros since the last
                    // nonzero AC coefficient. The DC term is always coded, even when its
                    // difference is 0.
                    for (int k = 0, run = 0; k < 64; k++) {
                        int value = k == 0 ? coefficient[0] - previousDc : coefficient[zigzag[k]];
                        if (k > 0 && value == 0) {
                            run++;
                            continue;
                        }
                        // A gap longer than 15 zeros is sent first as 0xf0 codes, each standing
                        // for 16 zeros: a run of 20 gives one 0xf0 and leaves a run of 4.
                        for (; run > 15; run -= 16) {
                            codes[n] = acCodes[0][0xf0];
                            lengths[n++] = acCodes[1][0xf0];
                        }
                        // The size is the bit length of the magnitude: 5 and -5 both give 3, and 0
                        // gives 0, so a zero DC difference sends only its code.
                        int size = 32 - Integer.numberOfLeadingZeros(Math.abs(value));
                        int symbol = k == 0 ? size : (run << 4) | size;
                        codes[n] = k == 0 ? dcCodes[0][symbol] : acCodes[0][symbol];
                        lengths[n++] = k == 0 ? dcCodes[1][symbol] : acCodes[1][symbol];
                        // Negative values are sent as value - 1 cut to size bits. -5 becomes
                        // ...11010, whose low three bits 010 follow the code; a positive 5 sends
                        // 101.
                        codes[n] = value < 0 ? value - 1 : value;
                        lengths[n++] = size;
                        run = 0;
                    }
                    // When the last zigzag coefficient is zero, the pending zeros are replaced by
                    // the end-of-block code 0x00. A nonzero last coefficient leaves nothing
                    // pending, so no end code is sent.
                    if (coefficient[zigzag[63]] == 0) {
                        codes[n] = acCodes[0][0];
                        lengths[n++] = acCodes[1][0];
                    }
                    previousDc = coefficient[0];

                    for (int i = 0; i < n; i++) {
                        // Appends the entry's low bits to buffer, then writes every whole byte
                        // from the top of the pending bits. Bits shifted out past 64 have already
                        // been written, so losing them does not matter.
                        buffer = (buffer << lengths[i]) | (codes[i] & ((1L << lengths[i]) - 1));
                        buffered += lengths[i];
                        for (; buffered >= 8; buffered -= 8) {
                            int b = (int) (buffer >> (buffered - 8)) & 0xff;
                            out.write(b);
                            // A 0xff byte inside the scan is followed by 0x00 so that a decoder
                            // does not read it as a marker.
                            if (b == 0xff) {
                                out.write(0);
                            }
                        }
                    }
                }
            }
            if (buffered > 0) {
                // The final partial byte is filled with 1 bits: three pending bits 101 become
                // 10111111.
                int b = (int) ((buffer << (8 - buffered)) | ((1 << (8 - buffered)) - 1)) & 0xff;
                out.write(b);
                if (b == 0xff) {
                    out.write(0);
                }
            }
            // End-of-image marker; leaving the try block closes and flushes the 64 KB buffered
            // stream.
            out.write(new byte[]{(byte) 0xff, (byte) 0xd9});
        }
    }
}
