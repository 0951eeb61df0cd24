/*
 * Contract for mucking byte blocks. A `Mucker` hands out readers and runs a muck pass, either
 * through a `Transformer` that writes to a `Sink` or through a function turning each buffer into a
 * sequence of buffers, and returns a long.
 */
package com.avast.clockwork.muck;

import com.google.common.base.Function;

import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.annotation.Nullable;

public interface Mucker {

    interface Sink {
        /**
         * Both `put` and `consume` accept null blocks.
         */
        public void put(@Nullable Iterator<ByteBuffer> block) throws Exception;

        public void close() throws Exception;
    }

    interface Transformer {
        void setSink(Sink sink);

        void consume(@Nullable ByteBuffer block) throws Exception;
    }

    public MuckerReader newReader() throws Exception;

    public long muck(Transformer transformer) throws Exception;

    public long muck(Function<ByteBuffer, Iterator<ByteBuffer>> sequenceTransformer) throws Exception;


}
