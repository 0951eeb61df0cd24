/*
 * `Indexer` whose jobs ignore every record and do nothing at end.
 */
package com.avast.clockwork.muck;

public class NullIndexer<T> implements Indexer<T> {

    /**
     * Shared instance typed for `Object`.
     */
    public final static NullIndexer<Object> INSTANCE = new NullIndexer<Object>();

    @Override
    public Job<T> newJob(final String muckId ) {
        return new Job<T>() {
            @Override
            public void add(T data, long offset) {

            }

            @Override
            public void end() {

            }
        };
    }
}
