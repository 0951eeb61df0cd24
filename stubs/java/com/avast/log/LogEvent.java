// Stand-in for the log-processing library (not served by any registry): one parsed log record.
package com.avast.log;

public interface LogEvent {
    Object getProperty(String name);
}
