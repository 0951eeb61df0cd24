/*
 * Flattens an iterable of records into one RecordOrValue per contained value, each paired with the
 * record that holds it. The inner iterator walks the records lazily: hasNext moves on to the next
 * record that has values once the current value iterator runs out, and next pairs the current
 * record with the next value. Each call to iterator() starts a fresh walk over the records.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr.Record;
import com.avast.clockwork.proto.Mr.RecordOrValue;
import com.avast.clockwork.proto.Mr.Value;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RecordOrValueIterableAdapter implements Iterable<RecordOrValue> {

    private final Iterable<Record>  records;

    public RecordOrValueIterableAdapter(Iterable<Record> records) {
        this.records = records;
    }

    @Override
    public Iterator<RecordOrValue> iterator() {
        return new RecordOrValueIteratorAdapter();
    }

    private class RecordOrValueIteratorAdapter implements Iterator<RecordOrValue> {

        private final Iterator<Record>  recordIterator = records.iterator();
        private Iterator<Value> valueIterator = null;
        private Record contextRecord = null;

        @Override
        public boolean hasNext() {
            // Advancing only happens when the current values are used up, so calling hasNext
            // repeatedly does not skip any value.
            if (valueIterator == null || !valueIterator.hasNext()) {
                while (recordIterator.hasNext()) {
                    final Record nextRecord = recordIterator.next();
                    // Records with no values are passed over and yield no elements.
                    if (nextRecord.getValuesCount() > 0) {
                        valueIterator = nextRecord.getValuesList().iterator();
                        contextRecord = nextRecord;
                        break;
                    }
                }
            }

            // valueIterator stays null only when no record with values has been seen, for example
            // on empty input.
            return valueIterator != null && valueIterator.hasNext();
        }

        @Override
        public RecordOrValue next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // The full record, including its own values list, is attached to every element.
            return RecordOrValue.newBuilder()
                    .setRecord(contextRecord)
                    .setValue(valueIterator.next())
                    .build();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
