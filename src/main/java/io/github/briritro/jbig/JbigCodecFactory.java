/*
 * Builds a new codec for the chosen enum constant on each call, or returns null for any constant
 * without a case.
 */
package io.github.briritro.jbig;

public class JbigCodecFactory {

    public static JbigCodec getJbigCodec(CODEC codec) {

        // A null argument throws NullPointerException here, as switching on a null enum does.
        switch (codec) {
            case JNI_CODEC:
                return new JniJbigCodec();
            default:
                return null;
        }
    }

    public enum CODEC {
        JNI_CODEC
    }
}
