package com.rsa.cryptoj.cms;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

/** Conditionally provides access to JSE GCMParameterSpec. */
public final class GcmParameterSpecs {
    /**
     * All four handles are resolved together in the static block. If any lookup fails they all
     * stay null, and every public method then returns false or null.
     */
    private static final Class<?> GCM_SPEC_CLASS;
    private static final Constructor<?> GCM_SPEC_CONSTRUCTOR;
    private static final Method GET_IV_METHOD;
    private static final Method GET_TLEN_METHOD;

    static {
        Class<?> gcmClass;
        Constructor<?> gcmCons;
        Method getIv;
        Method getTLen;
        try {
            // The class is loaded by name so this class still loads on runtimes that lack
            // javax.crypto.spec.GCMParameterSpec.
            gcmClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
            gcmCons = gcmClass.getConstructor(Integer.TYPE, byte[].class);
            getIv = gcmClass.getDeclaredMethod("getIV");
            getTLen = gcmClass.getDeclaredMethod("getTLen");
        } catch (Exception e) {
            gcmClass = null;
            gcmCons = null;
            getIv = null;
            getTLen = null;
        }
        GCM_SPEC_CLASS = gcmClass;
        GCM_SPEC_CONSTRUCTOR = gcmCons;
        GET_IV_METHOD = getIv;
        GET_TLEN_METHOD = getTLen;
    }

    private GcmParameterSpecs() {}
    
    /** Returns true if the JSE GCMParameterSpec class is available and the given class is assignable to it. */
    public static boolean isGcmSpec(final Class<?> clazz) {
        if (GCM_SPEC_CLASS == null) {
            return false;
        }
        return GCM_SPEC_CLASS.isAssignableFrom(clazz);
    }

    /** Serializes a GCMParameterSpec as a byte array. */
    public static byte[] toBytes(final AlgorithmParameterSpec spec) {
        if (GCM_SPEC_CLASS == null) {
            return null;
        }
        byte[] ivBytes;
        int tLen;
        try {
            ivBytes = (byte[])GET_IV_METHOD.invoke(spec);
            tLen =(Integer)GET_TLEN_METHOD.invoke(spec);
        } catch (Exception e) {
            return null;
        }
        // A null IV is treated as empty, which gives a 9-byte result.
        final int ivLen = ivBytes != null ? ivBytes.length : 0;
        // Layout is byte 0 for tLen, bytes 1 to 8 for the long -1, then the IV from byte 9. For
        // example, a 12-byte IV gives 21 bytes.
        final byte[] bytes = new byte[ivLen + 9];
        bytes[0] = (byte)tLen;
        ByteConversions.writeLongBigEndian(-1, bytes, 1);
        if (ivLen != 0) {
            System.arraycopy(ivBytes, 0, bytes, 9, ivBytes.length);
        }
        return bytes;
    }

    /** Deserializes a GCMParameterSpec from a byte array. */
    public static AlgorithmParameterSpec fromBytes(final byte[] bytes) {
        if (GCM_SPEC_CLASS == null) {
            return null;
        }
        // Needs at least 9 bytes. Bytes 1 to 8 are skipped and everything after them is the IV.
        // Byte 0 is unsigned: toBytes stores a 128-bit tag as (byte) 128.
        final int tLen = bytes[0] & 0xFF;
        final byte[] ivBytes = new byte[bytes.length - 9];
        System.arraycopy(bytes, 9, ivBytes, 0, ivBytes.length);
        try {
            // Any reflective or constructor failure yields null rather than an exception.
            return (AlgorithmParameterSpec)GCM_SPEC_CONSTRUCTOR.newInstance(tLen, ivBytes);
        } catch (Exception e) {
            return null;
        }
    }
}
