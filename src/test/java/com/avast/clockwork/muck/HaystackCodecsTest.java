/*
 * Round-trip tests for three codecs. They cover variable-length int encoding, a per-track
 * serializer of record-or-value messages that drops a record whose key repeats, and a serializer
 * that splits records with many values into chunks. The helpers build records with UTF-8 keys and
 * values and a fixed timestamp; recordOrValue moves a record's single value out to sit beside it.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.util.RecordOrValueDeserializer;
import com.avast.clockwork.util.RecordOrValueSerializer;
import com.avast.clockwork.util.VarInts;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class HaystackCodecsTest {

    private static Mr.Record record(String key, String... values) {
        Mr.Record.Builder builder = Mr.Record.newBuilder().setKey(ByteString.copyFromUtf8(key)).setTimestamp(5);
        for (String value : values) {
            builder.addValues(Mr.Value.newBuilder().setData(ByteString.copyFromUtf8(value)));
        }
        return builder.build();
    }

    private static Mr.RecordOrValue recordOrValue(int track, String key, String value) {
        Mr.Record record = record(key, value);
        // The record part keeps the key and timestamp but no values; the one value travels in the
        // value field.
        return Mr.RecordOrValue.newBuilder().setTrack(track)
                .setRecord(record.toBuilder().clearValues()).setValue(record.getValues(0)).build();
    }

    @Test
    public void varIntsRoundTripAtEveryLengthAndRefuseLargerValues() {
        // Each pair is the largest value of one length and the smallest of the next, which fits
        // seven value bits per byte: 127 is 2^7-1, 16383 is 2^14-1, and so on up to 2^28-1.
        int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 0x0FFFFFFF};
        int[] lengths = {1, 1, 2, 2, 3, 3, 4, 4};
        for (int i = 0; i < values.length; i++) {
            byte[] encoded = VarInts.encode(values[i]);
            AtomicInteger length = new AtomicInteger();
            // An extra byte after the encoding checks that decode stops at the value's end and
            // reports only its own length.
            Iterator<Byte> bytes = Bytes.asList(Bytes.concat(encoded, new byte[]{42})).iterator();
            assertEquals(values[i], VarInts.decode(bytes, length));
            assertEquals(lengths[i], encoded.length);
            assertEquals(lengths[i], length.get());
        }
        // 2^28 needs more than four bytes of seven bits, so encode refuses it.
        assertThrows(IllegalArgumentException.class, () -> VarInts.encode(0x10000000));
    }

    @Test
    public void recordOrValuesDropARepeatedRecordAndGetItBackPerTrack() {
        RecordOrValueSerializer track0 = RecordOrValueHayStackPersistence.INSTANCE.newSerializer();
        RecordOrValueSerializer track1 = RecordOrValueHayStackPersistence.INSTANCE.newSerializer();
        List<Mr.RecordOrValue> input = Lists.newArrayList(recordOrValue(0, "k1", "a"), recordOrValue(1, "k1", "b"),
                recordOrValue(0, "k1", "c"), recordOrValue(1, "k9", "d"), recordOrValue(0, "k2", "e"));
        List<ByteBuffer> blocks = new ArrayList<ByteBuffer>();
        for (Mr.RecordOrValue rv : input) {
            // Each block is the first element the matching track's serializer returns for the
            // message.
            blocks.add((rv.getTrack() == 0 ? track0 : track1).apply(rv).next());
        }
        // Block 2 repeats k1 right after k1 on track 0, so its record is dropped; block 3 brings
        // the new key k9 on track 1 and keeps its record.
        assertFalse(parse(blocks.get(2)).hasRecord());
        assertTrue(parse(blocks.get(3)).hasRecord());
        // A single deserializer reads the blocks of both tracks in order and must still restore
        // every message, the dropped record included.
        RecordOrValueDeserializer deserializer = RecordOrValueHayStackPersistence.INSTANCE.newDeserializer();
        List<Mr.RecordOrValue> output = new ArrayList<Mr.RecordOrValue>();
        for (ByteBuffer block : blocks) {
            output.add(deserializer.apply(block));
        }

        assertEquals(input, output);
        assertEquals(4, deserializer.getKeyCounter());
    }

    private static Mr.RecordOrValue parse(ByteBuffer block) {
        try {
            // duplicate reads the bytes without moving the block's own position, so the same
            // buffer can still be deserialized afterwards.
            return Mr.RecordOrValue.parseFrom(ByteString.copyFrom(block.duplicate()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void mrRecordsSplitIntoChunksAndJoinBack() {
        // With 2 here, five values come out as three chunks and two values as one, which fits
        // chunks of at most two values.
        MRRecordHayStackPersistence persistence = new MRRecordHayStackPersistence(2);
        Function<ByteBuffer, Mr.Record> deserializer = persistence.newDeserializer();
        Mr.Record big = record("big", "1", "2", "3", "4", "5");
        Mr.Record pair = record("pair", "1", "2");

        List<ByteBuffer> chunks = Lists.newArrayList(persistence.newSerializer().apply(big));
        List<ByteBuffer> single = Lists.newArrayList(persistence.newSerializer().apply(pair));

        assertEquals(3, chunks.size());
        assertEquals(1, single.size());
        // The first byte of a chunk is 1 while more chunks of the record follow, and 0 on the last
        // chunk.
        assertEquals(1, chunks.get(0).get(0));
        assertEquals(1, chunks.get(1).get(0));
        assertEquals(0, chunks.get(2).get(0));
        // The deserializer returns null for partial chunks and gives the whole record only when
        // the last chunk arrives.
        assertNull(deserializer.apply(chunks.get(0)));
        assertNull(deserializer.apply(chunks.get(1)));
        assertEquals(big, deserializer.apply(chunks.get(2)));
        assertEquals(pair, deserializer.apply(single.get(0)));
    }
}
