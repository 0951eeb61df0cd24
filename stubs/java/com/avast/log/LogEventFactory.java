// Stand-in for the log-processing library (not served by any registry): parses raw records into
// log events.
package com.avast.log;

import java.util.List;

public interface LogEventFactory<T> {
    /**
     * Returns null for input it cannot parse.
     */
    LogEvent parseFrom(T input);

    List<LogPropertyInfo> getPropertyInfoList();
}
