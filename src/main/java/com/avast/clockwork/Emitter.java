package com.avast.clockwork;

/**
 * Receiver of output key-value pairs. Emitting may throw any exception.
 */
public interface Emitter<OK, OV> {
    void emit(OK key, OV value) throws Exception;
}
