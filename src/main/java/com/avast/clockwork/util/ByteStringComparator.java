/*
 * Orders protobuf ByteStrings lexicographically by their bytes, read as signed values. When one
 * string is a prefix of the other, the shorter one sorts first. The shared INSTANCE also orders
 * record keys elsewhere. compare2 reaches the same order through read-only ByteBuffer views
 * instead of array copies. main is a standalone timing run of ByteBuffer slicing.
 */
package com.avast.clockwork.util;

import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

public class ByteStringComparator implements Comparator<ByteString>, Serializable {

    public static final ByteStringComparator INSTANCE = new ByteStringComparator();

    private static final long serialVersionUID = -7240130741037355293L;

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(ByteString b1, ByteString b2) {
        byte[] bytes1 = b1.toByteArray();
        byte[] bytes2 = b2.toByteArray();
        int minLength = Math.min(bytes1.length, bytes2.length);

        for (int i = 0; i < minLength; i++) {
            // Bytes are signed, so 0xFF (-1) sorts before 0x01: with b1 = 0x01 and b2 = 0xFF the
            // difference is 1 - (-1) = 2. The result is a difference, not just -1, 0 or 1.
            int dif = bytes1[i] - bytes2[i];
            if (dif != 0) {
                return dif;
            }
        }

        // The strings match up to the shorter length, so the shorter one sorts first: lengths 2
        // and 3 give -1, and equal contents give 0.
        return bytes1.length - bytes2.length;
    }

    public int compare2(ByteString b1, ByteString b2) {
        ByteBuffer bb1 = b1.asReadOnlyByteBuffer();
        ByteBuffer bb2 = b2.asReadOnlyByteBuffer();
        return bb1.compareTo(bb2);
    }

    /**
     * Times one million rounds of narrowing the limit to 100 bytes past the position, slicing, and
     * restoring the limit. It runs first on a heap buffer and then on a direct copy, and prints
     * the milliseconds for each.
     */
    public static void main(String[] args) {
        byte[] bytes1 = new byte[100000000];
        Arrays.fill(bytes1, (byte) 0);

        byte[] bytes2 = new byte[100000000];
        Arrays.fill(bytes2, (byte) 1);

        ByteBuffer bb1 = ByteBuffer.wrap(bytes1);

        long ts = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            int l = bb1.limit();
            bb1.limit(bb1.position() + 100);
            bb1.slice();
            bb1.limit(l);
        }
        System.out.println(System.currentTimeMillis() - ts);

        ByteBuffer db1 = ByteBuffer.allocateDirect(bytes1.length);

        db1.put(bytes1);
        db1.flip();

        ts = System.currentTimeMillis();
        for (int i = 0; i < 1000000; i++) {
            int l = db1.limit();
            db1.limit(db1.position() + 100);
            db1.slice();
            db1.limit(l);
        }
        System.out.println(System.currentTimeMillis() - ts);
    }
}
