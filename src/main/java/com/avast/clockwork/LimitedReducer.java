/*
 * Buffers every value sent to it under its key, keeping keys in the order they were first seen.
 * Only on flush or close does it hand each key and its values to reduce_, through an iterator
 * limited to limit values. The buffer is swapped out before reducing, so each flush starts the
 * next round empty.
 */
package com.avast.clockwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the values of each key and reduces every gathered key when the execution is flushed or
 * closed, with at most limit values of a key.
 */
public abstract class LimitedReducer<IK, IV, OK, OV> extends AbstractTransformer<IK, IV, OK, OV> {

    private final int limit;
    private Map<IK, List<IV>> groups = new LinkedHashMap<IK, List<IV>>();
    /**
     * Only the latest context is kept, so all groups flushed together are reduced with it, even
     * values that arrived with another context.
     */
    private Context context;

    public LimitedReducer(int limit) {
        this.limit = limit;
    }

    @Override
    protected void transform(IK key, IV value, Context context) throws Exception {
        this.context = context;
        List<IV> values = groups.get(key);
        if (values == null) {
            values = new ArrayList<IV>();
            groups.put(key, values);
        }
        values.add(value);
    }

    @Override
    protected void flush() throws Exception {
        // Swapping in a new map before the loop empties the buffer for the next round, so no value
        // is reduced twice.
        Map<IK, List<IV>> gathered = groups;
        groups = new LinkedHashMap<IK, List<IV>>();
        for (Map.Entry<IK, List<IV>> group : gathered.entrySet()) {
            final Iterator<IV> values = group.getValue().iterator();
            // With limit 2 and the values 4, 4 and 5 under one key, reduce_ sees only the first
            // two, as ExecutionTest checks with its sum of 8.
            reduce_(group.getKey(), new LimitedIterable<IV>(new SuspendableIterator<IV>() {
                @Override
                public boolean hasNext() {
                    return values.hasNext();
                }

                @Override
                public IV next() {
                    return values.next();
                }
            }, limit), context);
        }
    }

    @Override
    protected void close() throws Exception {
        flush();
    }

    protected abstract void reduce_(IK key, SuspendableIterator<IV> values, Context context) throws Exception;

    @Override
    public LimitedReducer<IK, IV, OK, OV> clone() {
        LimitedReducer<IK, IV, OK, OV> clone = (LimitedReducer<IK, IV, OK, OV>) super.clone();
        // The clone gets its own map; without it, the shallow copy would make every execution's
        // clone share one buffer.
        clone.groups = new LinkedHashMap<IK, List<IV>>();
        return clone;
    }
}
