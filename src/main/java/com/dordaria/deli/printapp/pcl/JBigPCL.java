/*
 * Encodes each page as JBIG-compressed PCL XL image data behind a PJL job header and streams it to
 * the printer. The constructor takes the codec the factory returns for JNI_CODEC and runs
 * initSize, so the size encodings exist before any image header is built. The job and page hooks
 * write their framing into the ByteArrayOutputStream they are given. processImage halftones the
 * bitmap, compresses it and pushes header, data chunks of at most 32 KB, part markers and trailer
 * through UsbSendManager, copying each pushed block into a file when one is given.
 */
package com.dordaria.deli.printapp.pcl;

import android.content.Context;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;

import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.util.Log;

import io.github.briritro.jbig.JbigCodec;
import io.github.briritro.jbig.JbigCodecFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

public class JBigPCL extends BasePCL {

    private JbigCodec jbigCodec = null;
    public JBigPCL(PrintJobInfo jobInfo, AdvOption advOption, Context context) {
        this.jobInfo = jobInfo;
        this.advOption = advOption;
        this.context = context;

        jbigCodec = JbigCodecFactory.getJbigCodec(JbigCodecFactory.CODEC.JNI_CODEC);

        initSize();
    }

    @Override
    public void PCLJobStart(ByteArrayOutputStream bos) {
        try {
            Calendar cd = Calendar.getInstance();
            // days comes from epoch seconds plus a fixed offset, and tenths counts tenths of a
            // second since local midnight: 13:05:07.450 gives 468000 + 3000 + 70 + 4 = 471074.
            // Both are written below as FDATETIME days.tenths.
            long days = ((cd.getTimeInMillis() / 1000) ) / 3600 / 24 + 25567;
            long tenths = cd.get(Calendar.HOUR_OF_DAY) * 36000 + cd.get(Calendar.MINUTE) * 600 + cd.get(Calendar.SECOND) * 10 + cd.get(Calendar.MILLISECOND) / 100;
            // A null or empty auth value falls back to Android as the user id in the job info
            // line.
            String user = advOption.getAuth();
            if (user == null || user.length() == 0) {
                user = "Android";
            }

            bos.write(27);
            bos.write("".getBytes());
            bos.write("".getBytes());
            bos.write("@PJL SET STRINGCODESET=UTF8\n".getBytes());
            bos.write("@PJL SET USERNAME=\"Android\"\n".getBytes());
            bos.write("@PJL SET LMULTIPAGEPRINT=OFF\n".getBytes());
            bos.write("@PJL COMMENT ExamplecoUSBAndrodiPrint\n".getBytes());
            bos.write(("@PJL LJOBINFO USERID=\"" + user + "\" HOSTID=\"Andorid\"\n").getBytes());
            bos.write(("@PJL SET JOBNAME=\"Job\"\n").getBytes());


            bos.write(("@PJL SET ECONOMODE=OFF\n").getBytes());
            bos.write(("@PJL SET FIMPROVE=OFF\n").getBytes());
            bos.write(("@PJL SET FGHOST=OFF\n").getBytes());
            bos.write(("@PJL SET FDENSITY=OFF\n").getBytes());


            // The file id comes from the job id's hash, so it can be negative.
            bos.write(("@PJL SET FPRINTFILEID=\"EXAMPLECOPRINT_" + jobInfo.getId().hashCode() + "\"\n").getBytes());
            bos.write(("@PJL SET FDATETIME=" + days + "." + tenths + "\n").getBytes());
            bos.write(("@PJL SET LPARM:PCL LFONTPRIORITY=NORESOLUTION\n").getBytes());
            bos.write(("@PJL SET TIMEOUT=0\n").getBytes());
            bos.write(("@PJL SET LCOLORMODEL=BLACK\n").getBytes());
            bos.write(("@PJL SET LSHARPEN=OFF\n").getBytes());
            bos.write(("@PJL SET LCTPREFERENCE=IMAGE\n").getBytes());
            bos.write(("@PJL SET PRINTQUALITY=NORMAL\n").getBytes());
            bos.write(("@PJL SET LPAGEMODE=NORMAL\n").getBytes());
            bos.write(("@PJL SET LCOLLATION=OFF\n").getBytes());
            bos.write(("@PJL SET PAGEPROTECT=OFF\n").getBytes());
            bos.write(("@PJL SET RESOLUTION=" + jobInfo.getAttributes().getResolution().getId() + "\n").getBytes());
            bos.write("".getBytes());
            bos.write(") HP-PCL XL;2;1;Comment Copyright(c) 2017 Exampleco Corp\n".getBytes());
            bos.write(new byte[] {});
            // The resolution id must parse as a short; otherwise the exception is caught below and
            // the header ends here, with the earlier lines already in bos.
            byte[] resolution = PCLHelper.getBytes(Short.parseShort(jobInfo.getAttributes().getResolution().getId()));
            bos.write(new byte[] {
                (byte) 0xD1,
                resolution[0], resolution[1],
                resolution[0], resolution[1],
                (byte) 0xF8, (byte) 0x89
            });
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write("Exampleco Enhanced XL=1.2".getBytes());
            bos.write(new byte[] {});
        } catch (Exception e) {
            // Failures are logged, not rethrown, so the caller cannot tell a partial header from a
            // full one.
            Log.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void PCLJobEnd(ByteArrayOutputStream bos) {
        try {
            bos.write(new byte[] {});
            // The job trailer is a final PJL command framed by escape characters (27) and fixed
            // bytes.
            bos.write(27);
            bos.write("".getBytes());
            bos.write("".getBytes());
            bos.write("@PJL LPORTROTATE\n".getBytes());
            bos.write(27);
            bos.write("".getBytes());
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void PCLPageEnd(ByteArrayOutputStream bos) {
        try {
            bos.write(new byte[] {});
            // The page end is the same fixed bytes around a 1 and a 0 for every page; it uses no
            // page state.
            bos.write((byte) 1);
            bos.write((byte) 0);
            bos.write(new byte[] {});
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }


    private void DebugBitmap(final Bitmap bm, int pgno) {
        try {
            // Saves the page as a quality-65 JPEG named job_<pgno>.jpg under getSDPath; errors are
            // only logged.
            String bmpPath = getSDPath() + "/job_" + pgno + ".jpg";
            Log.d(TAG, "debug:" + bmpPath);
            FileOutputStream fos = null;
            try {
                File file = new File(bmpPath);
                fos = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, 65, fos);
                fos.close();
            } catch (Exception ex) {
                Log.w(TAG, ex.getMessage(), ex);
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Largest chunk pushed at once, and so the largest length any image header or part marker
     * declares: 32768 bytes.
     */
    private final int BUFF_LEN = 1024 * 32;
    @Override
    public void processImage(ByteArrayOutputStream bos, FileOutputStream fos, Bitmap bmp, int pgno) {
        Log.d(TAG, "Jbig ProcessImage");
        try {
            // Starts from an empty buffer so bytes left by earlier writers are not pushed with
            // this page.
            bos.reset();

            Bitmap halftoned = ImgUtil.halfTone(bmp);
            Log.d(TAG, "jbig encode start");
            byte[] jbigBytes = jbigCodec.encode(new Bitmap[] { halftoned });
            Log.d(TAG, "jbig encode end");
            // Only the halftoned copy is recycled; bmp stays with the caller.
            halftoned.recycle();

            int sendLen = jbigBytes.length;
            // Example: 70000 encoded bytes give chunks of 32768, 32768 and 4464; the header
            // declares the first, the part markers declare 32768 and 4464, and a final marker
            // declares 0 after the last chunk. With no encoded bytes the header declares 0 and the
            // loop is skipped.
            int len = sendLen > BUFF_LEN ? BUFF_LEN : sendLen;
            byte[] sendTmp = new byte[len];

            // 上传图片
            PCLImageStart(bos, jbigBytes, len);
            UsbSendManager.push(bos.toByteArray());
            // Writing the copy is best effort: its errors are swallowed so the USB push carries
            // on.
            if (fos != null) {
                try {
                    fos.write(bos.toByteArray());
                } catch (Exception e) {
                }
            }
            // toByteArray copies the whole buffer, so resetting after each push keeps blocks from
            // being sent twice.
            bos.reset();

            int idx = 0;
            while (sendLen > 0) {
                System.arraycopy(jbigBytes, idx, sendTmp, 0, len);
                // sendTmp is reused and may hold stale bytes past len from a longer earlier chunk;
                // copyOf cuts each push to the current chunk.
                byte[] pushBytes = Arrays.copyOf(sendTmp, len);
                UsbSendManager.push(pushBytes);
                if (fos != null) {
                    try {
                        fos.write(pushBytes);
                    } catch (Exception e) {
                    }
                }

                idx += len;
                sendLen -= len;
                // len is recomputed before the marker, so the marker announces the size of the
                // chunk that follows, or 0 after the last one.
                len = sendLen > BUFF_LEN ? BUFF_LEN : sendLen;
                PCLImagePartEnd(bos, len);
                UsbSendManager.push(bos.toByteArray());
                if (fos != null) {
                    try {
                        fos.write(bos.toByteArray());
                    } catch (Exception e) {
                    }
                }
                bos.reset();
            }

            PCLImageEnd(bos);
            UsbSendManager.push(bos.toByteArray());
            if (fos != null) {
                try {
                    fos.write(bos.toByteArray());
                } catch (Exception e) {
                }
            }
            bos.reset();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "Jbig ProcessImage done.");
    }

    /**
     * Builds the image header from advOption's source and media type, the media size encoded by
     * PCLHelper, the height, width and DPI encodings cached by initSize, a checksum, and last the
     * byte count of the first data chunk. buff must hold at least len bytes.
     */
    public void PCLImageStart(ByteArrayOutputStream bos, byte[] buff, int len) {
        try {

            // 开始一张图片

            int i = 0;
            // Example: len 32768 has the bytes 00 80 00 00, adding 128 to the 0xFA start; each of
            // the first len data bytes is then added as an unsigned value.
            long sum = 0xFA;  // 校验和初始值

            String _source = advOption.getSource();
            String mediaType = advOption.getMediaType();
            PrintAttributes.MediaSize stdMediaSize = PCLHelper.isStdMediaSize(jobInfo.getAttributes().getMediaSize());
            if (stdMediaSize == null) {
                stdMediaSize = jobInfo.getAttributes().getMediaSize();
            }
            if (_source.equals("")) {
                bos.write(new byte[] {});
            } else if (_source.equals("")) {
                bos.write(new byte[] {});
            } else {
                bos.write(new byte[] {});
            }
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            if (mediaType.equals("")) {
                bos.write(new byte[] {});
            } else if (mediaType.equals("")) {
                bos.write(new byte[] {});
            } else {
                bos.write(new byte[] {});
            }


            // 标准纸张格式
            bos.write(new byte[] {});
            bos.write(PCLHelper.getMediaSize(context, stdMediaSize, advOption.isRotate()));

            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] { (byte) 0xD3, bh[0], bh[1], (byte) 0x00, (byte) 0x00, (byte) 0xf8,
                    (byte) 0x4c, (byte) 0x6b });
            bos.write(new byte[] {});
            bos.write(new byte[] {});

            bos.write(new byte[] { (byte) 0xC1, bw[0], bw[1], (byte) 0xf8, (byte) 0x6c });
            bos.write(new byte[] { (byte) 0xc1, bh[0], bh[1], (byte) 0xf8, (byte) 0x6b });
            bos.write(new byte[] { (byte) 0xD1, bw[0], bw[1], bh[0], bh[1], (byte) 0xf8,
                    (byte) 0x67 });
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});

            bos.write(new byte[] { (byte) 0xc1, bd[0], bd[1], (byte) 0xf8, (byte) 0xf7 });
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});
            bos.write(new byte[] {});

            // 校验和：长度的4个字节加上数据的每个字节
            int lenTmp = len;
            for (i = 0; i < 4; i++) {
                sum += (short) (lenTmp & 0x000000FF);
                lenTmp = lenTmp >> 8;
            }

            for (i = 0; i < len; i++) {
                sum += buff[i] & 0xFF;
            }

            bos.write(new byte[] {});

            // Only the low four bytes of the sum are written, least significant first, so any
            // carry past 32 bits is dropped.
            byte[] sumArr = longToByte(sum);
            bos.write(new byte[] { sumArr[0], sumArr[1], sumArr[2], sumArr[3] });

            bos.write(new byte[] {});
            bos.write(new byte[] {});

            // The byte count of the data that follows, least significant byte first.
            bos.write(intToByte(len)); // write num Bytes
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    public void PCLImagePart(ByteArrayOutputStream bos, byte[] buff, int idx, int len) {
        // Appends len bytes of buff starting at idx; idx + len must stay inside buff.
        bos.write(buff, idx, len);
    }

    public void PCLImagePartEnd(ByteArrayOutputStream bos, int len) {
        try {
            bos.write(new byte[] {});
            // The length is written least significant byte first; 0 tells that no more data
            // follows.
            bos.write(intToByte(len));
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    public void PCLImageEnd(ByteArrayOutputStream bos) {
    }

    private void DebugJBIG(byte[] jbigBytes, int pgno) {
    }

    @Override
    public void PCLPageStart(ByteArrayOutputStream bos) {

    }
}
