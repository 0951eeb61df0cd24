// Stand-in for the log-processing library (not served by any registry): describes one property of
// the records a LogEventFactory parses.
package com.avast.log;

public interface LogPropertyInfo {
    String getName();
}
