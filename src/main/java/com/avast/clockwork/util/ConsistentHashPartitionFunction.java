/*
 * Maps a ByteString key to a partition number. It reads four key bytes at a fixed offset as an
 * unsigned little-endian 32-bit value and takes that modulo the partition count. INSTANCE reads
 * the first four bytes, and main prints the partitions of four fixed keys for modulo 4.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.PartitionFunction;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

import org.apache.commons.codec.binary.Hex;

public class ConsistentHashPartitionFunction<V> implements PartitionFunction<ByteString, V, Integer> {
    /**
     * Index of the first of the four key bytes used.
     */
    private final int offset;

    public static final ConsistentHashPartitionFunction<Object> INSTANCE = new ConsistentHashPartitionFunction<Object>(0);

    public ConsistentHashPartitionFunction(int offset) {
        this.offset = offset;
    }

    /* (non-Javadoc)
     * @see com.avast.clockwork.PartitionFunction#getPartition(java.lang.Object, java.lang.Object, int)
     */
    @Override
    public Integer getPartition(ByteString key, V value, int modulo) throws Exception {

        byte[] prefix = new byte[4];
        // Checked separately so an empty key gets its own message; with offset 0 it would also
        // fail the length check.
        if (key.isEmpty()) {
            throw new IllegalArgumentException("key is empty");
        }
        // The four bytes start at offset, so the key needs offset + 4 bytes.
        if (key.size() < offset + 4) {
            throw new IllegalArgumentException("key is too short (" + key.size() + ", requested " + (offset + 4) + ")");
        }
        key.copyTo(prefix, offset, 0, 4);

        // prefix[3] becomes the most significant byte, and the four leading zero bytes keep n in
        // 0..2^32-1, so it is never negative. Bytes 01 02 03 04 give 0x04030201 = 67305985, and
        // 67305985 % 4 = 1.
        long n = Longs.fromBytes((byte) 0, (byte) 0, (byte) 0, (byte) 0, prefix[3], prefix[2], prefix[1], prefix[0]);

        // The result lies in 0..modulo-1 for a positive modulo; a zero modulo throws
        // ArithmeticException.
        return (int)(n % modulo);
    }

    public static void main(String[] args) throws Exception {
        byte[] bytes0 = Hex.decodeHex("df61cc32f149c635d78f18de820ea3629aaef66e17fe05035ff3230ff56c6d48".toCharArray());
        byte[] bytes1 = Hex.decodeHex("82d89452078e0f03bb3b430c70ff0caa996377d762487a634324bce5c4994096".toCharArray());
        byte[] bytes2 = Hex.decodeHex("f6b7306d10e8c4d09a490dcd0d567cebfe47c331fba9a32bfc000d63ccd3e354".toCharArray());
        byte[] bytes3 = Hex.decodeHex("d710a316717a9698ef5da6e8aba2212a26ec0882ec3176b4ff5a5eddea7a30fe".toCharArray());

        System.out.println(INSTANCE.getPartition(ByteString.copyFrom(bytes0), null, 4));
        System.out.println(INSTANCE.getPartition(ByteString.copyFrom(bytes1), null, 4));
        System.out.println(INSTANCE.getPartition(ByteString.copyFrom(bytes2), null, 4));
        System.out.println(INSTANCE.getPartition(ByteString.copyFrom(bytes3), null, 4));

        System.out.println();
    }
}
