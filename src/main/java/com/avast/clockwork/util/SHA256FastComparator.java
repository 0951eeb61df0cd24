/*
 * Hashes ByteString keys by reading their first four bytes as a big-endian int, and compares keys
 * through ByteString equality and the ordering of ByteStringComparator.
 */
package com.avast.clockwork.util;

import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;

import javolution.util.FastComparator;

public class SHA256FastComparator extends FastComparator<ByteString> {

    private static final long serialVersionUID = -68236379901075069L;

    @Override
    public int hashCodeOf(ByteString key) {
        final byte[] hashBytes = new byte[4];
        // A key shorter than four bytes makes copyTo throw.
        key.copyTo(hashBytes, 0, 0, 4);
        return Ints.fromByteArray(hashBytes);
    }

    @Override
    public boolean areEqual(ByteString key1, ByteString key2) {
        return key1.equals(key2);
    }

    @Override
    public int compare(ByteString key1, ByteString key2) {
        return ByteStringComparator.INSTANCE.compare(key1, key2);
    }
}
