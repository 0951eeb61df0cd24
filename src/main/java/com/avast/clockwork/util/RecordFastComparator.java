/*
 * Hashes, tests equality of, and orders records by key alone, delegating each operation to the one
 * SHA256FastComparator each instance holds. Records with the same key but different values
 * therefore count as equal and share a hash code.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr;

import javolution.util.FastComparator;

public class RecordFastComparator extends FastComparator<Mr.Record> {
    private static final long serialVersionUID = -2659035582353587741L;

    private final SHA256FastComparator sha256FastComparator = new SHA256FastComparator();

    @Override
    public int hashCodeOf(Mr.Record record) {
        return sha256FastComparator.hashCodeOf(record.getKey());
    }

    @Override
    public boolean areEqual(Mr.Record record1, Mr.Record record2) {
        return sha256FastComparator.areEqual(record1.getKey(), record2.getKey());
    }

    @Override
    public int compare(Mr.Record record1, Mr.Record record2) {
        return sha256FastComparator.compare(record1.getKey(), record2.getKey());
    }
}
