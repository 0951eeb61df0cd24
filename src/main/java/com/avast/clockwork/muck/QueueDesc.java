/*
 * Carries the track number of a pipeline queue and an optional TrackFilter, set through a
 * constructor, a setter or the ConfigProperty-annotated fields; the no-argument constructor leaves
 * track 0 and no filter.
 */
package com.avast.clockwork.muck;

import com.avast.syringe.config.ConfigProperty;

public class QueueDesc<T> {

    @ConfigProperty
    private int track;

    @ConfigProperty
    private TrackFilter<T> trackFilter;


    public QueueDesc(int track) {
        this.track = track;
    }

    public QueueDesc(int track, TrackFilter<T> trackFilter) {
        this.track = track;
        this.trackFilter = trackFilter;
    }

    public QueueDesc() {
    }


    public void setTrack(int track) {
        this.track = track;
    }

    public void setTrackFilter(TrackFilter<T> trackFilter) {
        this.trackFilter = trackFilter;
    }

    public int getTrack() {
        return track;
    }

    public TrackFilter<T> getTrackFilter() {
        return trackFilter;
    }
}
