/*
 * Stand-in for the JNI JBIG codec, which no registry serves. JBigPCL reaches it only when
 * PCLFactory chooses JBIG over JPEG; it encodes nothing and says so.
 */
package io.github.briritro.jbig;

import android.graphics.Bitmap;

public class JniJbigCodec implements JbigCodec {

    @Override
    public byte[] encode(Bitmap[] images) {
        throw new UnsupportedOperationException("No JBIG codec in this build");
    }

    @Override
    public Bitmap[] decode(byte[] code) {
        throw new UnsupportedOperationException("No JBIG codec in this build");
    }
}
