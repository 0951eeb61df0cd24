// Stand-in for the log-processing library (not served by any registry): the type of result writers.
package com.avast.log;

public interface OutputWriter {
}
