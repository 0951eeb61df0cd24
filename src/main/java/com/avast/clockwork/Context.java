package com.avast.clockwork;

/**
 * Marker interface with no members, passed along with sent pairs.
 */
public interface Context {
}
