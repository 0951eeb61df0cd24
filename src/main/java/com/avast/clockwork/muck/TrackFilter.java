package com.avast.clockwork.muck;

/**
 * Defines a filter for accepted tracks.
 */
public interface TrackFilter<T> {
    /**
     * Returns true if queue should accept this track
     */
    boolean accept(int partition, T track);
}
