/*
 * Encodes ints up to 0x0FFFFFFF as one to four bytes of seven data bits each, lowest group first,
 * where a set high bit means another byte follows. decode reverses this and reports how many bytes
 * it consumed through the AtomicInteger. For example, 300 encodes as 0xAC 0x02, and decoding gives
 * 2 << 7 | 0x2C = 300.
 */
package com.avast.clockwork.util;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class VarInts {
    public static int decode(Iterator<Byte> iterator, AtomicInteger length) {
        final byte b0 = iterator.next();
        int value;
        // Bytes are signed, so a non-negative byte has its high bit clear and is the last one.
        if (b0 >= 0) {
            value = b0;
            length.set(1);
        } else {
            final byte b1 = iterator.next();
            if (b1 >= 0) {
                value = b1 << 7 | b0 & 0x7f;
                length.set(2);
            } else {
                final byte b2 = iterator.next();
                if (b2 >= 0) {
                    value = b2 << 14 | (b1 & 0x7f) << 7 | b0 & 0x7f;
                    length.set(3);
                } else {
                    final byte b3 = iterator.next();
                    // The fourth byte is taken as the last one without checking its high bit, so
                    // at most four bytes are read.
                    value = b3 << 21 | (b2 & 0x7f) << 14 | (b1 & 0x7f) << 7 | b0 & 0x7f;
                    length.set(4);
                }
            }
        }
        return value;
    }

    public static byte[] encode(int var) {
        if (var > 0x0FFFFFFF) {
            throw new IllegalArgumentException("Argument greater than 0xFFFFFFF (268435455)");
        }

        final int value0 = var & 0x7F;
        final int value1 = (var >> 7) & 0x7F;
        final int value2 = (var >> 14) & 0x7F;
        final int value3 = (var >> 21) & 0x7F;

        // The shortest form is chosen, so zero encodes as the single byte 0.
        if (value1 == 0 && value2 == 0 && value3 == 0) {
            return new byte[] { (byte) value0 };
        }

        if (value2 == 0 && value3 == 0) {
            return new byte[] { (byte) (value0 | 0x80), (byte) value1 };
        }

        if (value3 == 0) {
            return new byte[] { (byte) (value0 | 0x80), (byte) (value1 | 0x80), (byte) (value2) };
        }

        return new byte[] { (byte) (value0 | 0x80), (byte) (value1 | 0x80), (byte) (value2 | 0x80),
                (byte) (value3) };
    }
}
