package com.avast.clockwork.muck;

/**
 * Defines a filter for accepted tracks.
 */
public interface TrackFilter<T> {
    /**
     * Returns true if queue should accept this block
     */
    boolean accept(int track, T block);
}
