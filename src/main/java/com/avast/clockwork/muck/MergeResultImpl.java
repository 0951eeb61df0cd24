/*
 * Immutable holder for one merge step's output chunk and whether the caller should call the job
 * again.
 */
package com.avast.clockwork.muck;

import com.avast.clockwork.util.LinkedChain;

public class MergeResultImpl<T> implements Merger.MergeResult<T>{
    private final boolean hasMore;
    private final LinkedChain<T> data;

    public MergeResultImpl(LinkedChain<T> data, boolean hasMore) {
        this.data = data;
        this.hasMore = hasMore;
    }

    @Override
    public LinkedChain<T> getData() {
        return data;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }
}
