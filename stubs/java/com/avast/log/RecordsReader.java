// Stand-in for the log-processing library (not served by any registry): reads raw records from a
// file.
package com.avast.log;

import java.io.IOException;

public interface RecordsReader<T> {
    void init(String path) throws IOException;

    /**
     * Returns null at the end of the input.
     */
    T readRecord() throws IOException;
}
