// Stand-in for the log-processing library (not served by any registry): a factory that reads its
// configuration from the head of the input.
package com.avast.log;

import java.io.IOException;

public interface HasConfigInInput {
    void configureFromReader(RecordsReader reader) throws IOException;
}
