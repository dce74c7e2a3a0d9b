/*
 * Contract for turning an array of Android bitmaps into one encoded byte array and back.
 */
package io.github.briritro.jbig;

import android.graphics.Bitmap;

public interface JbigCodec {

    public byte[] encode(Bitmap[] images);

    public Bitmap[] decode(byte[] code);

}
