/*
 * Converts between a key-sorted TreeMap of value collections and the SortedRecords protobuf, and
 * wraps raw value bytes as Value or RecordOrValue messages. createGPB writes each map entry as one
 * Record in the map's key order, toMap rebuilds a map ordered by the caller's comparator, and the
 * two transform helpers return lazy Iterable views.
 */
package com.avast.clockwork.util;

import com.avast.clockwork.proto.Mr.BatchMetadata;
import com.avast.clockwork.proto.Mr.Record;
import com.avast.clockwork.proto.Mr.RecordOrValue;
import com.avast.clockwork.proto.Mr.SortedRecords;
import com.avast.clockwork.proto.Mr.Value;
import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class SortedRecordsUtils {

    /**
     * Records come out in the TreeMap's iteration order, so the protobuf is sorted by that map's
     * comparator; metadata is set only when it is non-null.
     */
    public static <K, V> SortedRecords createGPB(TreeMap<K, ? extends Iterable<V>> sortedRecords,
            Function<K, ByteString> keySerializer, Function<V, ByteString> valueSerializer,
            BatchMetadata metadata) {
        SortedRecords.Builder tableBuilder = SortedRecords.newBuilder();
        for (Map.Entry<K, ? extends Iterable<V>> entry : sortedRecords.entrySet()) {
            final Record.Builder recordBuilder = Record.newBuilder();
            recordBuilder.setKey(keySerializer.apply(entry.getKey()));

            // An entry whose value iterable is null is dropped entirely, even though its key was
            // already serialized, while an empty iterable still produces a record with no values.
            if (entry.getValue() == null) {
                continue;
            }

            for (V v : entry.getValue()) {
                final ByteString serialValue = valueSerializer.apply(v);
                // Each value is stamped with the wall-clock time at serialization, so values in
                // one call may carry different timestamps.
                final Value value = Value
                        .newBuilder()
                        .setTimestamp(System.currentTimeMillis())
                        .setData(serialValue)
                        .build();
                recordBuilder.addValues(value);
            }

            tableBuilder.addRecords(recordBuilder.build());
        }

        if (metadata != null) {
            tableBuilder.setMetadata(metadata);
        }

        return tableBuilder.build();
    }

    /**
     * If two records deserialize to keys that keyComparator treats as equal, the later record
     * replaces the earlier one.
     */
    public static <K,V> TreeMap<K,Iterable<V>> toMap(SortedRecords sortedRecords,
            Function<ByteString, K> keyDeserializer, Function<ByteString, V> valueDeserializer,
            Comparator<K> keyComparator, ValueCollectionFactory<V> valueCollectionFactory) {
        final List<Record> recordsList = sortedRecords.getRecordsList();
        TreeMap<K,Iterable<V>> map = Maps.newTreeMap(keyComparator);

        for (Record record : recordsList) {
            final ByteString keyBytes = record.getKey();
            final K key = keyDeserializer.apply(keyBytes);
            final List<Value> valuesList = record.getValuesList();
            // Values are added in the record's list order; the stored timestamps are dropped.
            Collection<V> values = valueCollectionFactory.createValueCollection();

            for (Value value : valuesList) {
                values.add(valueDeserializer.apply(value.getData()));
            }

            map.put(key, values);
        }

        return map;
    }

    /**
     * The transform runs on every iteration, so timestamps are taken when values are read, and
     * iterating again builds new Value objects with new timestamps.
     */
    public static Iterable<Value> toValues(Iterable<ByteString> rawValues, final boolean setTimestamp) {
        return Iterables.transform(rawValues, new Function<ByteString, Value>() {
            @Override
            public Value apply(@Nullable ByteString valueData) {
                if (setTimestamp) {
                    return Value.newBuilder().setData(valueData).setTimestamp(System.currentTimeMillis()).build();
                } else {
                    // With setTimestamp false, the timestamp field is left unset.
                    return Value.newBuilder().setData(valueData).build();
                }
            }
        });
    }

    /**
     * Every produced element carries the same record, including whatever values that record
     * already holds.
     */
    public static Iterable<RecordOrValue> toRecordOrValues(final Record record, Iterable<ByteString> rawValues,
            final boolean setTimestamp) {
        return Iterables.transform(rawValues, new Function<ByteString, RecordOrValue>() {
            @Override
            public RecordOrValue apply(@Nullable ByteString valueData) {
                Value value;
                if (setTimestamp) {
                    value = Value.newBuilder().setData(valueData).setTimestamp(System.currentTimeMillis()).build();
                } else {
                    value = Value.newBuilder().setData(valueData).build();
                }

                return RecordOrValue.newBuilder().setRecord(record).setValue(value).build();
            }
        });
    }
}
